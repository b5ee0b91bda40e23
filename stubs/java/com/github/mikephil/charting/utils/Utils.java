// Plain stand-in for MPAndroidChart (v3.0.x API shape): the library is not served here.
// Only the members the app calls, plus what the chart needs to draw itself.
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.os.Build;

public abstract class Utils {

  public static int getSDKInt() {
    return Build.VERSION.SDK_INT;
  }

  /**
   * Sizes given to the chart (text sizes, offsets, line widths) are in dp.
   */
  public static float convertDpToPixel(float dp) {
    return dp * Resources.getSystem().getDisplayMetrics().density;
  }
}
