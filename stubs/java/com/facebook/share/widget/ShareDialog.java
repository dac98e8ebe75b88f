// Stand-in for the Facebook Android SDK 4.x: the share dialog. It shows nothing and posts nothing;
// it records what was shown, per application, so that a test can read it (getShownContent).
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;

import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ShareDialog {

    private static final Map<Context, List<ShareContent>> SHOWN = new WeakHashMap<>();

    private ShareDialog() {
    }

    public static void show(Activity activity, ShareContent shareContent) {
        synchronized (SHOWN) {
            List<ShareContent> shown = SHOWN.get(activity.getApplicationContext());
            if (shown == null) {
                shown = new ArrayList<>();
                SHOWN.put(activity.getApplicationContext(), shown);
            }
            shown.add(shareContent);
        }
    }

    /** Stand-in only: what the app of this context has shown in the dialog, oldest first. */
    public static List<ShareContent> getShownContent(Context context) {
        synchronized (SHOWN) {
            List<ShareContent> shown = SHOWN.get(context.getApplicationContext());
            return shown == null ? new ArrayList<ShareContent>() : new ArrayList<>(shown);
        }
    }
}
