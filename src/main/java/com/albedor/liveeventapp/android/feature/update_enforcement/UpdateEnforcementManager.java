/*
 * Runs the server version check and keeps the app's dynamic menu and notification templates up to
 * date. On success, the JSON response is parsed, a version-not-OK local broadcast is sent when the
 * status is not "OK", and the menu and templates are stored in the private "SHARED-PREFS-MENU"
 * preferences and pushed into the app. Finally the terms runnable runs. When the request fails,
 * the menu comes from the cached JSON, or from the bundled asset file fallback_menu.json if
 * nothing is cached. On rooted devices the "cashless" item is removed from every menu before it is
 * used.
 */
package com.albedor.liveeventapp.android.feature.update_enforcement;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.reflect.TypeToken;
import com.google.common.util.concurrent.FutureCallback;
import com.google.gson.Gson;
import com.albedor.android.girders.core.concurrent.dispatch.FutureCallbackWrapper;
import com.albedor.android.girders.core.network.http.model.Response;
import com.albedor.android.girders.core.network.http.model.ResponseWithId;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.backend_service.Services;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.NotificationTemplateModel;
import com.albedor.liveeventapp.android.feature.cashless_payment.SecurityUtils;
import com.albedor.liveeventapp.android.feature.web_app.UrlHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateEnforcementManager {

    /**
     * Package-private so the activity's receiver can read the store URL extra and register for
     * this action.
     */
    static final String ANDROID_STORE_URL_EXTRA_KEY = "ANDROID_STORE_URL_EXTRA_KEY";
    static final String VERSION_NOT_OK_ACTION = "VERSION_NOT_OK_ACTION";
    private static final String LOG_TAG = UpdateEnforcementManager.class.toString();
    /**
     * Boolean preference that loadNewMenuItems sets to true only when the stored menu contains a
     * "cashless" item.
     */
    private static final String PAYMENT_ENABLED = "PAYMENT-ENABLED";
    private static final String SHARED_PREFS = "SHARED-PREFS-MENU";
    private static final String DYNAMIC_MENU = "DYNAMIC-MENU-ITEMS";
    private Services services;
    private LeaApp app;
    /**
     * Built once from a TypeToken, so Gson keeps the element type when it reads and writes the
     * menu list despite erasure.
     */
    private Type listType;
    private static final String NOTIFICATION_TEMPLATES = "NOTIFICATION-TEMPLATES";


    public UpdateEnforcementManager(Services services, LeaApp app) {
        this.services = services;
        this.app = app;
        listType = new TypeToken<List<MenuItemDataModel>>() {
        }.getType();
    }

    void checkVersionAndNotifyIfNotOk(final Runnable checkTermsRunnable) {
        FutureCallbackWrapper<Response> responseFutureCallbackWrapper = services.checkVersion();
        responseFutureCallbackWrapper.addCallback(new FutureCallback<Response>() {
            @Override
            public void onSuccess(Response result) {
                try {
                    UpdateEnforcementResponse response = getUpdateEnforcementResponse(result);
                    Log.d(LOG_TAG, String.format("The check version resulted with status [%s]", response.getStatus()));

                    // Any status other than exactly "OK" sends the broadcast, but processing goes
                    // on: the menu and templates are still loaded and the runnable still runs.
                    if (!"OK".equals(response.getStatus())) {
                        Intent intent = new Intent(VERSION_NOT_OK_ACTION);
                        intent.putExtra(ANDROID_STORE_URL_EXTRA_KEY, response.getAndroidStoreUrl());
                        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                    }

                    loadNewMenuItems(response.getMenuItems());
                    LeaApp.getInstance().setNotificationTemplates(response.getNotificationTemplates());
                    // Skipped if any step above throws, because the catch below ends onSuccess.
                    checkTermsRunnable.run();
                } catch (JSONException | RuntimeException | UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "There was a problem while checking the version", e);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.e(LOG_TAG, "There was a problem while checking the version", t);
                try {
                    // A failed request falls back to the cached or bundled menu; errors from that
                    // fallback are only printed.
                    loadMenuItemsWhenOffline();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }

            }
        });
    }

    /**
     * Removes only the first item named "cashless", mutating the given list in place, so callers
     * must pass a modifiable list.
     */
    private void removePaymentForRootedDevices(List<MenuItemDataModel> menuItemDataModels) {
        if (SecurityUtils.isDeviceRooted()) {

            MenuItemDataModel paymentItemToDelete = null;
            for (MenuItemDataModel menuItemDataModel : menuItemDataModels) {

                String menuName = menuItemDataModel.getName();
                if (menuName.equals("cashless")) {
                    paymentItemToDelete = menuItemDataModel;
                    break;
                }
            }
            if (paymentItemToDelete != null) {
                menuItemDataModels.remove(paymentItemToDelete);
            }
        }
    }

    private void loadNewMenuItems(List<MenuItemDataModel> menuItemDataModels) {

        final SharedPreferences sharedPreferences = LeaApp.getInstance().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        // Filtering comes before the flag is computed, so on a rooted device PAYMENT_ENABLED ends
        // up false.
        removePaymentForRootedDevices(menuItemDataModels);

        // Cleared first, so a later menu without "cashless" turns payment off again.
        sharedPreferences.edit().putBoolean(PAYMENT_ENABLED, false).apply();
        for (MenuItemDataModel menuItemDataModel : menuItemDataModels) {

            String menuName = menuItemDataModel.getName();
            if (menuName.equals("cashless")) {
                sharedPreferences.edit().putBoolean(PAYMENT_ENABLED, true).apply();
            }
        }
        // The stored JSON is the already filtered list, so later offline loads start from the same
        // menu.
        sharedPreferences.edit().putString(DYNAMIC_MENU, new Gson().toJson(menuItemDataModels, listType)).apply();
        Log.d("LeaApp", "Stored fresh menu items in SHARED_PREFS");

        // Passes true here, while the offline path passes false.
        LeaApp.getInstance().setAndRefreshMenu(menuItemDataModels, true);
    }

    /**
     * Uses the menu JSON cached by a previous check, or on the first run the bundled asset, which
     * also seeds the menu cache and the notification template cache. When the cache exists,
     * notification templates are not set here.
     */
    void loadMenuItemsWhenOffline() throws JSONException, UnsupportedEncodingException {
        List<MenuItemDataModel> mMenuItems;
        SharedPreferences sharedPreferences = LeaApp.getInstance().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        String stringMenu = sharedPreferences.getString(DYNAMIC_MENU, null);
        Gson gson = new Gson();
        // isEmpty covers both a key that was never written (null) and an empty string.
        if (TextUtils.isEmpty(stringMenu)) {

            String json = readFileFromContents();

            JSONObject jsonObject = new JSONObject(json);
            mMenuItems = parseMenuItems(jsonObject.getJSONArray("menu"));
            // The asset menu is cached unfiltered; the rooted-device removal below is applied on
            // each load instead.
            sharedPreferences.edit().putString(DYNAMIC_MENU, gson.toJson(mMenuItems, listType)).apply();

            // store notification templates
            sharedPreferences.edit()
                    .putString(NOTIFICATION_TEMPLATES, jsonObject.getJSONObject("notifications").toString())
                    .apply();
            // parse the templates from the fallback file and set them
            LeaApp.getInstance()
                    .setNotificationTemplates(parseNotificationTemplates(jsonObject.getJSONObject("notifications")));
        } else {
            // Gson with listType rebuilds the list that loadNewMenuItems or the branch above
            // serialized.
            mMenuItems = gson.fromJson(stringMenu, listType);
        }


        removePaymentForRootedDevices(mMenuItems);
        LeaApp.getInstance().setAndRefreshMenu(mMenuItems, false);
    }

    /**
     * Prefers the template JSON stored by the last successful check or by the first offline load,
     * and otherwise reads the "notifications" object of the bundled asset.
     */
    public Map<String, NotificationTemplateModel> readLastStoredNotificationTemplates() throws JSONException {
        final SharedPreferences sharedPreferences = LeaApp.getInstance().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        JSONObject jsonNotifications;
        if (sharedPreferences.getString(NOTIFICATION_TEMPLATES, null) != null) {
            jsonNotifications = new JSONObject(
                    sharedPreferences.getString(NOTIFICATION_TEMPLATES, null));
        } else {
            // read from asset
            String json = readFileFromContents();
            JSONObject jsonObject = new JSONObject(json);
            jsonNotifications = jsonObject.getJSONObject("notifications");
        }
        return parseNotificationTemplates(jsonNotifications);
    }

    /**
     * Reads the bundled fallback asset as a string sized by available(); returns null if the asset
     * cannot be opened or read.
     */
    private String readFileFromContents() {
        String json = null;
        AssetManager assetManager = LeaApp.getInstance().getAssets();
        try {

            InputStream is = assetManager.open("fallback_menu.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Each of "status", "androidStoreUrl", "menu" and "notifications" is required; a missing one
     * throws JSONException and onSuccess abandons the rest of its work.
     */
    private UpdateEnforcementResponse getUpdateEnforcementResponse(Response result) throws JSONException, UnsupportedEncodingException {
        ResponseWithId updateEnforcementRespWithId = (ResponseWithId) result;
        Response wrappedUpdateEnforcementResponse = updateEnforcementRespWithId.getWrappedResponse();
        JSONObject updateEnforcementResponseObj = (JSONObject) wrappedUpdateEnforcementResponse.getResponseObject();

        UpdateEnforcementResponse updateEnforcementResponse = new UpdateEnforcementResponse();

        updateEnforcementResponse.setStatus(updateEnforcementResponseObj.getString("status"));
        updateEnforcementResponse.setAndroidStoreUrl(updateEnforcementResponseObj.getString("androidStoreUrl"));
        JSONArray jsonArray = updateEnforcementResponseObj.getJSONArray("menu");
        updateEnforcementResponse.setMenuItems(parseMenuItems(jsonArray));

        JSONObject notificationTemplatesObj = updateEnforcementResponseObj.getJSONObject("notifications");

        SharedPreferences sharedPreferences = LeaApp.getInstance().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Templates are cached while parsing, before the status is checked, so they are kept even
        // when the version is not OK.
        sharedPreferences.edit().putString(NOTIFICATION_TEMPLATES, notificationTemplatesObj.toString())
                .apply();

        updateEnforcementResponse.setNotificationTemplates(parseNotificationTemplates(notificationTemplatesObj));


        // The optional legal notes URL gets the web-app parameters appended and becomes the terms
        // URL that the activity's terms runnable checks for null.
        if (updateEnforcementResponseObj.has("legalNotesViewUrl")) {
            String url = updateEnforcementResponseObj.getString("legalNotesViewUrl");
            UrlHelper urlHelper = new UrlHelper();
            url = urlHelper.appendWebAppUrlParams(url);
            LeaApp.getInstance().getSharedPreferencesStorage().storeString("terms-of-use-url", url);
            LeaApp.getInstance().setTermsAndConditionsUrl(url);
        }
        return updateEnforcementResponse;
    }

    /**
     * Only object-valued keys become templates, and "menuItem" is required while "startingUrl" may
     * be absent (null). For example, {"a":{"menuItem":"news"},"b":5} yields a single entry "a"
     * with a null startingUrl. An object without "menuItem" is logged and skipped.
     */
    private Map<String, NotificationTemplateModel> parseNotificationTemplates(JSONObject notificationTemplatesObj) {
        Map<String, NotificationTemplateModel> notificationTemplates = new HashMap<>();
        Iterator<String> keys = notificationTemplatesObj.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                if (notificationTemplatesObj.get(key) instanceof JSONObject) {
                    JSONObject jsonObject = notificationTemplatesObj.getJSONObject(key);
                    String startingUrl = null;
                    if (jsonObject.has("startingUrl")) {
                        startingUrl = jsonObject.getString("startingUrl");
                    }
                    String menuItem = jsonObject.getString("menuItem");

                    NotificationTemplateModel notificationTemplateModel = new NotificationTemplateModel(startingUrl, menuItem);
                    notificationTemplates.put(key, notificationTemplateModel);
                }
            } catch (JSONException e) {
                Log.d(LOG_TAG, key + "is not a notification template");
            }
        }
        return notificationTemplates;
    }

    /**
     * Every item needs "name", "label", "loginRequired", "url" and "order", and the label object
     * needs a key for the current app language; one missing field throws and fails the whole list.
     * The result is sorted by MenuItemDataModel's natural ordering.
     */
    private List<MenuItemDataModel> parseMenuItems(JSONArray jsonArray) throws JSONException, UnsupportedEncodingException {
        String appLanguage = LeaApp.getInstance().getLanguage();
        List<MenuItemDataModel> menuItemDataModels = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {

            MenuItemDataModel menuItemDataModel = new MenuItemDataModel();
            JSONObject jsonMenuObject = jsonArray.getJSONObject(i);

            menuItemDataModel.setName(jsonMenuObject.getString("name"));

            final JSONObject labelJsonObject = jsonMenuObject.getJSONObject("label");
            // getBytes(String) is what makes this method declare UnsupportedEncodingException.
            String label = new String(labelJsonObject.getString(appLanguage).getBytes("UTF-8"));
            menuItemDataModel.setLabel(label);

            menuItemDataModel.setLoginRequired(jsonMenuObject.getBoolean("loginRequired"));
            menuItemDataModel.setUrl(jsonMenuObject.getString("url"));
            menuItemDataModel.setOrder(jsonMenuObject.getInt("order"));

            menuItemDataModels.add(menuItemDataModel);
        }
        Collections.sort(menuItemDataModels);
        return menuItemDataModels;
    }
}
