/*
 * Robolectric tests for the fanzone hub, reached from the home screen's drawer through the
 * launcher activity, which finishes and hands over to the hub. They check the hub's rows, the
 * intent each row starts, the online row's web page, the close button, configuration from the
 * modules' servers, failure reporting and the info page. Before each test a backend listens on
 * port 8089, and after each one every activity started through support is finished and the backend
 * stops. FNPFanzone.sharedInstance() keeps its state across tests, so one test purges it first.
 */
package com.evmerel.Evmerel;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.evmerel.Evmerel.EvmerelTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.albedor.liveeventapp.android.feature.evmerel.EvmerelActivityLauncher;
import com.evmerel.Evmerel.FNPLiveController.EvmerelState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.EnumSet;

import stubs.backend.BackendStub;
import stubs.backend.EvmerelServersStub;

@RunWith(RobolectricTestRunner.class)
public class FNPFanzoneActivityTest {
    /**
     * A fresh instance for each test; the After method finishes every activity it started.
     */
    private final EvmerelTestSupport support = new EvmerelTestSupport();
    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        // The port must match the host and port in the online page URL asserted in the first test.
        backend = BackendStub.start(8089, "0");
    }

    @After
    public void stop() {
        // Runs after every test, whether it passed or failed.
        support.finishAll();
        backend.stop();
    }

    @Test
    public void drawerOpensHubWhoseRowsStartTheirJobs() throws Exception {
        Activity home = launch().get();
        ListView drawer = home.findViewById(com.albedor.liveeventapp.android.R.id.left_drawer);
        // A one-element array lets the lambda record the index, since a captured local must be
        // effectively final; -1 means not found yet, and if several entries read "Fanzone" the
        // last one wins.
        int[] fanzone = {-1};
        // The drawer's entries may arrive later, so the scan repeats until idleUntil sees the row
        // found.
        assertTrue(idleUntil(() -> {
            for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
                if ("Fanzone".equals(drawer.getAdapter().getItem(i).toString())) {
                    fanzone[0] = i;
                }
            }
            return fanzone[0] >= 0;
        }));
        // The position doubles as the id, and no row view is needed to start the click handling.
        drawer.performItemClick(null, fanzone[0], fanzone[0]);
        Intent[] next = new Intent[1];
        // The same array trick keeps the started intent; getNextStartedActivity removes the intent
        // it returns, so the result is stored rather than read twice.
        assertTrue(idleUntil(() -> (next[0] = shadowOf(home).getNextStartedActivity()) != null));
        assertEquals(EvmerelActivityLauncher.class.getName(), next[0].getComponent().getClassName());
        // The launcher only forwards and finishes itself, so the hub's intent is read from the
        // launcher's started activities, not from home's.
        Activity launcher = support.start(next[0]);
        assertTrue(launcher.isFinishing());
        FNPFanzoneActivity hub = support.start(shadowOf(launcher).getNextStartedActivity());

        ListView rows = hub.findViewById(R.id.fanzoneListView);
        assertEquals(5, rows.getAdapter().getCount());
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("Lightshow", ((TextView) first.findViewById(R.id.fanzoneElementTitle)).getText().toString());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.closeButton).getVisibility());

        // Each tap gives the intent that row started; fanbingo and sl_fanbingo differ only in
        // client mode (Audio versus Network), and the soundcheck and online rows start no
        // activity.
        Intent lightshow = tap(hub, "lightshow");
        assertEquals(EvmerelActivity.class.getName(), lightshow.getComponent().getClassName());
        assertEquals("demo-app", lightshow.getStringExtra("appSelector"));
        assertEquals("demo-event-group", lightshow.getStringExtra("eventGroupSelector"));
        assertEquals(EnumSet.of(EvmerelState.Lightshow, EvmerelState.Live), lightshow.getSerializableExtra("supportedStates"));
        assertEquals(FNPEventController.EvmerelClientMode.Audio, lightshow.getSerializableExtra("clientMode"));
        Intent fanbingo = tap(hub, "fanbingo");
        assertEquals(EnumSet.of(EvmerelState.Fanbingo), fanbingo.getSerializableExtra("supportedStates"));
        assertEquals(FNPEventController.EvmerelClientMode.Audio, fanbingo.getSerializableExtra("clientMode"));
        Intent soundless = tap(hub, "sl_fanbingo");
        assertEquals(EnumSet.of(EvmerelState.Fanbingo), soundless.getSerializableExtra("supportedStates"));
        assertEquals(FNPEventController.EvmerelClientMode.Network, soundless.getSerializableExtra("clientMode"));
        assertNull(tap(hub, "soundcheck"));

        // the online row's page, from the backend stand-in
        assertNull(tap(hub, "online"));
        // The online row shows a fragment tagged "online" inside the hub instead of starting an
        // activity.
        assertTrue(idleUntil(() -> hub.getFragmentManager().findFragmentByTag("online") != null));
        WebView webView = hub.findViewById(R.id.webView);
        assertTrue(idleUntil(() -> "http://127.0.0.1:8089/evmerel/online".equals(shadowOf(webView).getLastLoadedUrl())));
        // the page's intent link to the app's own deep link opens as a browser's would
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "intent://open?menu=Line-up#Intent;scheme=liveeventapp;end"));
        assertTrue(shadowOf(hub).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        // Leaves the online fragment before the close button is tried on the hub.
        hub.getFragmentManager().popBackStackImmediate();

        hub.findViewById(R.id.closeButton).performClick();
        assertTrue(hub.isFinishing());
    }

    @Test
    public void hubShowsTheConfigurationFromTheModulesServers() throws Exception {
        EvmerelServersStub servers = EvmerelServersStub.start();
        try {
            // The first hub opens while the servers are up, and waitFor then polls the shared
            // FNPFanzone until its first element carries the servers' subtitle; only the second
            // hub is built from that newer configuration.
            support.hub();
            // the servers' configuration is newer than the bundled one: the next hub shows it
            assertTrue(EvmerelTestSupport.waitFor(() -> "The finale starts at nine".equals(
                    FNPFanzone.sharedInstance().getFanzoneElements().get(0).optString("subtitle"))));
            ListView rows = support.hub().findViewById(R.id.fanzoneListView);
            View first = rows.getAdapter().getView(0, null, rows);
            assertEquals("The finale starts at nine", ((TextView) first.findViewById(R.id.fanzoneElementSubtitle)).getText().toString());
        } finally {
            // Stops the servers even when an assertion above fails.
            servers.stop();
        }
    }

    @Test
    public void configureReportsAFailureWhileTheModulesServersAreAway() throws Exception {
        // as on a fresh start, with no other test's downloads still counted
        FNPFanzone.sharedInstance().purge();
        // Stays null until the callback runs, so null means no result yet.
        Boolean[] success = new Boolean[1];
        // True only says configure started; the outcome comes later through the callback, and with
        // no modules' servers running it is false.
        assertTrue(FNPFanzone.configure(RuntimeEnvironment.getApplication(), result -> success[0] = result));
        assertTrue(idleUntil(() -> success[0] != null));
        assertFalse(success[0]);
    }

    @Test
    public void infoButtonOpensTheRowsInfoPage() throws Exception {
        FNPFanzoneActivity hub = support.hub();
        ListView rows = hub.findViewById(R.id.fanzoneListView);
        // Position 4 is the online row, which has no info page, so its info button is hidden.
        View online = rows.getAdapter().getView(4, null, rows);
        assertEquals(View.GONE, online.findViewById(R.id.fanzoneElementInfoButton).getVisibility());
        rows.getAdapter().getView(0, null, rows).findViewById(R.id.fanzoneElementInfoButton).performClick();
        assertTrue(idleUntil(() -> hub.findViewById(R.id.fanzoneInfoListView) != null));
        ListView info = hub.findViewById(R.id.fanzoneInfoListView);
        // header, two elements, footer
        assertEquals(4, info.getAdapter().getCount());
        View header = info.getAdapter().getView(0, null, info);
        assertEquals("How the lightshow works", ((TextView) header.findViewById(R.id.fanzoneInfoHeaderDescription)).getText().toString());
        View element = info.getAdapter().getView(1, null, info);
        // The element's text comes from a string resource.
        assertEquals(hub.getString(R.string.evmerel_info_lightshow_microphone), ((TextView) element.findViewById(R.id.fanzoneInfoDescription)).getText().toString());
    }
}
