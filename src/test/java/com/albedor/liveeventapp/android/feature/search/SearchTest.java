/*
 * A Robolectric test that puts a query into the toolbar's SearchView and checks where the search
 * ends up. The running HomeActivity must load the server's search page in its own web view rather
 * than start another activity. The test waits for the menu item, then checks the manifest metadata
 * that makes the activity the searchable, single-top target. It builds the ACTION_SEARCH intent by
 * hand and delivers it through the controller with pause, newIntent, resume.
 */
package com.albedor.liveeventapp.android.feature.search;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends BackendTest {
    @Test
    public void queryFromSearchViewLoadsSearchPageInCurrentPage() throws Exception {
        ActivityController<? extends Activity> controller = launch();
        HomeActivity home = (HomeActivity) controller.get();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // the first item, artists, has menu = "search_menu"
        idleUntil(() -> toolbar.getMenu().findItem(R.id.menu_search) != null);
        SearchView searchView = (SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView();
        // false only sets the text without submitting. The query mixes non-ASCII letters, spaces
        // and an ampersand to exercise encoding.
        searchView.setQuery("Zürich & Genève", false);

        // What the SearchView sends on submit (Robolectric's SearchManager has no searchable info,
        // so the intent is built here as SearchView.createIntent does): the activity that the
        // manifest makes searchable gets ACTION_SEARCH with the query; singleTop makes it the
        // running HomeActivity.
        ActivityInfo info = home.getPackageManager().getActivityInfo(home.getComponentName(), PackageManager.GET_META_DATA);
        assertEquals(R.xml.searchable, info.metaData.getInt("android.app.searchable"));
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, info.launchMode);
        Intent search = new Intent(Intent.ACTION_SEARCH).setComponent(home.getComponentName())
                .putExtra(SearchManager.QUERY, searchView.getQuery().toString());
        // Pausing before newIntent and resuming after it follows the lifecycle a single-top
        // activity goes through when a new intent arrives.
        controller.pause().newIntent(search).resume();

        // Read here because the expected URL embeds the current user id.
        String userId = LeaApp.getInstance().getAccountManager().getUserId();
        // The query is percent-encoded as UTF-8: "ü" becomes %C3%BC, "è" %C3%A8, a space %20 (not
        // "+"), and "&" %26, so it cannot split the parameters.
        assertEquals("http://127.0.0.1:8089/web/search?tenantId=dev&userId=" + userId + "&lang=en&query=Z%C3%BCrich%20%26%20Gen%C3%A8ve",
                shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl());
        // No activity was started, so the search stayed in the current page.
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
