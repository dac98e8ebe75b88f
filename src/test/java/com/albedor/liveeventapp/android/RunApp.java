package com.albedor.liveeventapp.android;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendStub;

/**
 * The README's run command (not part of the test run): starts the backend stand-in, launches the app
 * from the manifest's launcher activity as Android does, and prints what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        BackendStub backend = BackendStub.start(8089, System.getProperty("minimumVersion", "0"));
        try {
            // launch() passes the launcher activity and returns the activity it starts next.
            Activity home = launch().get();
            Toolbar toolbar = home.findViewById(R.id.toolbar);
            ListView drawer = home.findViewById(R.id.left_drawer);
            // the menu is in place once the title is the first drawer item's label
            idleUntil(() -> drawer.getAdapter() != null
                    && toolbar.getTitle().toString().equals(drawer.getAdapter().getItem(0).toString()));
            System.out.println("Screen: " + home.getClass().getSimpleName());
            System.out.println("Toolbar title: " + toolbar.getTitle());
            ListAdapter items = drawer.getAdapter();
            for (int i = 0; items != null && i < items.getCount(); i++) {
                // The footer marker row is not a menu item.
                if (!NavigationDrawerActivity.DRAWER_FOOTER_MARKER.equals(items.getItem(i))) {
                    System.out.println("Drawer item: " + items.getItem(i));
                }
            }
            WebView webView = home.findViewById(R.id.web_view);
            // "-" when this screen has no web view.
            System.out.println("Web view loaded: " + (webView == null ? "-" : shadowOf(webView).getLastLoadedUrl()));
        } finally {
            // Stopped in finally so the port is freed even when the launch fails.
            backend.stop();
        }
    }
}
