// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * A plain View keeping its data, axes and settings. onDraw draws the no-data text when there is no
 * data, otherwise each data set as straight lines scaled to the content area against the axis it
 * depends on, then the X axis labels through the XAxisRenderer. Nothing else is drawn (no
 * legend, description, grid, fill, values, marker or animation), and touch gestures are ignored.
 */
public class LineChart extends View {
  private LineData mData;
  private final XAxis mXAxis = new XAxis();
  private final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
  private final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
  private final Description mDescription = new Description();
  private final Legend mLegend = new Legend();
  private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
  private final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
  private final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
  private XAxisRenderer mXAxisRenderer;
  private MarkerView mMarker;
  private String mNoDataText = "No chart data available.";
  private final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path mLinePath = new Path();
  private float mMinOffset = 15f;
  private boolean mDragEnabled = true;
  private boolean mScaleXEnabled = true;
  private boolean mScaleYEnabled = true;
  private boolean mPinchZoomEnabled = false;
  private boolean mHighlightPerTapEnabled = true;
  private boolean mHighlightPerDragEnabled = true;
  private boolean mDrawGridBackground = false;

  public LineChart(Context context) {
    super(context);
    init();
  }

  public LineChart(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public LineChart(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init();
  }

  private void init() {
    setWillNotDraw(false);
    mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftAxisTransformer);
    mInfoPaint.setColor(Color.rgb(247, 189, 51));
    mInfoPaint.setTextAlign(Paint.Align.CENTER);
    mInfoPaint.setTextSize(Utils.convertDpToPixel(12f));
    mLinePaint.setStyle(Paint.Style.STROKE);
  }

  public void setData(LineData data) {
    mData = data;
    notifyDataSetChanged();
  }

  public LineData getData() {
    return mData;
  }

  /**
   * Recomputes the axis ranges from the data and the bounds set on the axes, then redraws.
   */
  public void notifyDataSetChanged() {
    if (mData != null) {
      mXAxis.calculate(mData.getXMin(), mData.getXMax());
      mAxisLeft.calculate(mData.getYMin(), mData.getYMax());
      mAxisRight.calculate(mData.getYMin(), mData.getYMax());
    }
    invalidate();
  }

  public float getYMin() {
    return (mData == null) ? 0f : mData.getYMin();
  }

  public float getYMax() {
    return (mData == null) ? 0f : mData.getYMax();
  }

  public float getXChartMin() {
    return mXAxis.mAxisMinimum;
  }

  public float getXChartMax() {
    return mXAxis.mAxisMaximum;
  }

  public XAxis getXAxis() {
    return mXAxis;
  }

  public YAxis getAxisLeft() {
    return mAxisLeft;
  }

  public YAxis getAxisRight() {
    return mAxisRight;
  }

  public YAxis getAxis(YAxis.AxisDependency axis) {
    return (axis == YAxis.AxisDependency.LEFT) ? mAxisLeft : mAxisRight;
  }

  public Description getDescription() {
    return mDescription;
  }

  public Legend getLegend() {
    return mLegend;
  }

  public ViewPortHandler getViewPortHandler() {
    return mViewPortHandler;
  }

  public Transformer getTransformer(YAxis.AxisDependency which) {
    return (which == YAxis.AxisDependency.LEFT) ? mLeftAxisTransformer : mRightAxisTransformer;
  }

  public void setXAxisRenderer(XAxisRenderer xAxisRenderer) {
    mXAxisRenderer = xAxisRenderer;
  }

  public XAxisRenderer getRendererXAxis() {
    return mXAxisRenderer;
  }

  public void setMarker(MarkerView marker) {
    mMarker = marker;
  }

  public MarkerView getMarker() {
    return mMarker;
  }

  public void setNoDataText(String text) {
    mNoDataText = text;
  }

  public String getNoDataText() {
    return mNoDataText;
  }

  public void setNoDataTextColor(int color) {
    mInfoPaint.setColor(color);
  }

  public void setNoDataTextTypeface(Typeface tf) {
    mInfoPaint.setTypeface(tf);
  }

  /** Offset in dp between the view's edges and the content. */
  public void setMinOffset(float minOffset) {
    mMinOffset = minOffset;
  }

  /**
   * This setter and the scale, pinch-zoom and highlight setters below only store a flag here;
   * unlike MPAndroidChart, no touch handling reads them.
   */
  public void setDragEnabled(boolean enabled) {
    mDragEnabled = enabled;
  }

  public void setScaleEnabled(boolean enabled) {
    mScaleXEnabled = enabled;
    mScaleYEnabled = enabled;
  }

  public void setPinchZoom(boolean enabled) {
    mPinchZoomEnabled = enabled;
  }

  public void setHighlightPerTapEnabled(boolean enabled) {
    mHighlightPerTapEnabled = enabled;
  }

  public void setHighlightPerDragEnabled(boolean enabled) {
    mHighlightPerDragEnabled = enabled;
  }

  /**
   * MPAndroidChart fills the content area with a background colour when this is on; this stub only
   * stores the flag.
   */
  public void setDrawGridBackground(boolean enabled) {
    mDrawGridBackground = enabled;
  }

  /**
   * Resets zoom and pan. This stand-in never zooms, so it only redraws.
   */
  public void fitScreen() {
    invalidate();
  }

  /**
   * The values are drawn at once, without animation.
   */
  public void animateY(int durationMillis) {
    invalidate();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    mViewPortHandler.setChartDimens(w, h);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (mData == null) {
      if (mNoDataText != null && !mNoDataText.isEmpty()) {
        canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
      }
      return;
    }
    mViewPortHandler.setChartDimens(getWidth(), getHeight());
    calculateOffsets();
    prepareTransformers();

    canvas.save();
    canvas.clipRect(mViewPortHandler.getContentRect());
    for (ILineDataSet set : mData.getDataSets()) {
      drawDataSet(canvas, set);
    }
    canvas.restore();

    mXAxisRenderer.renderAxisLabels(canvas);
  }

  /**
   * The content is the view minus the minimum offset on each side, and minus one line of X axis
   * labels (plus the axis's offset) on the side of the axis.
   */
  private void calculateOffsets() {
    // Unlike MPAndroidChart, no room is kept for Y axis labels, the legend or the description, so
    // the content runs to the minimum offset on the left and right.
    float offset = Utils.convertDpToPixel(mMinOffset);
    float top = offset;
    float bottom = offset;
    if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
      Paint labelPaint = mXAxisRenderer.getPaintAxisLabels();
      labelPaint.setTextSize(mXAxis.getTextSize());
      Paint.FontMetrics fm = labelPaint.getFontMetrics();
      float labelHeight = (fm.descent - fm.ascent) + mXAxis.getYOffset();
      if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) {
        top += labelHeight;
      } else {
        bottom += labelHeight;
      }
    }
    mViewPortHandler.restrainViewPort(offset, top, offset, bottom);
  }

  private void prepareTransformers() {
    mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
        mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
    mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange,
        mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
  }

  private void drawDataSet(Canvas canvas, ILineDataSet set) {
    int count = set.getEntryCount();
    if (count < 1) {
      return;
    }
    Transformer trans = getTransformer(set.getAxisDependency());
    float[] pts = new float[count * 2];
    for (int i = 0; i < count; i++) {
      Entry e = set.getEntryForIndex(i);
      pts[i * 2] = e.getX();
      pts[i * 2 + 1] = e.getY();
    }
    trans.pointValuesToPixel(pts);
    mLinePath.reset();
    mLinePath.moveTo(pts[0], pts[1]);
    for (int i = 1; i < count; i++) {
      mLinePath.lineTo(pts[i * 2], pts[i * 2 + 1]);
    }
    mLinePaint.setColor(set.getColor());
    mLinePaint.setStrokeWidth(set.getLineWidth());
    canvas.drawPath(mLinePath, mLinePaint);
  }
}
