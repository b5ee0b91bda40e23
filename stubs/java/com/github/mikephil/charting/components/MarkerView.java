// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

/**
 * A view shown over a highlighted entry, built from a layout inflated into it by the constructor.
 * Subclasses fill it in refreshContent and place it with getOffset.
 */
public class MarkerView extends RelativeLayout {
  private MPPointF mOffset = new MPPointF();
  private LineChart mChart;

  public MarkerView(Context context, int layoutResource) {
    super(context);
    LayoutInflater.from(getContext()).inflate(layoutResource, this);
    setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    measureAndLayout();
  }

  public void setOffset(MPPointF offset) {
    mOffset = (offset == null) ? new MPPointF() : offset;
  }

  /**
   * Where the marker is drawn, relative to the highlighted point.
   */
  public MPPointF getOffset() {
    return mOffset;
  }

  public void setChartView(LineChart chart) {
    mChart = chart;
  }

  public LineChart getChartView() {
    return mChart;
  }

  /**
   * Called with the highlighted entry before the marker is shown. Measures and lays the marker
   * out again, for its content may have changed.
   */
  public void refreshContent(Entry e, Highlight highlight) {
    measureAndLayout();
  }

  private void measureAndLayout() {
    measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
  }
}
