// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws the labels of the X axis. Each label goes through drawLabel, which subclasses may
 * override.
 */
public class XAxisRenderer {
  protected ViewPortHandler mViewPortHandler;
  protected XAxis mXAxis;
  protected Transformer mTrans;
  /** Paint of the labels, set from the axis's text size, colour and typeface before drawing. */
  protected Paint mAxisLabelPaint;

  public XAxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans) {
    mViewPortHandler = viewPortHandler;
    mXAxis = xAxis;
    mTrans = trans;
    mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mAxisLabelPaint.setTextAlign(Paint.Align.LEFT);
  }

  public Paint getPaintAxisLabels() {
    return mAxisLabelPaint;
  }

  /**
   * Draws the labels below the content (or above it when the axis is at the top).
   */
  public void renderAxisLabels(Canvas c) {
    if (!mXAxis.isEnabled() || !mXAxis.isDrawLabelsEnabled()) {
      return;
    }
    mAxisLabelPaint.setTypeface(mXAxis.getTypeface());
    mAxisLabelPaint.setTextSize(mXAxis.getTextSize());
    mAxisLabelPaint.setColor(mXAxis.getTextColor());
    if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
      drawLabels(c, mViewPortHandler.contentTop() - mXAxis.getYOffset(), new MPPointF(0.5f, 1.0f));
    } else {
      drawLabels(c, mViewPortHandler.contentBottom() + mXAxis.getYOffset(), new MPPointF(0.5f, 0.0f));
    }
  }

  /**
   * One label every interval, at multiples of it: about labelCount labels over the axis range,
   * rounded to a round step and never below the granularity.
   */
  protected void drawLabels(Canvas c, float pos, MPPointF anchor) {
    float min = mXAxis.getAxisMinimum();
    float max = mXAxis.getAxisMaximum();
    double range = Math.abs(max - min);
    if (range <= 0) {
      return;
    }
    double interval = roundToNextSignificant(range / mXAxis.getLabelCount());
    if (mXAxis.isGranularityEnabled() && interval < mXAxis.getGranularity()) {
      interval = mXAxis.getGranularity();
    }
    double magnitude = roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
    if ((int) (interval / magnitude) > 5) {
      interval = Math.floor(10 * magnitude);
    }
    if (interval <= 0) {
      return;
    }
    double first = Math.ceil(min / interval) * interval;
    int count = (first > max) ? 0 : (int) Math.floor((max - first) / interval + 1e-6) + 1;
    float[] pts = new float[2];
    for (int i = 0; i < count; i++) {
      float value = (float) (first + i * interval);
      pts[0] = value;
      pts[1] = 0f;
      mTrans.pointValuesToPixel(pts);
      float x = pts[0];
      String label = mXAxis.getValueFormatter().getFormattedValue(value, mXAxis);
      if (mXAxis.isAvoidFirstLastClippingEnabled() && (i == 0 || i == count - 1)) {
        float half = mAxisLabelPaint.measureText(label) / 2f;
        x = Math.max(half, Math.min(mViewPortHandler.getChartWidth() - half, x));
      }
      drawLabel(c, label, x, pos, anchor, 0f);
    }
  }

  /**
   * Draws one label. anchor gives which point of the text sits at (x, y), as fractions of its
   * width and height: (0.5, 0) is the middle of its top edge.
   */
  protected void drawLabel(Canvas c, String formattedLabel, float x, float y, MPPointF anchor, float angleDegrees) {
    Paint.FontMetrics fm = mAxisLabelPaint.getFontMetrics();
    float width = mAxisLabelPaint.measureText(formattedLabel);
    float height = fm.descent - fm.ascent;
    float drawX = x - width * anchor.x;
    float drawY = y - fm.ascent - height * anchor.y;
    if (angleDegrees != 0f) {
      c.save();
      c.rotate(angleDegrees, x, y);
      c.drawText(formattedLabel, drawX, drawY, mAxisLabelPaint);
      c.restore();
    } else {
      c.drawText(formattedLabel, drawX, drawY, mAxisLabelPaint);
    }
  }

  private static double roundToNextSignificant(double number) {
    if (Double.isInfinite(number) || Double.isNaN(number) || number == 0) {
      return 0;
    }
    float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
    int pw = 1 - (int) d;
    float magnitude = (float) Math.pow(10, pw);
    long shifted = Math.round(number * magnitude);
    return shifted / magnitude;
  }
}
