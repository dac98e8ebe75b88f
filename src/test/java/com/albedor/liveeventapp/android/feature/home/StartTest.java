package com.albedor.liveeventapp.android.feature.home;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;

import com.albedor.liveeventapp.android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendStub;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = BackendStub.start(8089, "0");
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
        assertTrue(idleUntil(() -> "Line-up".contentEquals(toolbar.getTitle())));
        ListView drawer = home.findViewById(R.id.left_drawer);
        assertEquals("Line-up", drawer.getAdapter().getItem(0).toString());
        WebView webView = home.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("http://127.0.0.1:8089/web/artists?"));
    }
}
