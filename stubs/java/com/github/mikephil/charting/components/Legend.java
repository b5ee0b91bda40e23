// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.components;

/**
 * The chart's legend. Not drawn by this stand-in.
 */
public class Legend extends ComponentBase {

  public enum LegendForm {
    NONE,
    EMPTY,
    DEFAULT,
    SQUARE,
    CIRCLE,
    LINE
  }

  private LegendForm mShape = LegendForm.SQUARE;

  public void setForm(LegendForm shape) {
    mShape = shape;
  }

  public LegendForm getForm() {
    return mShape;
  }
}
