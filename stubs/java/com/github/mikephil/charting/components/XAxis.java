// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.utils.Utils;

/**
 * The horizontal axis. Its labels are drawn by the chart's XAxisRenderer.
 */
public class XAxis extends AxisBase {

  public enum XAxisPosition {
    TOP,
    BOTTOM
  }

  private XAxisPosition mPosition = XAxisPosition.TOP;
  private boolean mAvoidFirstLastClipping = false;

  public XAxis() {
    mYOffset = Utils.convertDpToPixel(4f);
  }

  public void setPosition(XAxisPosition pos) {
    mPosition = pos;
  }

  public XAxisPosition getPosition() {
    return mPosition;
  }

  /**
   * When on, the first and last labels are kept inside the chart.
   */
  public void setAvoidFirstLastClipping(boolean enabled) {
    mAvoidFirstLastClipping = enabled;
  }

  public boolean isAvoidFirstLastClippingEnabled() {
    return mAvoidFirstLastClipping;
  }
}
