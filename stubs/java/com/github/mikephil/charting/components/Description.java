// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

/**
 * The chart's description text. Not drawn by this stand-in.
 */
public class Description extends ComponentBase {
  private String mText = "Description Label";

  public void setText(String text) {
    mText = text;
  }

  public String getText() {
    return mText;
  }
}
