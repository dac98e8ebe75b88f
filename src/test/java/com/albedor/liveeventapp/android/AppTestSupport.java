package com.albedor.liveeventapp.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.albedor.liveeventapp.android.feature.update_enforcement.UpdateEnforcementActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Starts the app as Android does and lets its background work (HTTP on girders' dispatcher) finish.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    /**
     * Runs the main looper until the condition holds, for 10 seconds at most.
     */
    public static boolean idleUntil(Callable<Boolean> condition) throws Exception {
        // 200 rounds of 50 ms sleep give about 10 seconds; on timeout this returns false rather
        // than failing, so callers must assert.
        for (int i = 0; i < 200; i++) {
            // Runs the main-looper tasks that are due now; the sleep then lets background threads
            // post their results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Starts the manifest's launcher activity, waits until it has started its next activity and
     * starts that one too; each of them after the version check of the one before has answered.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        final Activity splash = startAndAwaitVersionCheck(launcher).get();
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda store the intent. The wait's result is not
        // checked, so next[0] stays null if no activity starts within 10 seconds.
        idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return startAndAwaitVersionCheck(next[0]);
    }

    /**
     * Starts the activity and, where it checks the app version on resume and the device is online,
     * waits until that check has answered (the answer sets the app's menu anew), so that what
     * follows finds the same state on every run.
     */
    private static ActivityController<? extends Activity> startAndAwaitVersionCheck(Intent intent) throws Exception {
        // The menu list is captured before start; the check counts as answered once getMenuItems
        // returns a different object, compared by identity, not by contents.
        final List<MenuItemDataModel> menu = LeaApp.getInstance().getMenuItems();
        ActivityController<? extends Activity> controller = start(intent);
        Activity activity = controller.get();
        if (activity instanceof UpdateEnforcementActivity
                && ((UpdateEnforcementActivity) activity).shouldRunUpdateEnforcement()
                && LoginUtils.hasInternetConnection(activity, false)) {
            idleUntil(() -> LeaApp.getInstance().getMenuItems() != menu);
        }
        return controller;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> ActivityController<T> start(Intent intent) throws Exception {
        // The unchecked cast means T is whatever the caller assigns the result to.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /**
     * What the activity's web view does when its page navigates to url (a link or a command of
     * the web app): true when the app takes the navigation over.
     */
    public static boolean navigate(Activity activity, String url) {
        WebView webView = activity.findViewById(R.id.web_view);
        // Calls the web view client's hook directly; no page is loaded.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }
}
