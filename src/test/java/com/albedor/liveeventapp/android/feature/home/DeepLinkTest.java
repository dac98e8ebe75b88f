package com.albedor.liveeventapp.android.feature.home;

import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URLEncoder;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest extends BackendTest {
    /** A link of the app as another app or the browser opens it, resolved through the manifest. */
    private static Intent link(Activity context, String template, String menu) throws Exception {
        // Base64.DEFAULT wraps its output and may pad with =, so the result is URL-encoded to
        // survive as a query value.
        String data = URLEncoder.encode(Base64.encodeToString(template.getBytes(), Base64.DEFAULT), "UTF-8");
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("liveeventapp://open?data=" + data + "&menu=" + menu));
        // Resolving through the package manager ties the test to the manifest's handling of this
        // scheme; the intent is then made explicit for the activity found.
        ResolveInfo target = context.getPackageManager().resolveActivity(link, 0);
        return link.setClassName(context, target.activityInfo.name);
    }

    private static String page(Activity activity) {
        // Pending fragment transactions run first, so a page load queued with them is included in
        // the URL read next.
        activity.getFragmentManager().executePendingTransactions();
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    @Test
    public void linkOpensItsPageAlsoInRunningApp() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        Activity home = controller.get();
        // The expected query after the placeholders are filled: %TENANT_ID% with dev, %USER_ID%
        // with the current user id and %LANG% with en.
        String user = "tenantId=dev&userId=" + LeaApp.getInstance().getAccountManager().getUserId() + "&lang=en";

        // Started as a new activity; it must land in HomeActivity with every placeholder of the
        // template replaced.
        Activity opened = start(link(home, "http://127.0.0.1:8089/web/news?tenantId=%TENANT_ID%&userId=%USER_ID%&lang=%LANG%", "artists")).get();
        assertEquals(HomeActivity.class, opened.getClass());
        assertEquals("http://127.0.0.1:8089/web/news?" + user, page(opened));

        // the running app gets a second link; the page stays when the user comes back later
        controller.pause().newIntent(link(home, "http://127.0.0.1:8089/web/map?lang=%LANG%", "artists")).resume();
        assertEquals("http://127.0.0.1:8089/web/map?lang=en", page(home));
        // The user navigates inside the page; the pause and resume that follow must not reload the
        // link's URL.
        home.<WebView>findViewById(R.id.web_view).loadUrl("http://127.0.0.1:8089/web/map/stage-2");
        controller.pause().resume();
        assertEquals("http://127.0.0.1:8089/web/map/stage-2", page(home));
    }
}
