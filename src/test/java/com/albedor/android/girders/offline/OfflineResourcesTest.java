/*
 * Tests an HTTP stack built with offline-resource support against a local test server. URLs listed
 * in the manifest are answered from the bundled copy without reaching the server. Background
 * updates fetch newer versions and report the outcome as local broadcasts, and later checks send
 * the stored ETag. setUp defines the server's replies, registers a receiver that collects those
 * broadcasts, and builds the stack from a config string; tearDown releases the stack and closes
 * the server.
 */
package com.albedor.android.girders.offline;

import static com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport.BROADCAST_RESOURCE_FAILURE;
import static com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport.BROADCAST_RESOURCE_NAME;
import static com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport.BROADCAST_RESOURCE_NOT_REFRESHED;
import static com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport.BROADCAST_RESOURCE_REFRESHED;
import static com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport.BROADCAST_RESOURCE_REQUEST_ID;
import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import com.albedor.android.girders.TestServer;
import com.albedor.android.girders.TestServer.Reply;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.exception.OfflineResourceNotFound;
import com.albedor.android.girders.core.network.http.model.Request;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;
import com.typesafe.config.ConfigFactory;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The bundled manifest (src/main/assets/offline/manifest.json) lists a.txt (bundled as
 * offline/a.txt) and b.txt (not bundled); the test server holds their newer versions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = GirdersApp.class)
public class OfflineResourcesTest {

    /**
     * Every outcome broadcast, in arrival order; received scans this list, which stays
     * copy-on-write so it can be read while the receiver appends.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private TestServer server;
    private Http http;
    private HttpOfflineResourcesSupport offline;

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Before
    public void setUp() throws Exception {
        // Registers the data directory with Robolectric's StatFs shadow, so free-space queries on
        // it get an answer instead of none.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        // The handler routes on the ":path" pseudo-header of each request.
        server = new TestServer(request -> {
            switch (request.get(":path")) {
                case "/a.txt":
                    // Conditional reply: a request carrying If-None-Match "v2" gets an empty 304,
                    // and any other gets 200 "fresh" with that ETag. The first update sends no
                    // validator and gets 200; the next sends "v2" and gets 304.
                    return "\"v2\"".equals(request.get("if-none-match")) ? new Reply(304, new byte[0])
                            : new Reply(200, "fresh".getBytes(UTF_8)).header("ETag", "\"v2\"").header("Content-Type", "text/plain");
                case "/manifest.json":
                    // A lone "{" is not valid JSON, so fetching the manifest gives an unparsable
                    // one.
                    return new Reply(200, "{".getBytes(UTF_8));
                default:
                    // Any other path, b.txt included, is 404.
                    return new Reply(404, new byte[0]);
            }
        });
        IntentFilter filter = new IntentFilter(BROADCAST_RESOURCE_REFRESHED);
        filter.addAction(BROADCAST_RESOURCE_NOT_REFRESHED);
        filter.addAction(BROADCAST_RESOURCE_FAILURE);
        LocalBroadcastManager.getInstance(GirdersApp.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Offline and local-resource support on, JSON support off, and the manifest URI pointed at
        // the test server.
        http = new HttpFactory().newHttpStack(ConfigFactory.parseString("enableOfflineResourcesSupport = true\n"
                + "enableLocalResourceSupport = true\nenableJsonSupport = false\n"
                + "offlineResources { manifestURI = \"" + server.url("/manifest.json") + "\" }"));
        // The offline decorator is taken out of the stack so the tests can drive its update
        // methods directly.
        offline = (HttpOfflineResourcesSupport) http.getSubStack(HttpOfflineResourcesSupport.class);
    }

    @After
    public void tearDown() throws Exception {
        http.cleanUp();
        server.close();
    }

    @Test
    public void servesBundledCopyRefreshesItInBackgroundAndServesAssets() throws Exception {
        String a = server.url("/a.txt");
        assertEquals("bundled", body(http.get(new Request(URI.create(a)))));
        // The bundled copy was served with no network request at all.
        assertTrue(server.requests.isEmpty());

        OfflineResourcesManifest manifest = offline.getOfflineResourcesManifest();
        OfflineResource resource = offline.getOfflineResource(a, manifest);
        Map<String, String> headers = new HashMap<>();
        // Request id "r1" is carried into the broadcast; the empty headers map is checked again
        // below to show the stack did not write into it.
        offline.startUpdateInBackground(manifest, resource, offline.getCachedResource(a), headers, "r1");
        // Waits on the main looper for a refreshed broadcast naming this URL and id.
        assertTrue(idleUntil(() -> received(BROADCAST_RESOURCE_REFRESHED, a, "r1")));

        // Once refreshed, the stored copy keeps the server's body, ETag and content type.
        Response fresh = http.get(new Request(URI.create(a)));
        assertEquals("fresh", body(fresh));
        assertEquals("\"v2\"", fresh.getHeaders().get("ETag"));
        assertEquals("text/plain", fresh.getContentType());

        // the next check sends the stored validators, but leaves the caller's headers alone
        offline.startUpdate(manifest, resource, offline.getCachedResource(a), headers, "r2");
        // Index 1 means only the r1 fetch reached the server before this check; the get above was
        // served from storage.
        assertEquals("\"v2\"", server.requests.get(1).get("if-none-match"));
        assertTrue(headers.isEmpty());
        // The 304 answer gives a not-refreshed broadcast rather than a refreshed one.
        assertTrue(idleUntil(() -> received(BROADCAST_RESOURCE_NOT_REFRESHED, a, "r2")));

        assertEquals("bundled", body(http.get(new Request(URI.create("assets://offline/a.txt")))));

        // A resource with one variant tagged hd; the variant's href shows up in its toString as
        // given.
        OfflineResource withVariant = OfflineResource.fromJson(new JSONObject("{href: 'v.txt', variants: [{href: 'v-hd.txt', tags: ['hd']}]}"),
                manifest.getDefaultUpdatePolicy(), URI.create(a));
        assertTrue(withVariant.getVariants().get(0).toString().contains("url=v-hd.txt"));
    }

    @Test
    public void missingResourceFailsAndBrokenManifestGivesWayToBundledOne() throws Exception {
        String b = server.url("/b.txt");
        try {
            http.get(new Request(URI.create(b)));
            fail();
        } catch (OfflineResourceNotFound expected) {
            // b.txt is listed but neither bundled nor on the server (404), so the get throws and a
            // failure broadcast follows; a null request id matches any id.
            assertTrue(idleUntil(() -> received(BROADCAST_RESOURCE_FAILURE, b, null)));
        }

        String a = server.url("/a.txt");
        OfflineResourcesManifest manifest = offline.getOfflineResourcesManifest();
        // Null cached copy and null headers: updates that start from nothing.
        offline.startUpdate(manifest, manifest.findOfflineResource(a), null, null, "a");
        offline.startUpdate(manifest, manifest.findOfflineResource(manifest.getManifestURI()), null, null, "m");

        // the server's manifest does not parse: an empty manifest, and only the manifest is dropped
        assertTrue(offline.getOfflineResourcesManifest(a).getAllResources().isEmpty());
        assertEquals("fresh", new String(offline.getCachedResource(a).getValue(), UTF_8));
        // The bundled manifest still answers, since it still lists b.
        assertNotNull(offline.getOfflineResourcesManifest().findOfflineResource(b));
    }

    /**
     * True when any collected intent has this action and resource name and, unless requestId is
     * null, this request id.
     */
    private boolean received(String action, String url, String requestId) {
        for (Intent intent : broadcasts) {
            if (action.equals(intent.getAction()) && url.equals(intent.getStringExtra(BROADCAST_RESOURCE_NAME))
                    && (requestId == null || requestId.equals(intent.getStringExtra(BROADCAST_RESOURCE_REQUEST_ID)))) {
                return true;
            }
        }
        return false;
    }

    private static String body(Response response) {
        return new String(response.getResponseData(), UTF_8);
    }
}
