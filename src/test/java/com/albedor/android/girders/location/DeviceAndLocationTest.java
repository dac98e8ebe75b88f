/*
 * Checks device description helpers and location maths on a fixed 320x480 dp hdpi screen. It
 * covers the OS version, display size in pixels, density name, a stable device identifier,
 * screen-off and camera detection, conversions between WGS84 and the Swiss CH1903 grid, distances
 * and midpoints, and the rules that decide whether a new location fix beats the current one.
 */
package com.albedor.android.girders.location;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.location.Location;
import android.os.Build;
import android.os.PowerManager;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.DeviceUtils;
import com.albedor.android.girders.core.GirdersApp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class, qualifiers = "w320dp-h480dp-hdpi")
public class DeviceAndLocationTest {

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Test
    public void describesTheDevice() {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals(Build.VERSION.RELEASE, DeviceUtils.getOsVersion());
        // At hdpi, 1 dp is 1.5 px, so 320x480 dp becomes 480x720 px.
        assertArrayEquals(new int[] {480, 720}, DeviceUtils.getDisplaySize(app));
        assertEquals("hdpi", DeviceUtils.getScreenDensity(Robolectric.buildActivity(Activity.class).setup().get()));
        String id = DeviceUtils.getDeviceIdentifier();
        // The identifier is 44 characters long, and a second call returns the same value.
        assertEquals(44, id.length());
        assertEquals(id, DeviceUtils.getDeviceIdentifier());

        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        assertTrue(DeviceUtils.isScreenOff(app));
        // There is no camera until ShadowCamera registers info for camera 0.
        assertFalse(DeviceUtils.hasCamera());
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        assertTrue(DeviceUtils.hasCamera());
    }

    @Test
    public void convertsSwissGridAndMeasuresDistances() {
        // the Bern observatory is the origin of the Swiss grid
        double[] grid = LocationUtils.wgs84ToCh1903(46.951083, 7.438639);
        // The first grid value comes out near 200000 and the second near 600000, each within 2 m.
        assertEquals(200000, grid[0], 2);
        assertEquals(600000, grid[1], 2);
        // Converting back must land within 0.0001 degrees of the starting point.
        double[] wgs84 = LocationUtils.ch1903ToWgs84(grid[0], grid[1]);
        assertEquals(46.951083, wgs84[0], 0.0001);
        assertEquals(7.438639, wgs84[1], 0.0001);
        // The offsets are 3000 and 4000, and sqrt(3000² + 4000²) = 5000.
        assertEquals(5000, LocationUtils.calculateDistanceCh1903(200000, 600000, 203000, 604000));

        // Bern to Zurich
        int meters = LocationUtils.calculateDistanceWgs84(7.438639, 46.951083, 8.5417, 47.3769);
        // calculateDistanceWgs84 above takes longitude before latitude, while midPoint below takes
        // latitude first.
        assertTrue(String.valueOf(meters), meters > 94000 && meters < 97000);
        double[] middle = LocationUtils.midPoint(46.951083, 7.438639, 47.3769, 8.5417);
        // The expected midpoint is close to the plain averages of the two points, (47.164, 7.990).
        assertEquals(47.164, middle[0], 0.01);
        assertEquals(7.989, middle[1], 0.01);
    }

    @Test
    public void picksTheBetterFix() {
        // The current fix is from GPS at the base time with an accuracy of 50.
        Location current = fix("gps", 0, 50);
        // The cases give the rules the method must follow. A newer fix with equal accuracy wins. A
        // network fix 60 s older wins when it is far more accurate (10). A newer fix from the same
        // provider wins when it is worse by 100. The same fix from another provider loses. A fix
        // worse by 250 loses. A fix 180 s older loses even at accuracy 5. A fix 300 s newer wins
        // even at accuracy 900.
        assertTrue(LocationUtils.isBetterLocation(fix("gps", 1000, 50), current));
        assertTrue(LocationUtils.isBetterLocation(fix("network", -60000, 10), current));
        assertTrue(LocationUtils.isBetterLocation(fix("gps", 1000, 150), current));
        assertFalse(LocationUtils.isBetterLocation(fix("network", 1000, 150), current));
        assertFalse(LocationUtils.isBetterLocation(fix("gps", 1000, 300), current));
        assertFalse(LocationUtils.isBetterLocation(fix("gps", -180000, 5), current));
        assertTrue(LocationUtils.isBetterLocation(fix("gps", 300000, 900), current));
        // A null candidate never wins, and any fix wins when there is no current one.
        assertFalse(LocationUtils.isBetterLocation(null, current));
        assertTrue(LocationUtils.isBetterLocation(current, null));
        assertNotEquals(0, current.getTime());
    }

    /**
     * age is added to a nonzero base time, so a negative age gives an older fix and a positive one
     * a newer fix.
     */
    private static Location fix(String provider, long age, float accuracy) {
        Location location = new Location(provider);
        location.setTime(1_000_000_000L + age);
        location.setAccuracy(accuracy);
        return location;
    }
}
