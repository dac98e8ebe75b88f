package com.evmerel.Evmerel;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.albedor.liveeventapp.android.AppTestSupport;
import com.albedor.liveeventapp.android.feature.evmerel.EvmerelActivityLauncher;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stubs.backend.EvmerelServersStub;

/**
 * Starts the fanzone as the drawer's launcher does, has the module's servers (their stand-in)
 * serve the events that a test needs, and runs the main looper in real time (the native stand-in
 * listens on its own thread; FNPView repaints every 20 ms).
 */
final class EvmerelTestSupport {

    static final String GROUP = "demo-event-group";

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    static long now() {
        // Seconds, the unit of the event and token times.
        return System.currentTimeMillis() / 1000;
    }

    /** What the stand-in's microphone hears (see stubs/native/EvmerelDSP.c). */
    static void hear(String signal) {
        // A JVM-wide property, so the listening thread sees it; finishAll clears it between tests.
        System.setProperty("evmerel.signal", signal);
    }

    <T extends Activity> T start(Intent intent) throws Exception {
        ActivityController<T> controller = AppTestSupport.start(intent);
        // Kept so that controllerOf and finishAll can find this activity later.
        started.add(controller);
        return controller.get();
    }

    ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // Null for an activity that was not started through start.
        return null;
    }

    /** The hub, as EvmerelActivityLauncher opens it. */
    FNPFanzoneActivity hub() throws Exception {
        Activity launcher = start(new Intent(RuntimeEnvironment.getApplication(), EvmerelActivityLauncher.class));
        // The launcher only forwards to the hub, which is the activity it starts next.
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** Taps the hub row with the given id; returns the Intent that it started, or null. */
    static Intent tap(FNPFanzoneActivity hub, String id) {
        ListView list = hub.findViewById(R.id.fanzoneListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // optString never returns null, so a row without an id simply does not match.
            if (((JSONObject) list.getAdapter().getItem(i)).optString("id").equals(id)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return shadowOf(hub).getNextStartedActivity();
    }

    /** The hub once its configuration has updated the module's event cache from the module's servers. */
    FNPFanzoneActivity updatedHub() throws Exception {
        FNPFanzoneActivity hub = hub();
        // Waits until the hub has stored a cache update time, which means the event list has been
        // fetched.
        assertTrue(waitFor(() -> hub.getSharedPreferences("com.evmerel.Evmerel", 0).getLong("lastEventCacheUpdate", 0) > 0));
        return hub;
    }

    /** Starts the EvmerelActivity that the updated hub's row starts. */
    EvmerelActivity open(String id) throws Exception {
        return start(tap(updatedHub(), id));
    }

    /** Runs the main looper in 20 ms steps until the condition holds, for 10 seconds at most. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        // 500 steps of 20 ms looper time add up to 10 s; the sleeps add about as much real time
        // again.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            // Real time for the threads outside the looper, such as the listener and the servers,
            // to move on.
            Thread.sleep(20);
        }
        return false;
    }

    /**
     * Has the module's servers serve one event of the group, starting startsIn seconds from now and
     * ending in an hour, with the given segments, and its data items (name =&gt; moment text).
     */
    static void serve(EvmerelServersStub servers, long startsIn, long countdown, String segments, String... data) {
        // ends_in of 3600 s is the hour in the doc comment; countdown is passed through unchanged.
        servers.serveEvents(GROUP, "[{\"version\":1,\"event\":{\"selector\":\"ev1\",\"starts_in\":" + startsIn
                + ",\"ends_in\":3600,\"countdown\":" + countdown + "}," + segments + "}]");
        // The data come in name and text pairs; an odd count fails on the last name.
        for (int i = 0; i < data.length; i += 2) {
            servers.putData(data[i], data[i + 1]);
        }
    }

    /** Pauses and ends every started activity, so the stand-in's audio stops. */
    void finishAll() {
        for (ActivityController<? extends Activity> controller : started) {
            try {
                // A controller that was already paused or destroyed throws, which would stop the
                // loop for the rest.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or destroyed
            }
        }
        // The next test starts with nothing heard.
        System.clearProperty("evmerel.signal");
    }

    /**
     * The module forces int:// and pass:// links to https. This starts an https front on
     * 127.0.0.1, with the certificate of the module's servers that the JVM trusts, that forwards
     * each GET to the backend stand-in on port 8089.
     */
    static HttpsServer httpsFront() throws Exception {
        // Port 0 picks a free port; a backlog of 0 uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(EvmerelServersStub.serverContext()));
        // a thread per connection, so that no exchange waits on another
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            HttpURLConnection backend = (HttpURLConnection) new URL("http://127.0.0.1:8089" + exchange.getRequestURI()).openConnection();
            int status = backend.getResponseCode();
            // Bodies of status 400 and above are read from the error stream, because
            // getInputStream throws for them.
            byte[] body = (status < 400 ? backend.getInputStream() : backend.getErrorStream()).readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(backend.getContentType()));
            // The length is fixed in advance, so the whole body must be written below.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
