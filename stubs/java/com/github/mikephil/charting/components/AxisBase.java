// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import java.text.DecimalFormat;

/**
 * Range, label settings and value formatter of an axis.
 */
public abstract class AxisBase extends ComponentBase {
  protected IAxisValueFormatter mAxisValueFormatter;
  protected boolean mDrawGridLines = true;
  protected boolean mDrawAxisLine = true;
  protected boolean mDrawLabels = true;
  protected int mLabelCount = 6;
  protected float mGranularity = 1f;
  protected boolean mGranularityEnabled = false;
  protected boolean mCustomAxisMin = false;
  protected boolean mCustomAxisMax = false;
  public float mAxisMinimum = 0f;
  public float mAxisMaximum = 0f;
  public float mAxisRange = 0f;

  public void setValueFormatter(IAxisValueFormatter f) {
    mAxisValueFormatter = f;
  }

  /**
   * The formatter set on the axis, or one printing the value with at most one decimal.
   */
  public IAxisValueFormatter getValueFormatter() {
    if (mAxisValueFormatter == null) {
      mAxisValueFormatter = new IAxisValueFormatter() {
        private final DecimalFormat mFormat = new DecimalFormat("0.#");

        @Override
        public String getFormattedValue(float value, AxisBase axis) {
          return mFormat.format(value);
        }
      };
    }
    return mAxisValueFormatter;
  }

  public void setDrawGridLines(boolean enabled) {
    mDrawGridLines = enabled;
  }

  public boolean isDrawGridLinesEnabled() {
    return mDrawGridLines;
  }

  public void setDrawAxisLine(boolean enabled) {
    mDrawAxisLine = enabled;
  }

  public boolean isDrawAxisLineEnabled() {
    return mDrawAxisLine;
  }

  public void setDrawLabels(boolean enabled) {
    mDrawLabels = enabled;
  }

  public boolean isDrawLabelsEnabled() {
    return mDrawLabels;
  }

  public void setLabelCount(int count) {
    mLabelCount = Math.max(2, Math.min(25, count));
  }

  public int getLabelCount() {
    return mLabelCount;
  }

  /**
   * Smallest step between two labels. Setting it also turns it on.
   */
  public void setGranularity(float granularity) {
    mGranularity = granularity;
    mGranularityEnabled = true;
  }

  public float getGranularity() {
    return mGranularity;
  }

  public boolean isGranularityEnabled() {
    return mGranularityEnabled;
  }

  /**
   * This stand-in draws no limit lines, so there are none to remove.
   */
  public void removeAllLimitLines() {
  }

  public void setAxisMinimum(float min) {
    mCustomAxisMin = true;
    mAxisMinimum = min;
    mAxisRange = Math.abs(mAxisMaximum - min);
  }

  public void setAxisMaximum(float max) {
    mCustomAxisMax = true;
    mAxisMaximum = max;
    mAxisRange = Math.abs(max - mAxisMinimum);
  }

  public void resetAxisMinimum() {
    mCustomAxisMin = false;
  }

  public void resetAxisMaximum() {
    mCustomAxisMax = false;
  }

  public float getAxisMinimum() {
    return mAxisMinimum;
  }

  public float getAxisMaximum() {
    return mAxisMaximum;
  }

  /**
   * Sets the range from the data's bounds, except for the bounds set by hand. An empty range is
   * widened by 1 on each side.
   */
  public void calculate(float dataMin, float dataMax) {
    float min = mCustomAxisMin ? mAxisMinimum : dataMin;
    float max = mCustomAxisMax ? mAxisMaximum : dataMax;
    if (Math.abs(max - min) == 0f) {
      max = max + 1f;
      min = min - 1f;
    }
    mAxisMinimum = min;
    mAxisMaximum = max;
    mAxisRange = Math.abs(max - min);
  }
}
