/*
 * Routes push-notification extras to a web view. On creation and on each new intent, the extras
 * are first checked directly for any of the app's notification template keys. Only if none is
 * found are they parsed from a JSON string stored under "com.parse.Data" and checked again. The
 * first key found, in the template map's iteration order, supplies a starting URL. Its
 * placeholders are filled with user, tenant, language and the notification's id, and its menu
 * item's URL is passed alongside as a fallback into a new WebViewFragment.
 */
package com.albedor.liveeventapp.android.feature.push_notifications;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.NotificationTemplateModel;
import com.albedor.liveeventapp.android.base.permissions.PermissionHandlingActivity;
import com.albedor.liveeventapp.android.feature.web_app.UrlHelper;
import com.albedor.liveeventapp.android.feature.web_app.WebViewFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BaseActivity with the basic functionality for handling push notification
 */
public abstract class NotificationHandlingActivity extends PermissionHandlingActivity {

    private static final String LOG_TAG = NotificationHandlingActivity.class.getSimpleName();

    @Override
    public void onCreateExceptionSafe(Bundle savedInstanceState) {
        super.onCreateExceptionSafe(savedInstanceState);
        // The launching intent goes through the same path as later ones, so a notification that
        // starts the activity is also opened.
        onNewIntentExceptionSafe(getIntent());
    }


    @Override
    public void onNewIntentExceptionSafe(Intent intent) {
        super.onNewIntentExceptionSafe(intent);
        Bundle extras = intent.getExtras();
        // The JSON path runs only when no template key is a plain extra. A null extras bundle
        // skips both paths.
        if (extras != null && !resolveIdBackgroundIntent(extras)) {
            handleNotificationData(intent);
        }
    }

    /**
     * Returns true once a template key is found as a plain extra and its content has been opened.
     * It stops at the first match, so other present keys are ignored.
     */
    private boolean resolveIdBackgroundIntent(Bundle extras) {
        for (String key : LeaApp.getInstance().getNotificationTemplates().keySet()) {
            if (extras.containsKey(key)) {

                // A value under this key that is not a String yields null here, and
                // resolveTemplateUrl then leaves %ID% unreplaced.
                String idValue = extras.getString(key);

                NotificationTemplateModel notificationTemplate = LeaApp.getInstance().getNotificationTemplate(key);
                handleContent(notificationTemplate.getStartingUrl(), idValue, notificationTemplate.getMenuItem());

                return true;
            }
        }
        return false;

    }

    /**
     * Handles the additional data if any on the onCreate and onNewIntent methods by calling
     * handleContent
     * @param intent the intent of the activity with data to be processed
     */
    private void handleNotificationData(Intent intent) {
        if (intent.getExtras() != null) {
            String data = intent.getExtras().getString("com.parse.Data");
            if (data != null) {
                try {
                    JSONObject response = new JSONObject(data);
                    for (String key : LeaApp.getInstance().getNotificationTemplates().keySet()) {
                        if (response.has(key)) {
                            String idValue = response.getString(key);
                            NotificationTemplateModel notificationTemplate = LeaApp.getInstance().getNotificationTemplate(key);
                            handleContent(notificationTemplate.getStartingUrl(), idValue, notificationTemplate.getMenuItem());
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // Malformed JSON is logged and the notification is dropped without opening
                    // anything.
                    Log.e(LOG_TAG, "There was a problem wile handling notification data", e);
                }
            }
        }
    }

    /**
     * Resolves the URL for the notification content and opens it in a web fragment,
     * with the menu item URL as fallback
     */
    protected void handleContent(String startingUrl, String idValue, String menuItem) {
        String menuItemUrl = resolveFallbackUrl(menuItem);

        // Without a starting URL the fallback itself is opened. Both URLs can be null when the
        // menu item name matches nothing.
        String actualUrl = startingUrl == null ? menuItemUrl : resolveTemplateUrl(startingUrl, idValue);

        openItemWithArguments(actualUrl, menuItemUrl);
    }

    /**
     * Replaces the current fragment with a fresh WebViewFragment that reads the target and
     * fallback URLs from these two argument keys.
     */
    protected void openItemWithArguments(String url, String menuItemUrl) {
        Fragment fragment = new WebViewFragment();
        Bundle argument = new Bundle();
        argument.putString("URL_ARGUMENT_KEY", url);
        argument.putString("URL_FALLBACK_KEY", menuItemUrl);
        fragment.setArguments(argument);

        setFragment(fragment);
    }

    /**
     * Matches menu items by exact, case-sensitive name and returns the first match's URL with web
     * app parameters appended. A null or unknown name returns null.
     */
    protected String resolveFallbackUrl(String menuItem) {
        for (MenuItemDataModel item : LeaApp.getInstance().getMenuItems()) {
            if (item.getName().equals(menuItem)) {
                return new UrlHelper().appendWebAppUrlParams(item.getUrl());
            }
        }
        return null;
    }

    /**
     * String.replace substitutes every occurrence of each placeholder. Example: "/p/%ID%?l=%LANG%"
     * with id "42" and language "en" becomes "/p/42?l=en". When idValue is null, %ID% stays in the
     * URL.
     */
    protected String resolveTemplateUrl(String startingUrl, String idValue) {
        String url = startingUrl.replace("%USER_ID%", LeaApp.getInstance().getAccountManager().getUserId());
        url = url.replace("%TENANT_ID%", LeaApp.getInstance().getConfigurationService().getTenantId());
        url = url.replace("%LANG%", LeaApp.getInstance().getLanguage());
        if(idValue != null) {
            url = url.replace("%ID%", idValue);
        }
        return url;
    }
}
