/*
 * Checks that the home drawer's "VIP Wifi" item loads the wifi portal page until the backend marks
 * the portal as passed, and loads the welcome page after that. Before each test, Robolectric's
 * shadows report a connected wifi network with a fixed SSID. The helper then finds the item by its
 * label, clicks it and idles until the web view's last loaded URL equals the expected page.
 */
package com.albedor.liveeventapp.android.feature.web_app;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.albedor.liveeventapp.android.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class WifiWebViewTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void joinVipWifi() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadowed connectivity service now reports a connected network under TYPE_WIFI, and
        // the wifi service below reports its SSID.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("LiveEventVIP");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    }

    private static boolean opensWifiItem(Activity home, String page) throws Exception {
        ListView drawer = home.findViewById(R.id.left_drawer);
        int position = 0;
        // The loop has no bound, so the drawer must hold an item whose text is exactly "VIP Wifi".
        while (!"VIP Wifi".equals(drawer.getAdapter().getItem(position).toString())) {
            position++;
        }
        shadowOf(drawer).performItemClick(position);
        // Runs the fragment transaction that the click queued, so that the web view exists when it
        // is looked up next.
        home.getFragmentManager().executePendingTransactions();
        WebView webView = home.findViewById(R.id.web_view);
        // The result is whatever idleUntil returns for the URL check; how long it waits is up to
        // idleUntil.
        return idleUntil(() -> page.equals(shadowOf(webView).getLastLoadedUrl()));
    }

    @Test
    public void vipWifiItemShowsPortalUntilPingGetsThroughThenWelcome() throws Exception {
        Activity home = launch().get();
        assertTrue(opensWifiItem(home, "http://127.0.0.1:8089/wifi/portal"));
        // The same item, opened again once the backend reports the portal passed, must now load
        // the welcome page instead of the portal.
        backend.webContent.setWifiPortalPassed(true);
        assertTrue(opensWifiItem(home, "http://127.0.0.1:8089/web/wifi"));
    }
}
