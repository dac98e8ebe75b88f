/*
 * Carries the parsed result of one version check: the store URL, the sorted menu items and the
 * notification templates keyed by their JSON names. The status is set and read through the
 * inherited setStatus and getStatus. UpdateEnforcementManager fills it while parsing and reads it
 * back in its success callback.
 */
package com.albedor.liveeventapp.android.feature.update_enforcement;

import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.NotificationTemplateModel;

import java.util.List;
import java.util.Map;

public class UpdateEnforcementResponse extends BaseResponse {
    /**
     * Sent to the activity as a broadcast extra only when the status is not "OK".
     */
    private String androidStoreUrl;
    /**
     * A modifiable list; on rooted devices the manager removes the "cashless" item from this same
     * list in place.
     */
    private List<MenuItemDataModel> menuItems;
    /**
     * Keys are the names in the response's "notifications" object whose values were objects with a
     * "menuItem".
     */
    private Map<String, NotificationTemplateModel> notificationTemplates;

    public Map<String, NotificationTemplateModel> getNotificationTemplates() {
        return notificationTemplates;
    }

    public void setNotificationTemplates(Map<String, NotificationTemplateModel> notificationTemplates) {
        this.notificationTemplates = notificationTemplates;
    }

    public List<MenuItemDataModel> getMenuItems() {
        return menuItems;
    }

    public void setMenuItems(List<MenuItemDataModel> menuItems) {
        this.menuItems = menuItems;
    }

    public String getAndroidStoreUrl() {
        return androidStoreUrl;
    }

    public void setAndroidStoreUrl(String androidStoreUrl) {
        this.androidStoreUrl = androidStoreUrl;
    }
}
