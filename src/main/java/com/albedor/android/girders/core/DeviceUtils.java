package com.albedor.android.girders.core;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.albedor.android.girders.core.encryption.DigestUtils;

import java.io.File;
import java.nio.charset.Charset;

/**
 * {@link DeviceUtils} contains the entire application static util methods
 */
public final class DeviceUtils {

    private final static String LOG_TAG = "DeviceUtils";
    private static final String SCREEN_DENSITY_LDPI = "ldpi";
    private static final String SCREEN_DENSITY_MDPI = "mdpi";
    private static final String SCREEN_DENSITY_HDPI = "hdpi";
    private static final String SCREEN_DENSITY_XHDPI = "xhdpi";

    private static String osVersion;
    private static String superUserApkPath = "/system/app/Superuser.apk";
    private static String deviceId;
    private static int[] displaySize;

    /**
     * Empty constructor.
     */
    private DeviceUtils() {
    }

    /**
     * Gets the OS version of device.
     *
     * @return the os version of device
     */
    public static String getOsVersion() {
        // The value is cached in a static field and read once per process.
        if (osVersion == null) {
            osVersion = android.os.Build.VERSION.RELEASE;
        }
        return osVersion;
    }

    /**
     * Detects whether the current device is rooted or not
     *
     * @return true if the current device is supposed to be
     * rooted, otherwise false
     */
    public static boolean isRooted() {
        // Either heuristic alone is enough to report the device as rooted.
        return checkIfRootedByBuildInfo() || checkIfRootedByPresentSuperuser();
    }

    /**
     * Detects whether the current device is rooted or not by build info
     *
     * @return true if the current device is supposed to be
     * rooted, otherwise false
     */
    private static boolean checkIfRootedByBuildInfo() {
        String buildTags = android.os.Build.TAGS;
        return buildTags != null && buildTags.contains("test-keys");
    }

    /**
     * Detects whether the current device is rooted or not by
     * checking files on the system
     *
     * @return true if the current device is supposed to be
     * rooted, otherwise false
     */
    private static boolean checkIfRootedByPresentSuperuser() {
        boolean superuser = false;
        try {
            File file = new File(superUserApkPath);
            superuser = file.exists();
        } catch (Exception ex) {
            // A failed file check is logged and treated as not rooted.
            Log.v(LOG_TAG, "Error while checking if file super user apk is present.", ex);
        }
        return superuser;
    }


    /**
     * Detects if screen is turned off or not.
     *
     * @param context the context
     * @return true, if screen is off
     */
    public static boolean isScreenOff(final Context context) {
        PowerManager manager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return !manager.isScreenOn();
    }

    /**
     * Gets display size in WxH format.
     *
     * @param context the context
     * @return the display size
     */
    public static int[] getDisplaySize(Context context) {
        // The size is cached on first call, so later rotation or display changes are not
        // reflected.
        if (displaySize == null) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            int displayWidth = display.getWidth();
            int displayHeight = display.getHeight();
            displaySize = new int[]{displayWidth, displayHeight};
        }
        return displaySize;
    }

    /**
     * Gets device identifier.
     *
     * @return the device id
     */
    public static String getDeviceIdentifier() {
        // The id is computed once and cached for the process lifetime.
        if (deviceId == null) {
            Context context = GirdersApp.getInstance();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            String imei = null;
            if (telephonyManager != null) {
                imei = telephonyManager.getDeviceId();
            }
            if (imei == null) {
                // When no telephony id is available, the hash of the concatenated build fields
                // stands in for it.
                imei = String.valueOf(getHardwareId().hashCode());
            }
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidId == null) {
                androidId = "";
            }
            // The concatenation is hashed with SHA-256 and Base64 encoded without line breaks,
            // giving a 44 character string from the 32 byte digest.
            String plainDeviceId = imei + androidId;
            byte[] digest = DigestUtils.sha256Digest(plainDeviceId.getBytes(Charset.forName("UTF-8")));
            deviceId = Base64.encodeToString(digest, Base64.NO_WRAP);
        }
        return deviceId;
    }

    /**
     * Returns the device hardware identifier
     *
     * @return the hardware identifier
     */
    private static String getHardwareId() {
        return android.os.Build.MANUFACTURER + android.os.Build.BRAND
                + android.os.Build.DEVICE + android.os.Build.MODEL
                + android.os.Build.PRODUCT;
    }

    /**
     * Gets developer screen density for the current device (ldpi, mdpi, hdpi or xhdpi).
     *
     * @param activity the activity
     * @return the screen density
     */
    public static String getScreenDensity(Activity activity) {
        final DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenDensity = metrics.densityDpi;

        // Exact matches map directly; other values fall to the nearest lower bucket below, e.g.
        // 200 dpi gives "mdpi" and anything from xhigh up gives "xhdpi".
        switch (screenDensity) {
            case DisplayMetrics.DENSITY_LOW:
                return SCREEN_DENSITY_LDPI;
            case DisplayMetrics.DENSITY_MEDIUM:
                return SCREEN_DENSITY_MDPI;
            case DisplayMetrics.DENSITY_HIGH:
                return SCREEN_DENSITY_HDPI;
            case DisplayMetrics.DENSITY_XHIGH:
                return SCREEN_DENSITY_XHDPI;
            default:
                // Return default value if could not specify screen density
                String density;
                if (screenDensity < DisplayMetrics.DENSITY_MEDIUM) {
                    density = SCREEN_DENSITY_LDPI;
                } else if (screenDensity < DisplayMetrics.DENSITY_HIGH) {
                    density = SCREEN_DENSITY_MDPI;
                } else if (screenDensity < DisplayMetrics.DENSITY_XHIGH) {
                    density = SCREEN_DENSITY_HDPI;
                } else {
                    density = SCREEN_DENSITY_XHDPI;
                }
                Log.w(LOG_TAG, "Screen density could not be determined(got " + screenDensity + "). Assumed '" + density + "'.");
                return density;
        }
    }

    /**
     * Determines if the device has a camera
     *
     * @return true if the device has a camera
     */
    public static boolean hasCamera() {
        boolean hasCamera = false;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras > 0) {
            hasCamera = true;
        }
        return hasCamera;
    }
}
