/*
 * Checks the app's start against a backend it starts itself on port 8089 with a given version, so
 * one test can restart it with another version. The first drawer entry and the toolbar title come
 * from the server menu when online, from the stored menu when offline after an online start, and
 * from a built-in fallback otherwise. setOnline switches Robolectric's active network on and off,
 * and firstDrawerItemAfterLaunch launches home and reads the drawer's first label. A backend
 * version the app does not accept brings up an update dialog.
 */
package com.albedor.liveeventapp.android.feature.home;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.albedor.android.girders.core.CurrentApp;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public final CurrentApp currentApp = new CurrentApp();
    private BackendStub backend;
    /**
     * The active network seen on the first setOnline call, kept so a later call can bring it back
     * after going offline.
     */
    private NetworkInfo network;

    @Before
    public void startBackend() throws Exception {
        // Version 1.6.0 is accepted by the app; unsupportedVersionAsksToUpdate restarts the
        // backend with 1.7.
        backend = BackendStub.start(8089, "1.6.0");
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void launcherOpensHomeWithMenuFromServerAndFirstPage() throws Exception {
        Activity home = launch().get();
        assertTrue(home instanceof HomeActivity);
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The menu arrives asynchronously, so wait until the toolbar shows the server's first
        // item.
        assertTrue(idleUntil(() -> "Line-up".contentEquals(toolbar.getTitle())));
        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals("Line-up", drawer.getAdapter().getItem(0).toString());
        WebView webView = home.findViewById(R.id.web_view);
        // The first item's page is loaded from the backend with query parameters appended.
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://127.0.0.1:8089/web/artists?"));
    }

    @Test
    public void offlineStartUsesStoredMenuElseFallback() throws Exception {
        // Offline with nothing stored, the drawer falls back to the built-in Artists item.
        setOnline(false);
        assertEquals("Artists", firstDrawerItemAfterLaunch());

        setOnline(true);
        // Online the server menu is fetched, and the offline step below relies on it having been
        // stored.
        assertEquals("Line-up", firstDrawerItemAfterLaunch());

        // a new process: the menu is read from what the online start stored
        LeaApp.getInstance().setAndRefreshMenu(null, false);
        setOnline(false);
        assertEquals("Line-up", firstDrawerItemAfterLaunch());
    }

    @Test
    public void unsupportedVersionAsksToUpdate() throws Exception {
        backend.stop();
        // A backend reporting 1.7 makes the launch show the no-longer-supported dialog.
        backend = BackendStub.start(8089, "1.7");
        launch();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(LeaApp.getInstance().getString(R.string.updateEnforcement_versionNoLongerSupported),
                shadowOf(dialog).getMessage().toString());
    }

    private static String firstDrawerItemAfterLaunch() throws Exception {
        Activity home = launch().get();
        // The result of idleUntil is ignored, so an offline launch that never shows Line-up still
        // returns whatever the drawer holds once the wait ends.
        idleUntil(() -> "Line-up".equals(firstDrawerItem(home)));
        return firstDrawerItem(home);
    }

    private static String firstDrawerItem(Activity home) {
        return ((ListView) home.findViewById(R.id.left_drawer)).getAdapter().getItem(0).toString();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) LeaApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Captured only once, before anything is switched off, so every later call restores the
        // original network.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        // A null active network is how offline is presented to the app.
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
        // a device with wifi, not connected
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }
}
