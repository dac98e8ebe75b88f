/*
 * Loads search results into the web view already on screen. The query of an ACTION_SEARCH intent
 * is turned into a web app search URL by UrlHelper and loaded into the current fragment. Intents
 * with any other action are only logged at debug level.
 */
package com.albedor.liveeventapp.android.feature.search;

import android.app.SearchManager;
import android.content.Intent;
import android.util.Log;

import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.feature.web_app.UrlHelper;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

public abstract class SearchActivity extends NavigationDrawerActivity {

    private static final String LOG_TAG = SearchActivity.class.toString();

    @Override
    public void onNewIntentExceptionSafe(Intent intent) {
        super.onNewIntentExceptionSafe(intent);
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String url = resolveUrlFromIntent(intent);
            // A null URL from UrlHelper leaves the current page as it is.
            if (url != null) {
                // The current fragment must be a WebViewFragment here; any other fragment makes
                // the cast throw ClassCastException.
                WebViewFragment fragment = (WebViewFragment) getCurrentFragment();
                fragment.loadUrl(url);
            }
        } else {
            Log.d(LOG_TAG, String.format("Intent action for intents used resolveUrlFromIntent is [%s] but it was expected to be ACTION_SEARCH", intent.getAction()));
        }
    }

    private String resolveUrlFromIntent(Intent intent) {
        String query = intent.getStringExtra(SearchManager.QUERY);
        Log.d(LOG_TAG, String.format("resolveUrlFromIntent with query [%s]", query));
        return getSearchUrlWithQuery(query);
    }

    private String getSearchUrlWithQuery(String query) {
        return new UrlHelper().resolveWebAppSearchUrl(query);
    }
}
