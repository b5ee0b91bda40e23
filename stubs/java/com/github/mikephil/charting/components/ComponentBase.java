// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.utils.Utils;

/**
 * Settings shared by the chart's components. Sizes and offsets are given in dp and kept in pixels.
 */
public abstract class ComponentBase {
  protected boolean mEnabled = true;
  protected float mXOffset = Utils.convertDpToPixel(5f);
  protected float mYOffset = Utils.convertDpToPixel(5f);
  protected Typeface mTypeface = null;
  protected float mTextSize = Utils.convertDpToPixel(10f);
  protected int mTextColor = Color.BLACK;

  public void setEnabled(boolean enabled) {
    mEnabled = enabled;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  public void setXOffset(float xOffset) {
    mXOffset = Utils.convertDpToPixel(xOffset);
  }

  public float getXOffset() {
    return mXOffset;
  }

  public void setYOffset(float yOffset) {
    mYOffset = Utils.convertDpToPixel(yOffset);
  }

  public float getYOffset() {
    return mYOffset;
  }

  public void setTypeface(Typeface tf) {
    mTypeface = tf;
  }

  public Typeface getTypeface() {
    return mTypeface;
  }

  /** Size in dp, kept between 6 and 24 dp. */
  public void setTextSize(float size) {
    mTextSize = Utils.convertDpToPixel(Math.max(6f, Math.min(24f, size)));
  }

  public float getTextSize() {
    return mTextSize;
  }

  public void setTextColor(int color) {
    mTextColor = color;
  }

  public int getTextColor() {
    return mTextColor;
  }
}
