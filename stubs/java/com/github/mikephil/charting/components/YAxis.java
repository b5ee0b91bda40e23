// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

/**
 * A vertical axis, left or right. Data sets are scaled against the axis they depend on. Its labels
 * are not drawn by this stand-in.
 */
public class YAxis extends AxisBase {

  public enum AxisDependency {
    LEFT,
    RIGHT
  }

  public enum YAxisLabelPosition {
    OUTSIDE_CHART,
    INSIDE_CHART
  }

  private final AxisDependency mAxisDependency;
  private YAxisLabelPosition mPosition = YAxisLabelPosition.OUTSIDE_CHART;

  public YAxis(AxisDependency position) {
    mAxisDependency = position;
    mYOffset = 0f;
  }

  public AxisDependency getAxisDependency() {
    return mAxisDependency;
  }

  public void setPosition(YAxisLabelPosition pos) {
    mPosition = pos;
  }

  public YAxisLabelPosition getLabelPosition() {
    return mPosition;
  }
}
