package com.albedor.liveeventapp.android.feature.web_app;

import android.app.Activity;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

/**
 * A class used for determining whether the current user has permission to write a report to message
 * board. If the current user does not have permission, then this class will initiate the login process.
 */
public class MessageBoardPermissionChecker {

    private static final String MESSAGE_BOARD_REPORT = "spotting/addreport";

    /**
     * Shared preferences key read and cleared by WebViewFragment on resume.
     */
    public static final String SHARED_PREFS_REPORT_URL = "report-url";

    public static final String SHARED_PREFS_RELOAD_URL = "reload-url";

    private String baseUrl;

    private Activity activity;

    /**
     * Creates a new instance of {@link MessageBoardPermissionChecker}
     *
     * @param activity the activity that will be used for performing login if necessary
     * @param baseUrl the base url of current web view. If an URL to be checked does not start with
     *                it, then no login will be required.
     */
    public MessageBoardPermissionChecker(Activity activity, String baseUrl) {
        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    /**
     * Determines whether the current user is logged in and it could report to message board. If the
     * current user does not have access, then the URL is stored and the login is initiated.
     *
     * @param urlToBeChecked the URL that will be checked
     * @return true if the login was initiated, otherwise false
     */
    public boolean shouldRedirectToLoginWhenReportingMessage(String urlToBeChecked) {

        // All three conditions must hold: the URL lies under the web view's base URL, it targets
        // the report path, and nobody is logged in. Any URL outside the base URL never triggers
        // login.
        boolean userShouldBeLoggedIn = urlToBeChecked.startsWith(baseUrl)
                && urlToBeChecked.contains(MESSAGE_BOARD_REPORT)
                && !LeaApp.getInstance().getAccountManager().isUserLoggedIn();

        if (userShouldBeLoggedIn) {
            // The URL is saved before login starts so that WebViewFragment.onResumeExceptionSafe
            // can reload it once the user returns; it is cleared there after one use.
            LeaApp.getInstance().getSharedPreferencesStorage().storeString(SHARED_PREFS_REPORT_URL, urlToBeChecked);
            LoginUtils.performRequiredLogin(activity, 0, 0);
        }

        // True means login was started and the caller should not load the URL itself.
        return userShouldBeLoggedIn;
    }
}
