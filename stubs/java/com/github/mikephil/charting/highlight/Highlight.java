// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.highlight;

/**
 * A highlighted entry: its values and the index of its data set.
 */
public class Highlight {
  private float mX;
  private float mY;
  private int mDataSetIndex;

  public Highlight(float x, float y, int dataSetIndex) {
    mX = x;
    mY = y;
    mDataSetIndex = dataSetIndex;
  }

  public float getX() {
    return mX;
  }

  public float getY() {
    return mY;
  }

  public int getDataSetIndex() {
    return mDataSetIndex;
  }
}
