// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets of a line chart and their overall bounds.
 */
public class LineData {
  private List<ILineDataSet> mDataSets;
  private float mXMin;
  private float mXMax;
  private float mYMin;
  private float mYMax;

  public LineData(List<ILineDataSet> dataSets) {
    mDataSets = (dataSets == null) ? new ArrayList<ILineDataSet>() : dataSets;
    notifyDataChanged();
  }

  /**
   * Recomputes the bounds after the entries of a data set changed.
   */
  public void notifyDataChanged() {
    mXMin = Float.MAX_VALUE;
    mXMax = -Float.MAX_VALUE;
    mYMin = Float.MAX_VALUE;
    mYMax = -Float.MAX_VALUE;
    for (ILineDataSet set : mDataSets) {
      set.calcMinMax();
      if (set.getEntryCount() > 0) {
        mXMin = Math.min(mXMin, set.getXMin());
        mXMax = Math.max(mXMax, set.getXMax());
        mYMin = Math.min(mYMin, set.getYMin());
        mYMax = Math.max(mYMax, set.getYMax());
      }
    }
  }

  public int getDataSetCount() {
    return mDataSets.size();
  }

  public ILineDataSet getDataSetByIndex(int index) {
    if (index < 0 || index >= mDataSets.size()) {
      return null;
    }
    return mDataSets.get(index);
  }

  public List<ILineDataSet> getDataSets() {
    return mDataSets;
  }

  public int getEntryCount() {
    int count = 0;
    for (ILineDataSet set : mDataSets) {
      count += set.getEntryCount();
    }
    return count;
  }

  public float getXMin() {
    return mXMin;
  }

  public float getXMax() {
    return mXMax;
  }

  public float getYMin() {
    return mYMin;
  }

  public float getYMax() {
    return mYMax;
  }
}
