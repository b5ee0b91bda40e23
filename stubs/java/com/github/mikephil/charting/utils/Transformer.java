// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.utils;

/**
 * Maps values (x, y) to pixels inside the content rectangle of a ViewPortHandler. Larger y values
 * are drawn higher.
 */
public class Transformer {
  protected ViewPortHandler mViewPortHandler;
  private float mXChartMin = 0f;
  private float mDeltaX = 1f;
  private float mYChartMin = 0f;
  private float mDeltaY = 1f;

  public Transformer(ViewPortHandler viewPortHandler) {
    mViewPortHandler = viewPortHandler;
  }

  public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
    mXChartMin = xChartMin;
    mDeltaX = (deltaX == 0f) ? 1f : deltaX;
    mYChartMin = yChartMin;
    mDeltaY = (deltaY == 0f) ? 1f : deltaY;
  }

  /**
   * Converts pairs of values (x0, y0, x1, y1, ...) to pixels in place.
   */
  public void pointValuesToPixel(float[] pts) {
    for (int i = 0; i + 1 < pts.length; i += 2) {
      pts[i] = mViewPortHandler.contentLeft()
          + (pts[i] - mXChartMin) / mDeltaX * mViewPortHandler.contentWidth();
      pts[i + 1] = mViewPortHandler.contentBottom()
          - (pts[i + 1] - mYChartMin) / mDeltaY * mViewPortHandler.contentHeight();
    }
  }
}
