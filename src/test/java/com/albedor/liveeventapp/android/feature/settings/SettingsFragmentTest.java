/*
 * Robolectric tests of the settings screen, opened from the navigation drawer, run against the
 * stub backend's account endpoints. Most tests first register a user through the app so the screen
 * shows the logged-in layout. They then read the backend's account records to confirm what the
 * screen sent. The cases are notification switches and profile saving, leaving the screen while
 * server answers are pending, Facebook linking, password change and logout, and an account signed
 * in through the ticSsoLogin command, which gets no password change. The @After hook clears the
 * Facebook SDK's process-wide current access token so a linked login does not carry into the next
 * test.
 */
package com.albedor.liveeventapp.android.feature.settings;

import static com.albedor.liveeventapp.android.AccountTestSupport.accountManager;
import static com.albedor.liveeventapp.android.AccountTestSupport.clickDrawerItem;
import static com.albedor.liveeventapp.android.AccountTestSupport.dialogMessage;
import static com.albedor.liveeventapp.android.AccountTestSupport.registerThroughApp;
import static com.albedor.liveeventapp.android.AccountTestSupport.type;
import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static com.albedor.liveeventapp.android.AppTestSupport.launch;
import static com.albedor.liveeventapp.android.AppTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.navigation.FragmentHandlingActivity;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.TermsOfUseActivity;
import com.albedor.liveeventapp.android.feature.login.lea.LeaChangePasswordActivity;
import com.albedor.liveeventapp.android.feature.login.tic.TicLoginCommandExecutor;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import stubs.backend.AccountEndpoints;
import com.albedor.liveeventapp.android.BackendTest;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest extends BackendTest {
    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    /** Starts the app and opens the settings item from the drawer. */
    private static Activity openSettings() throws Exception {
        Activity home = launch().get();
        clickDrawerItem(home, "Settings");
        // The update button only exists once the settings fragment's view is in place.
        assertTrue(idleUntil(() -> home.findViewById(R.id.update_account) != null));
        return home;
    }

    @Test
    public void profileSwitchesStoredMailSettingAndTerms() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        String userId = accountManager().getUserId();
        Activity home = launch().get();
        // terms known and accepted, as after the terms screen
        LeaApp.getInstance().getSharedPreferencesStorage().storeBoolean("terms-of-use-accepted", true);
        LeaApp.getInstance().setTermsAndConditionsUrl("http://127.0.0.1:8089/web/terms");
        clickDrawerItem(home, "Settings");
        assertTrue(idleUntil(() -> home.findViewById(R.id.update_account) != null));

        assertEquals("E-mail: ann@example.com", ((TextView) home.findViewById(R.id.emailTextView)).getText().toString());
        CheckBox mail = home.findViewById(R.id.emailNotificationsCheckbox);
        // the server's settings have come back (the settings screen hides its progress bar then)
        View progress = ((FragmentHandlingActivity) home).getCurrentFragment().getView().findViewById(R.id.progressBar);
        assertTrue(idleUntil(() -> progress.getVisibility() != View.VISIBLE));
        // shown, not sent back: the user has changed nothing yet
        assertTrue(mail.isChecked());
        // null means the backend has received no mail setting for this user yet.
        assertNull(backend.accounts.mailNotifications(userId));
        mail.performClick();
        // Unchecking sends false to the server; the request is asynchronous, so the backend is
        // polled.
        assertTrue(idleUntil(() -> Boolean.FALSE.equals(backend.accounts.mailNotifications(userId))));
        home.findViewById(R.id.phoneNotificationsCheckbox).performClick();
        assertTrue(idleUntil(() -> Boolean.FALSE.equals(backend.accounts.pushNotifications(userId))));

        type(home, R.id.firstNameEditText, "Anna");
        type(home, R.id.lastNameEditText, "Berg");
        ((Spinner) home.findViewById(R.id.genderSpinner)).setSelection(2);
        home.findViewById(R.id.update_account).performClick();
        assertTrue(idleUntil(() -> "Profile saved.".equals(ShadowToast.getTextOfLatestToast())));
        AccountEndpoints.User user = backend.accounts.user("ann@example.com");
        assertEquals("Anna Berg f", user.firstName + " " + user.lastName + " " + user.gender);
        // The account manager's cached user info is updated too, not only the backend.
        assertEquals("Anna", accountManager().getInfoForLoggedUser().getFirstName());

        home.findViewById(R.id.view_terms_button).performClick();
        assertEquals(TermsOfUseActivity.class.getName(),
                shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // e-mails switched on again elsewhere (another device of this user): the screen reads it back
        try (InputStream in = new URL("http://127.0.0.1:8089/api/mailNotificationSettings?userId=" + userId
                + "&enabled=true").openStream()) {
            in.readAllBytes();
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(home);
        // With default true, this passes only if false is actually stored locally from the earlier
        // click.
        assertFalse(preferences.getBoolean(AbstractNotificationSettingsFragment.SETTINGS_EMAIL_NOTIFICATION, true));
        clickDrawerItem(home, "Settings");
        // With default false, this passes only once the reopened screen has fetched true from the
        // server, stored it and ticked the box.
        assertTrue(idleUntil(() -> preferences.getBoolean(AbstractNotificationSettingsFragment.SETTINGS_EMAIL_NOTIFICATION, false)
                && ((CheckBox) home.findViewById(R.id.emailNotificationsCheckbox)).isChecked()));
    }

    @Test
    public void leavingSettingsBeforeTheServerAnswers() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        Activity home = launch().get();
        clickDrawerItem(home, "Settings");
        // Runs the drawer's fragment transaction now so the update button exists to be clicked.
        home.getFragmentManager().executePendingTransactions();
        home.findViewById(R.id.update_account).performClick();
        // Line-up at once: the settings' and the profile update's answers reach the replaced fragment
        ((NavigationDrawerActivity) home).selectItemFromDrawer("artists");
        home.getFragmentManager().executePendingTransactions();
        // The log line shows the settings answer was still handled after its fragment had been
        // replaced.
        assertTrue(idleUntil(() -> ShadowLog.getLogs().stream()
                .anyMatch(log -> log.msg.startsWith("The getUserSettings response is"))));
        assertTrue(idleUntil(() -> "Profile saved.".equals(ShadowToast.getTextOfLatestToast())));
        // The late answers did not move the drawer away from the item chosen last.
        assertEquals("artists", ((NavigationDrawerActivity) home).getSelectedItemName());
    }

    @Test
    public void leavingSettingsWhileLinkingFacebook() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        Activity home = openSettings();
        View progress = ((FragmentHandlingActivity) home).getCurrentFragment().getView().findViewById(R.id.progressBar);
        // Waiting for the first load to end means a visible progress bar afterwards can only come
        // from the link request.
        assertTrue(idleUntil(() -> progress.getVisibility() != View.VISIBLE));
        // The next Facebook login returns this token, carrying user id fb-9.
        LoginManager.getInstance().setNextLoginResult(
                new LoginResult(new AccessToken("fb-token", new JSONObject().put("id", "fb-9"))));
        home.findViewById(R.id.facebook_login_button).performClick();
        // back from Facebook, the link is asked for; Line-up before its answer
        for (int i = 0; i < 20 && progress.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, progress.getVisibility());
        ((NavigationDrawerActivity) home).selectItemFromDrawer("artists");
        home.getFragmentManager().executePendingTransactions();
        // The link still completes and reaches the logged-in user's info after the settings
        // fragment has gone.
        assertTrue(idleUntil(() -> "fb-9".equals(accountManager().getInfoForLoggedUser().getSocialMediaUserId())));
    }

    @Test
    public void linkFacebookChangePasswordAndLogOut() throws Exception {
        registerThroughApp("ann@example.com", "secret");
        // A stored push token that the device registration after logout is expected to carry.
        LeaApp.getInstance().getSharedPreferencesStorage().storeString("firebase-refreshed-token", "push-2");
        Activity home = openSettings();

        LoginManager.getInstance().setNextLoginResult(
                new LoginResult(new AccessToken("fb-token", new JSONObject().put("id", "fb-9"))));
        Button facebook = home.findViewById(R.id.facebook_login_button);
        facebook.performClick();
        // The button disables once the link is stored.
        assertTrue(idleUntil(() -> !facebook.isEnabled()));
        assertEquals("Linked to Facebook", facebook.getText().toString());
        assertEquals("fb-9", backend.accounts.user("ann@example.com").socialMediaUserId);

        home.findViewById(R.id.changePassword).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(LeaChangePasswordActivity.class.getName(), next.getComponent().getClassName());
        Activity change = start(next).get();
        type(change, R.id.oldPasswordEditText, "wrong");
        type(change, R.id.newPasswordEditText, "better");
        change.findViewById(R.id.changePassword).performClick();
        // A wrong current password only shows a dialog; the same screen is then retried with the
        // right one.
        assertEquals("The current password is wrong.", dialogMessage());
        type(change, R.id.oldPasswordEditText, "secret");
        change.findViewById(R.id.changePassword).performClick();
        assertTrue(idleUntil(() -> "Password changed.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("better", backend.accounts.user("ann@example.com").password);

        home.findViewById(R.id.logout).performClick();
        assertFalse(accountManager().isUserLoggedIn());
        assertEquals(View.VISIBLE, home.findViewById(R.id.login).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.loggedInLayout).getVisibility());
        // After logout the user id is a device id with the "did-" prefix.
        String deviceId = accountManager().getUserId();
        assertTrue(deviceId.startsWith("did-"));
        // The backend receives the stored push token under that device id, asynchronously.
        assertTrue(idleUntil(() -> "push-2".equals(backend.accounts.firebaseToken(deviceId))));
    }

    @Test
    public void ticAccountGetsNoPasswordChange() throws Exception {
        backend.accounts.addTicAccount("tic@example.com", "pw");
        String ticId = backend.accounts.user("tic@example.com").endUserId;
        // Signs in by running the SSO command directly, with the id the backend assigned to the
        // account.
        new TicLoginCommandExecutor().executeCommand(Uri.parse(
                "http://127.0.0.1:8089/command?commandName=ticSsoLogin&email=tic@example.com&userId=" + ticId));
        Activity home = openSettings();

        assertEquals(View.VISIBLE, home.findViewById(R.id.loggedInLayout).getVisibility());
        // The account is logged in, yet the password change is hidden and the title differs.
        assertEquals(View.GONE, home.findViewById(R.id.changePassword).getVisibility());
        assertEquals("Melrenia account", ((TextView) home.findViewById(R.id.accountTitleTextView)).getText().toString());
    }
}
