// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of one line and its styling. Only the colour and the line width are used when
 * drawing; the other settings are kept.
 */
public class LineDataSet implements ILineDataSet {

  public enum Mode {
    LINEAR,
    STEPPED,
    CUBIC_BEZIER,
    HORIZONTAL_BEZIER
  }

  private List<Entry> mValues;
  private String mLabel;
  private float mXMin;
  private float mXMax;
  private float mYMin;
  private float mYMax;
  private YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
  private IValueFormatter mValueFormatter;
  private float mValueTextSize = Utils.convertDpToPixel(17f);
  private boolean mDrawIcons = true;
  private boolean mDrawCircles = true;
  private boolean mDrawFilled = false;
  private boolean mDrawValues = true;
  private boolean mHighlightEnabled = true;
  private boolean mDrawVerticalHighlightIndicator = true;
  private boolean mDrawHorizontalHighlightIndicator = true;
  private Mode mMode = Mode.LINEAR;
  private float mLineWidth = Utils.convertDpToPixel(2.5f);
  private int mColor = Color.rgb(140, 234, 255);
  private Drawable mFillDrawable;

  public LineDataSet(List<Entry> yVals, String label) {
    mValues = (yVals == null) ? new ArrayList<Entry>() : yVals;
    mLabel = label;
    calcMinMax();
  }

  public List<Entry> getValues() {
    return mValues;
  }

  public void setValues(List<Entry> values) {
    mValues = (values == null) ? new ArrayList<Entry>() : values;
    calcMinMax();
  }

  public String getLabel() {
    return mLabel;
  }

  @Override
  public void calcMinMax() {
    mXMin = Float.MAX_VALUE;
    mXMax = -Float.MAX_VALUE;
    mYMin = Float.MAX_VALUE;
    mYMax = -Float.MAX_VALUE;
    for (Entry e : mValues) {
      mXMin = Math.min(mXMin, e.getX());
      mXMax = Math.max(mXMax, e.getX());
      mYMin = Math.min(mYMin, e.getY());
      mYMax = Math.max(mYMax, e.getY());
    }
  }

  @Override
  public int getEntryCount() {
    return mValues.size();
  }

  @Override
  public Entry getEntryForIndex(int index) {
    return mValues.get(index);
  }

  @Override
  public float getXMin() {
    return mXMin;
  }

  @Override
  public float getXMax() {
    return mXMax;
  }

  @Override
  public float getYMin() {
    return mYMin;
  }

  @Override
  public float getYMax() {
    return mYMax;
  }

  @Override
  public YAxis.AxisDependency getAxisDependency() {
    return mAxisDependency;
  }

  public void setValueFormatter(IValueFormatter f) {
    mValueFormatter = f;
  }

  /**
   * Gives null when no formatter was set, unlike MPAndroidChart, whose data sets hand back the
   * library's default value formatter in that case.
   */
  public IValueFormatter getValueFormatter() {
    return mValueFormatter;
  }

  /** Size in dp. */
  public void setValueTextSize(float size) {
    mValueTextSize = Utils.convertDpToPixel(size);
  }

  public void setDrawIcons(boolean enabled) {
    mDrawIcons = enabled;
  }

  public void setDrawCircles(boolean enabled) {
    mDrawCircles = enabled;
  }

  public void setDrawFilled(boolean filled) {
    mDrawFilled = filled;
  }

  public boolean isDrawFilledEnabled() {
    return mDrawFilled;
  }

  public void setFillDrawable(Drawable drawable) {
    mFillDrawable = drawable;
  }

  public Drawable getFillDrawable() {
    return mFillDrawable;
  }

  public void setMode(Mode mode) {
    mMode = mode;
  }

  public Mode getMode() {
    return mMode;
  }

  public void setDrawValues(boolean enabled) {
    mDrawValues = enabled;
  }

  public boolean isDrawValuesEnabled() {
    return mDrawValues;
  }

  public void setHighlightEnabled(boolean enabled) {
    mHighlightEnabled = enabled;
  }

  public boolean isHighlightEnabled() {
    return mHighlightEnabled;
  }

  public void setDrawVerticalHighlightIndicator(boolean enabled) {
    mDrawVerticalHighlightIndicator = enabled;
  }

  public void setDrawHorizontalHighlightIndicator(boolean enabled) {
    mDrawHorizontalHighlightIndicator = enabled;
  }

  /** Width in dp, kept between 0.2 and 10 dp. */
  public void setLineWidth(float width) {
    mLineWidth = Utils.convertDpToPixel(Math.max(0.2f, Math.min(10f, width)));
  }

  @Override
  public float getLineWidth() {
    return mLineWidth;
  }

  public void setColor(int color) {
    mColor = color;
  }

  @Override
  public int getColor() {
    return mColor;
  }
}
