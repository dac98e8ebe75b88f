/*
 * Drives geofence commands the way the home page's web view sends them, then checks what ended up
 * registered with the Play services geofencing API, what GeofenceStorage kept, and what the
 * backend was told. Each test launches the home activity first. add and command route a command
 * URL through the web view client, idle runs the main looper so queued connection callbacks and
 * results land, and registered reads back the request ids held by the geofencing API. Time windows
 * are offsets from now in milliseconds, formatted to the minute by time.
 */
package com.albedor.liveeventapp.android.feature.geofence;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingApiStandIn;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest extends BackendTest {
    /**
     * One hour in milliseconds; geofence start and end times are given as multiples of it relative
     * to now.
     */
    private static final long HOUR = 3600000L;
    /**
     * Read through the static LocationServices.GeofencingApi and cast, so the tests can list
     * registered geofences and fire transitions.
     */
    private final GeofencingApiStandIn device = (GeofencingApiStandIn) LocationServices.GeofencingApi;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by startHome before each test; command finds the web view here, and permission answers
     * are delivered back to it.
     */
    private Activity home;

    @Before
    public void startHome() throws Exception {
        home = launch().get();
    }

    @Test
    public void pageAddsAndRemovesGeofences() {
        // Granted up front so adding does not stop at a permission dialog;
        // locationIsAskedForAndRefusalAddsNothing covers that path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // sent before Play services are connected: carried out once they are
        add("A", -HOUR, HOUR);
        add("B", -HOUR, HOUR);
        // The removal is queued behind both adds and runs after them, so once the looper idles B
        // is gone and only A is left.
        command("removeGeofence&requestId=B");
        idle();
        assertEquals(List.of("A"), registered());
        // C is added after the connection is up, then A is removed, leaving C alone.
        add("C", -HOUR, HOUR);
        idle();
        command("removeGeofence&requestId=A");
        idle();
        assertEquals(List.of("C"), registered());
        // A new GeofenceStorage on the application reads what the commands stored: removed ids
        // give null, and C keeps the end time it was added with.
        GeofenceStorage storage = new GeofenceStorage(app);
        assertNull(storage.getGeofenceData("A"));
        assertNull(storage.getGeofenceData("B"));
        // time(HOUR) is formatted again here, so it equals the stored value only while both calls
        // fall in the same minute.
        assertEquals(time(HOUR), storage.getGeofenceData("C").getEndTime());
    }

    @Test
    public void enteringTellsServerOfEachStartedGeofence() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Runs what the launch queued on the main thread before any geofence is added.
        idle();
        // later starts in one hour, so it is registered but its window has not begun when it is
        // entered.
        add("later", HOUR, 2 * HOUR);
        add("now", -HOUR, HOUR);
        // ended already: neither kept in geofences.csv nor left registered with Play services
        add("expired", -2 * HOUR, -HOUR);
        // Cleared so that getNextStartedService below returns the service started by the
        // transition, not one started during launch.
        shadowOf(app).clearStartedServices();
        // Three ids are entered and 2 is expected, expired being the one not registered.
        assertEquals(2, device.triggerTransition(app, Geofence.GEOFENCE_TRANSITION_ENTER, "expired", "later", "now"));
        Intent intent = shadowOf(app).getNextStartedService();
        // The service is built and onHandleIntent is called directly on the test thread with the
        // intent the transition started.
        Robolectric.buildService(GeofencesIntentService.class, intent).create().get().onHandleIntent(intent);
        String userId = LeaApp.getInstance().getAccountManager().getUserId();
        // The visit report reaches the backend asynchronously, so wait for it; only now is
        // reported, as later is entered before its start time.
        assertTrue(idleUntil(() -> !backend.geofences.visits().isEmpty()));
        assertEquals(List.of(userId + " now"), backend.geofences.visits());
    }

    @Test
    public void locationIsAskedForAndRefusalAddsNothing() {
        // No permission granted yet, so adding makes the activity ask for fine location.
        add("A", -HOUR, HOUR);
        String[] asked = shadowOf(home).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Denied: the add is dropped, so nothing is registered or stored for A.
        answerPermissionRequest(asked, PackageManager.PERMISSION_DENIED);
        assertEquals("Location permission denied.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.emptyList(), registered());
        assertNull(new GeofenceStorage(app).getGeofenceData("A"));

        // The second add asks again; granting it both on the application and in the dialog result
        // lets B through, while A, refused earlier, is not retried.
        add("B", -HOUR, HOUR);
        shadowOf(app).grantPermissions(asked);
        answerPermissionRequest(asked, PackageManager.PERMISSION_GRANTED);
        assertEquals(List.of("B"), registered());
    }

    /** The user answers the permission dialog, which Android reports back to the activity. */
    private void answerPermissionRequest(String[] asked, int answer) {
        // One result per requested permission, all set to the same answer.
        int[] results = new int[asked.length];
        Arrays.fill(results, answer);
        // The permission request shows up as an activity started for result; its intent routes the
        // answer back to home.
        Intent dialog = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        // Runs the main looper so the work triggered by the answer finishes before the caller
        // asserts.
        idle();
    }

    /**
     * Every geofence shares the same centre and radius=150; only the id and the time window vary.
     * Example: add("now", -HOUR, HOUR) sends a startTime one hour ago and an endTime one hour
     * ahead, both as yyyyMMddHHmm.
     */
    private void add(String id, long startFromNow, long endFromNow) {
        command("addGeofence&requestId=" + id + "&latitude=47.37&longitude=8.54&radius=150&startTime="
                + time(startFromNow) + "&endTime=" + time(endFromNow));
    }

    /** The page in HomeActivity navigates to the command URL. */
    private void command(String nameAndParameters) {
        WebView webView = home.findViewById(R.id.web_view);
        // A command URL is the configured web_app.commandUrl plus commandName and its parameters;
        // returning true means the client handled the URL instead of letting the web view load it.
        String url = LeaApp.getInstance().getConfig().getString("web_app.commandUrl") + "?commandName=" + nameAndParameters;
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
    }

    /** Runs what the main thread has queued: the Play services connection and results. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String time(long fromNow) {
        // Minute precision in the default time zone, so seconds are dropped; e.g. fromNow = -HOUR
        // at 14:37 gives 1337 as the hour and minute part.
        return new SimpleDateFormat("yyyyMMddHHmm").format(new Date(System.currentTimeMillis() + fromNow));
    }

    private List<String> registered() {
        List<String> ids = new ArrayList<>();
        // Ids come back in the order the geofencing API returns them, and the assertions compare
        // them as ordered lists.
        for (Geofence geofence : device.getRegisteredGeofences(app)) {
            ids.add(geofence.getRequestId());
        }
        return ids;
    }
}
