/*
 * Adds the email notification flag to the base response; getUserSettingsResponse fills it from the
 * server JSON or the checkbox's current state.
 */
package com.albedor.liveeventapp.android.feature.settings;

import com.albedor.liveeventapp.android.base.backend_service.BaseResponse;

public class UserSettingsResponse extends BaseResponse {

    private boolean mailNotificationSettings;

    public boolean getMailNotificationSettings() {
        return mailNotificationSettings;
    }

    public void setMailNotificationSettings(boolean mailNotificationSettings) {
        this.mailNotificationSettings = mailNotificationSettings;
    }

}
