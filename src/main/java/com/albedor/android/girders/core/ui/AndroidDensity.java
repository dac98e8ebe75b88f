package com.albedor.android.girders.core.ui;

/**
 * The Android display density buckets.
 */
public enum AndroidDensity {
  /**
   * Declared from lowest to highest density, so ordinal and compareTo follow density.
   */
  LDPI,
  MDPI,
  HDPI,
  XHDPI
}
