/*
 * Runs the instruction-executor service under Robolectric against a local TestServer, and checks
 * each queue's result through the app's broadcasts and the files it leaves in the app's files
 * directory. Each test builds an Intent with queue(), holding a queue id, a name and a list of
 * instructions. It hands the Intent to run(), which creates and starts the service and idles until
 * a queue-finished or queue-failed broadcast appears. The test then reads broadcasts with
 * broadcast(). CallerConfig swaps in a configuration loader that points the offline manifest at
 * the server, and tearDown removes it again.
 */
package com.albedor.android.girders.core.concurrent.instruction_executor;

import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.ACTION_INSTRUCTION_FAILED;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.ACTION_INSTRUCTION_PROGRESS;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.ACTION_QUEUE_FAILED;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.ACTION_QUEUE_FINISHED;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.INTENT_EXTRAS_KEY_INSTRUCTION_NAME;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_ID;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST;
import static com.albedor.android.girders.core.concurrent.instruction_executor.InstructionsExecutor.INTENT_EXTRAS_KEY_QUEUE_NAME;
import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import com.albedor.android.girders.TestServer;
import com.albedor.android.girders.TestServer.Reply;
import com.albedor.android.girders.core.CurrentApp;
import com.albedor.android.girders.core.GirdersApp;
import com.albedor.android.girders.core.cache.CachesTest;
import com.albedor.android.girders.core.configuration.ConfigLoader;
import com.albedor.android.girders.core.configuration.ConfigurationFactory;
import com.albedor.android.girders.core.configuration.RawConfigLoader;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.offline.update.UpdateInstaller;
import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(org.robolectric.RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = GirdersApp.class)
public class InstructionsExecutorTest {

    /**
     * Set in setUp; used to target intents, resolve file paths under getFilesDir() and reach the
     * shadow's recorded broadcasts.
     */
    private Application app;
    private TestServer server;

    @Rule
    public final CurrentApp currentApp = new CurrentApp();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // One archive per test with a single entry x.txt holding "zipped"; tests that extract it
        // expect exactly that text back.
        byte[] zip = zip("x.txt", "zipped");
        // The auth check comes first, so "/auth/a.zip" without an authorization header gets 401
        // with a Basic challenge rather than the archive. With the header it falls through to the
        // ".zip" branch and gets 200 with ETag "p1". A path such as "/missing" matches neither
        // branch and gets 404.
        server = new TestServer(request -> request.get(":path").startsWith("/auth/") && !request.containsKey("authorization")
                ? new Reply(401, new byte[0]).header("WWW-Authenticate", "Basic realm=\"r\"")
                : request.get(":path").endsWith(".zip") ? new Reply(200, zip).header("ETag", "p1") : new Reply(404, new byte[0]));
    }

    @After
    public void tearDown() throws Exception {
        // Passing null drops the custom loader and clears cached configurations, so the manifest
        // URI set by the update test does not carry into later tests.
        CallerConfig.use(null);
        server.close();
    }

    @Test
    public void runsCopyDownloadExtractMoveAndDeleteInOrder() throws Exception {
        // The steps depend on each other in this order: extract reads the archive that download
        // wrote, move takes x.txt out of the extraction folder, and delete then removes that
        // folder.
        run(queue("q1", "first", new CopyFromAssetsInstruction("offline/a.txt", "q/a.txt", 7),
                new DownloadInstruction(server.url("/z.zip"), "q/z.zip", 0),
                new ExtractInstruction("q/z.zip", "q/out"),
                new MoveInstruction("q/out/x.txt", "q/x.txt"),
                new DeleteInstruction("q/out", true)));

        assertEquals("q1", broadcast(ACTION_QUEUE_FINISHED).getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID));
        // The asset is expected to contain "bundled", copied byte for byte to q/a.txt.
        assertEquals("bundled", read("q/a.txt"));
        assertEquals("zipped", read("q/x.txt"));
        assertFalse(new File(app.getFilesDir(), "q/out").exists());
        // Expects CachesTest.openFiles to report no open handle left on the downloaded archive
        // once the queue has finished.
        assertEquals(0, CachesTest.openFiles("q/z.zip"));
        // The progress broadcast carries both the queue id and the queue name, not just the id.
        Intent progress = broadcast(ACTION_INSTRUCTION_PROGRESS);
        assertEquals("q1", progress.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID));
        assertEquals("first", progress.getStringExtra(INTENT_EXTRAS_KEY_QUEUE_NAME));
    }

    @Test
    public void failedInstructionStopsTheQueue() throws Exception {
        // "/missing" gets 404, so the download fails before the copy step. The absence of
        // e/never.txt checked below shows that the later instruction never ran.
        run(queue("q2", "second", new DownloadInstruction(server.url("/missing"), "e/d.bin", 0),
                new CopyFromAssetsInstruction("offline/a.txt", "e/never.txt", 7)));

        assertEquals("q2", broadcast(ACTION_QUEUE_FAILED).getStringExtra(INTENT_EXTRAS_KEY_QUEUE_ID));
        // The failed instruction is identified by its simple class name.
        assertEquals("DownloadInstruction", broadcast(ACTION_INSTRUCTION_FAILED).getStringExtra(INTENT_EXTRAS_KEY_INSTRUCTION_NAME));
        assertFalse(new File(app.getFilesDir(), "e/never.txt").exists());
    }

    @Test
    public void downloadCredentialsGoOnlyToTheDownloadsHost() throws Exception {
        DownloadInstruction download = new DownloadInstruction(server.url("/auth/a.zip"), "auth/a.zip", 0);
        download.setHttpAuthCredentials(new HttpConfiguration.AuthCredentials("127.0.0.1", "", "user", "secret"));
        try {
            run(queue("q3", "third", download));
            assertNotNull(broadcast(ACTION_QUEUE_FINISHED));
            URL other = new URL(server.url("/auth/b.zip").replace("127.0.0.1", "localhost"));
            assertEquals(401, ((HttpURLConnection) other.openConnection()).getResponseCode());
        } finally {
            // Authenticator.setDefault is JVM-wide; resetting it in finally keeps any
            // authenticator from reaching later tests, even when an assertion above fails.
            Authenticator.setDefault(null);
        }
    }

    @Test
    public void updateInstallerDownloadsOutdatedPackagesThroughTheDeclaredService() throws Exception {
        // Registers block counts for the data directory with the StatFs shadow, so free-space
        // queries on it during the update return these numbers.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000);
        CallerConfig.use(server.url("/manifest.json"));
        URL pack = new URL(server.url("/pack.zip"));
        // One package: the archive URL paired with the name "pack". After the install its x.txt is
        // expected at pack/x.txt.
        UpdateInstaller installer = new UpdateInstaller(Collections.<Map.Entry<URL, String>>singletonList(
                new AbstractMap.SimpleEntry<>(pack, "pack")));
        assertTrue(installer.hasUpdate());

        // startUpdate may start other services first, so the loop skips started intents until one
        // targets InstructionsExecutor.
        installer.startUpdate(app);
        Intent started = shadowOf(app).getNextStartedService();
        while (!InstructionsExecutor.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // Checks that the package manager knows the executor as a declared service, not only as a
        // class.
        assertNotNull(app.getPackageManager().getServiceInfo(started.getComponent(), 0));
        // Runs the captured intent through the same helper that hand-built queues use.
        run(started);

        assertNotNull(broadcast(ACTION_QUEUE_FINISHED));
        assertEquals("zipped", read("pack/x.txt"));
        assertFalse(installer.hasUpdate());
        // After the queue has installed the package, finishUpdate is expected to remove the
        // "update" folder.
        installer.finishUpdate();
        assertFalse(new File(app.getFilesDir(), "update").exists());
    }

    private Intent queue(String id, String name, AbstractInstruction... instructions) {
        // The instructions are wrapped in an ArrayList so the extra goes in through the
        // Serializable overload of putExtra.
        return new Intent(app, InstructionsExecutor.class).putExtra(INTENT_EXTRAS_KEY_QUEUE_ID, id)
                .putExtra(INTENT_EXTRAS_KEY_QUEUE_NAME, name)
                .putExtra(INTENT_EXTRAS_KEY_QUEUE_INSTRUCTIONS_LIST, new ArrayList<>(Arrays.asList(instructions)));
    }

    /** Does what Android does with a started service; the queue runs on the service's own thread. */
    private void run(Intent intent) throws Exception {
        // Start flags 0, start id 1.
        Robolectric.buildService(InstructionsExecutor.class, intent).create().startCommand(0, 1);
        // assertTrue fails the test when idleUntil reports that neither terminal broadcast
        // appeared.
        assertTrue(idleUntil(() -> broadcastOrNull(ACTION_QUEUE_FINISHED) != null || broadcastOrNull(ACTION_QUEUE_FAILED) != null));
    }

    private Intent broadcast(String action) {
        Intent intent = broadcastOrNull(action);
        assertNotNull(action, intent);
        return intent;
    }

    private Intent broadcastOrNull(String action) {
        List<Intent> intents = shadowOf(app).getBroadcastIntents();
        // Iterates over a copy because the service thread may add broadcasts while the loop runs;
        // the first match, the oldest, is returned.
        for (Intent intent : intents.toArray(new Intent[0])) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private String read(String name) throws Exception {
        // Paths are relative to the app's files directory, and the content is decoded as UTF-8.
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), UTF_8);
    }

    private static byte[] zip(String name, String content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources finishes the archive before its bytes are
        // taken.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(content.getBytes(UTF_8));
        }
        return bytes.toByteArray();
    }

    /** The caller's own "application" module: the girders defaults with its offline manifest. */
    static final class CallerConfig extends ConfigurationFactory {
        /**
         * With a null URI the custom loader is removed. Otherwise the loader overrides
         * offlineResources.manifestURI for the "application" module and falls back to
         * RawConfigLoader's content for every other key. For any other module it returns null.
         */
        static void use(final String manifestUri) {
            setCustomConfigLoader(manifestUri == null ? null : new ConfigLoader() {
                @Override
                public Config loadConfigFromResource(String module) {
                    return !"application".equals(module) ? null : ConfigFactory.parseString(
                            "core.http.default-http-config.offlineResources { manifestURI = \"" + manifestUri
                                    + "\" }")
                            .withFallback(new RawConfigLoader().loadConfigFromResource(module));
                }

                @Override
                public String name() {
                    return "caller";
                }
            });
            // Without this, configurations already cached would keep the previous manifest URI.
            clearCachedConfigurations();
        }
    }
}
