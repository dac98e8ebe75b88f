package com.evmerel.Evmerel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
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

import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Starts the fanzone as the drawer's launcher does, puts events into the module's cache as
 * FNPEventController stores them, and runs the main looper in real time (the native stand-in
 * listens on its own thread; FNPView repaints every 20 ms).
 */
final class EvmerelTestSupport {

    static final String GROUP = "demo-event-group";

    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** What the stand-in's microphone hears (see stubs/native/EvmerelDSP.c). */
    static void hear(String signal) {
        System.setProperty("evmerel.signal", signal);
    }

    <T extends Activity> T start(Intent intent) throws Exception {
        ActivityController<T> controller = AppTestSupport.start(intent);
        started.add(controller);
        return controller.get();
    }

    ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : started) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /** The hub, as EvmerelActivityLauncher opens it. */
    FNPFanzoneActivity hub() throws Exception {
        Activity launcher = start(new Intent(RuntimeEnvironment.getApplication(), EvmerelActivityLauncher.class));
        return start(shadowOf(launcher).getNextStartedActivity());
    }

    /** Taps the hub row with the given id; returns the Intent that it started, or null. */
    static Intent tap(FNPFanzoneActivity hub, String id) {
        ListView list = hub.findViewById(R.id.fanzoneListView);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((JSONObject) list.getAdapter().getItem(i)).optString("id").equals(id)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        return shadowOf(hub).getNextStartedActivity();
    }

    /** Starts the EvmerelActivity that the hub's row starts. */
    EvmerelActivity open(String id) throws Exception {
        return start(tap(hub(), id));
    }

    /** Runs the main looper in 20 ms steps until the condition holds, for 10 seconds at most. */
    static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Writes the event and its data items ("LA.0" =&gt; moment text) to the cache and marks the cache fresh. */
    static void cache(JSONObject event, String... data) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String prefix = GROUP + "." + event.getJSONObject("event").getString("selector") + ".";
        try (java.io.OutputStream out = context.openFileOutput(prefix + "E." + event.getLong("version"), 0)) {
            out.write(event.toString().getBytes("UTF-8"));
        }
        for (int i = 0; i < data.length; i += 2) {
            try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(prefix + data[i], 0))) {
                out.writeObject(data[i + 1].getBytes("UTF-8"));
            }
        }
        context.getSharedPreferences("com.evmerel.Evmerel", 0).edit().putLong("lastEventCacheUpdate", now()).commit();
    }

    /** An event of the group, running from start (unix seconds) for an hour, with the given segments. */
    static JSONObject event(long start, long countdown, String segments) throws Exception {
        JSONObject event = new JSONObject("{" + segments + "}");
        event.put("version", 1);
        event.put("event", new JSONObject().put("selector", "ev1").put("start", start).put("end", now() + 3600).put("countdown", countdown));
        return event;
    }

    /** Pauses and ends every started activity, so the stand-in's audio stops. */
    void finishAll() {
        for (ActivityController<? extends Activity> controller : started) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already paused or destroyed
            }
        }
        System.clearProperty("evmerel.signal");
    }

    /**
     * The module forces int:// and pass:// links to https. This starts an https front on
     * 127.0.0.1 (a fresh self-signed certificate that the JVM is told to trust) that forwards each
     * GET to the backend stand-in on port 8089.
     */
    static HttpsServer httpsFront() throws Exception {
        Path dir = Files.createTempDirectory("evmerel-tls");
        String keystore = dir.resolve("front.p12").toString();
        char[] password = "front-secret".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "front",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "1",
                "-keystore", keystore, "-storetype", "PKCS12", "-storepass", "front-secret").redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        keytool.waitFor();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("front.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        // the app's side gets a context of its own: one shared with the server breaks the second handshake
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // a thread per connection: the web view's reachability check connects and then leaves its connection idle
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            HttpURLConnection backend = (HttpURLConnection) new URL("http://127.0.0.1:8089" + exchange.getRequestURI()).openConnection();
            int status = backend.getResponseCode();
            byte[] body = (status < 400 ? backend.getInputStream() : backend.getErrorStream()).readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", String.valueOf(backend.getContentType()));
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
