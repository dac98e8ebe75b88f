/*
 * Tests the rate-app prompt, which the app drives from counters in the default SharedPreferences.
 * Each test seeds opened_screens_count and launches HomeActivity, then reads the prompt as
 * Robolectric's latest AlertDialog. Item 0 leads to a second dialog whose positive button opens
 * the store page. Item 1 opens the feedback page inside HomeActivity, and a showPreviousScreen
 * command URL then brings back the screen that was shown before feedback.
 */
package com.albedor.liveeventapp.android.base.rate_app;

import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.navigate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class RateAppTest extends BackendTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app's default preferences, the same store whose keys make the prompt appear, so values
     * written here steer it.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Runs before each test and sets dont show until to one second before now, so that time bound
     * has already passed when the app starts.
     */
    @Before
    public void lastScreenThreeDaysAgo() throws Exception {
        // the first screen was three days ago
        prefs.edit().putLong("dont show until", System.currentTimeMillis() - 1000).commit();
    }

    @Test
    public void promptOnTwentiethScreenLeadsToStore() throws Exception {
        // With 19 screens counted, the screen opened by launch is the twentieth, and the prompt is
        // expected right at start.
        prefs.edit().putInt("opened_screens_count", 19).commit();
        launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_app_message), shadowOf(prompt).getTitle().toString());
        shadowOf(prompt).clickOnItem(0);
        // Item 0 opens a further dialog, now the latest one, and its positive button is clicked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click so the store activity is actually started
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
        // The user refused to rate flag is expected to be true once the store path is taken.
        assertTrue(prefs.getBoolean("user refused to rate", false));
    }

    @Test
    public void couldBeBetterFromThePromptAtStartReturnsToTheShownItem() throws Exception {
        prefs.edit().putInt("opened_screens_count", 19).commit();
        ActivityController<? extends Activity> controller = launch();
        HomeActivity home = (HomeActivity) controller.get();
        // Item 1 starts an intent that is delivered back into the same HomeActivity below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        controller.pause().newIntent(shadowOf(home).getNextStartedActivity()).resume();
        home.getFragmentManager().executePendingTransactions();
        assertEquals("feedback", home.getSelectedItemName());

        // The test expects navigate to report true for this command URL, which then starts an
        // intent for the previous screen.
        assertTrue(navigate(home, "http://127.0.0.1:8089/command?commandName=showPreviousScreen"));
        controller.pause().newIntent(shadowOf(home).getNextStartedActivity()).resume();
        home.getFragmentManager().executePendingTransactions();
        // The previous screen is artists, the item that was shown when the prompt came up at
        // start.
        assertEquals("artists", home.getSelectedItemName());
    }

    @Test
    public void couldBeBetterOpensFeedbackWhosePageReturnsToPreviousScreen() throws Exception {
        // One screen short of twenty, so launching alone does not yet reach the twentieth screen.
        prefs.edit().putInt("opened_screens_count", 18).commit();
        ActivityController<? extends Activity> controller = launch();
        HomeActivity home = (HomeActivity) controller.get();
        WebView webView = home.findViewById(R.id.web_view);
        // Calls the web view client's onPageFinished directly, as if the artists page for 7 had
        // loaded; the prompt is read after this call.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://127.0.0.1:8089/web/artists/7");

        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent feedback = shadowOf(home).getNextStartedActivity();
        controller.pause().newIntent(feedback).resume();
        home.getFragmentManager().executePendingTransactions();
        assertEquals("feedback", home.getSelectedItemName());
        String userId = LeaApp.getInstance().getAccountManager().getUserId();
        // The feedback URL adds platform=android and showbackbutton=true after the usual user
        // query.
        assertEquals("http://127.0.0.1:8089/web/feedback?tenantId=dev&userId=" + userId + "&lang=en&platform=android&showbackbutton=true",
                shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl());

        assertTrue(navigate(home, "http://127.0.0.1:8089/command?commandName=showPreviousScreen"));
        controller.pause().newIntent(shadowOf(home).getNextStartedActivity()).resume();
        home.getFragmentManager().executePendingTransactions();
        assertEquals("artists", home.getSelectedItemName());
        // Going back restores the exact earlier URL, not just the artists item.
        assertEquals("http://127.0.0.1:8089/web/artists/7", shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
