package com.albedor.android.girders.core.ui;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Density calculator for android.
 */
public class DensityCalculator {

  private static final String LOG_TAG = "DensityCalculator";

  /**
   * Returns a map with the default mapping between the {@link DisplayMetrics} DPI and the {@link AndroidDensity}.
   * 
   * @return the map
   */
  public static Map<Integer, AndroidDensity> getDensityMapping() {
    // The live static map is returned, not a copy, so changes by a caller affect every
    // DensityCalculator.
    return DENSITY_MAPPING;
  }

  private static final Map<Integer, AndroidDensity> DENSITY_MAPPING = new HashMap<Integer, AndroidDensity>();
  static {
    DENSITY_MAPPING.put(DisplayMetrics.DENSITY_XHIGH, AndroidDensity.XHDPI);
    DENSITY_MAPPING.put(DisplayMetrics.DENSITY_HIGH, AndroidDensity.HDPI);
    DENSITY_MAPPING.put(DisplayMetrics.DENSITY_MEDIUM, AndroidDensity.MDPI);
    DENSITY_MAPPING.put(DisplayMetrics.DENSITY_LOW, AndroidDensity.LDPI);
  }

  /**
   * Any densityDpi not listed in the mapping, such as an in-between value, falls back to XHDPI.
   */
  private static final AndroidDensity DEFAULT_DPI = AndroidDensity.XHDPI;

  private Context context;

  /**
   * Creates a DPI calculator for the given context.
   * 
   * @param context the Android context
   */
  public DensityCalculator(Context context) {
    this.context = context;
  }

  /**
   * Obtains the density of the device display.
   * 
   * @return the Android specific density identifier
   */
  public AndroidDensity getDeviceDisplayDensity() {
    DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
    int densityDpi = metrics.densityDpi;
    AndroidDensity deviceDensity;
    // Only an exact match on the DPI value counts; no nearest density is chosen.
    if (DENSITY_MAPPING.containsKey(densityDpi)) {
      deviceDensity = DENSITY_MAPPING.get(densityDpi);
    } else {
      deviceDensity = DEFAULT_DPI;
      String message = String.format("There is no support for densityDpi [%s]", String.valueOf(densityDpi));
      Log.w(LOG_TAG, message);
    }
    return deviceDensity;
  }

}
