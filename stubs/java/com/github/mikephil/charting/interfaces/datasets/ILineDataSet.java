// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

/**
 * What the chart reads from a line data set to draw it.
 */
public interface ILineDataSet {
  int getEntryCount();

  Entry getEntryForIndex(int index);

  float getXMin();

  float getXMax();

  float getYMin();

  float getYMax();

  void calcMinMax();

  YAxis.AxisDependency getAxisDependency();

  int getColor();

  /** Line width in pixels. */
  float getLineWidth();
}
