package com.albedor.android.girders.offline;

import android.text.TextUtils;
import android.util.Log;

import com.albedor.android.girders.core.serialization.json.JsonUtils;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Represents offline resources update policy which specifies how frequently resources need to be checked for updates.
 */
public class UpdatePolicy {
    /**
     * Value stored for checkFrequency when the JSON says "manual".
     */
    public static final int CHECK_FREQUENCY_MANUAL = 0;
    private static final String LOG_TAG = "UpdatePolicy";

    private final long checkFrequency;
    private final AutoUpdate autoUpdate;

    public enum AutoUpdate {
        off,
        per_resource,
        full
    }

    public UpdatePolicy(long checkFrequency, AutoUpdate autoUpdate) {
        this.checkFrequency = checkFrequency;
        this.autoUpdate = autoUpdate;
    }

    public static UpdatePolicy fromJson(JSONObject json) {
        JSONObject updatePolicyJson = json.optJSONObject("updatePolicy");
        // Stays -1 when "updatePolicy" is absent or checkFrequency is not a number.
        long checkFrequency = -1;
        AutoUpdate autoUpdate = null;
        if (updatePolicyJson != null) {
            try{
                final String checkFrequencyString = JsonUtils.getOptionalString(updatePolicyJson, "checkFrequency");
                if ( "manual".equals(checkFrequencyString) ) {
                    checkFrequency = CHECK_FREQUENCY_MANUAL;
                } else {
                    // A missing or non-numeric string ends up in the NumberFormatException branch
                    // and keeps -1.
                    checkFrequency = Long.parseLong(checkFrequencyString);
                }
            } catch (NumberFormatException nfe) {
                Log.w(LOG_TAG, "Invalid 'checkFrequency' set in  '" + updatePolicyJson.toString() + "'");
            }

            String autoUpdateString = JsonUtils.getOptionalString(updatePolicyJson, "autoUpdate");
            if (!TextUtils.isEmpty(autoUpdateString)) {
                try {
                    // Accepts case and dash variants, so "Per-Resource" maps to per_resource.
                    // Unknown names leave autoUpdate null.
                    autoUpdate = AutoUpdate.valueOf(autoUpdateString.toLowerCase(Locale.US).replace('-', '_'));
                } catch (Exception e) {
                    Log.w(LOG_TAG, "Invalid 'autoUpdate' set in  '" + updatePolicyJson.toString() + "'");
                }
            }
        }
        return new UpdatePolicy(checkFrequency, autoUpdate);
    }

    /**
     * @return The check frequency property. "-1" equals no valid property, "0" equals manual control of update, other values are the configured frequency.
     */
    public long getCheckFrequency() {
        return checkFrequency;
    }

    /**
     * @return The auto update property or null if there isn't such.
     */
    public AutoUpdate getAutoUpdate() {
        return autoUpdate;
    }
}
