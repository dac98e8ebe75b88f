/*
 * Offers the payment feature a single static root check that hands straight to
 * DeviceUtils.isRooted; the private constructor stops instances.
 */
package com.albedor.liveeventapp.android.feature.cashless_payment;

import com.albedor.android.girders.core.DeviceUtils;

/**
 * Security checks for the payment feature.
 */
public final class SecurityUtils {

    private SecurityUtils() {
    }

    public static boolean isDeviceRooted() {
        return DeviceUtils.isRooted();
    }
}
