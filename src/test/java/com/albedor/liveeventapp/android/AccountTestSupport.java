package com.albedor.liveeventapp.android;

import static com.albedor.liveeventapp.android.AppTestSupport.idleUntil;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.account.AccountManager;
import com.albedor.liveeventapp.android.feature.login.lea.LoginResponse;
import com.google.common.util.concurrent.FutureCallback;

import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Steps that the account tests share: a user registered through the app, typing, the dialog shown.
 */
public final class AccountTestSupport {

    /**
     * Static helpers only.
     */
    private AccountTestSupport() {
    }

    public static AccountManager accountManager() {
        return LeaApp.getInstance().getAccountManager();
    }

    /** Registers (and so logs in) a user through AccountManager, as the registration screens do. */
    public static void registerThroughApp(String email, String password) throws Exception {
        // Both callbacks are empty; the outcome is read from isUserLoggedIn instead.
        accountManager().performLeaRegistrationAndLogin(email, password, "Ann", "Lee", "f",
                new FutureCallback<LoginResponse>() {
                    @Override
                    public void onSuccess(LoginResponse result) {
                    }

                    @Override
                    public void onFailure(Throwable t) {
                    }
                });
        // Fails unless the login is visible within idleUntil's 10 seconds.
        assertTrue(idleUntil(() -> accountManager().isUserLoggedIn()));
    }

    /** Waits until the drawer of home shows the server's menu, then clicks the row with this label. */
    public static void clickDrawerItem(Activity home, String label) throws Exception {
        ListView drawer = home.findViewById(R.id.left_drawer);
        // The "Messages" row is taken as the sign that the server's menu has arrived; a label that
        // is not found gives row -1.
        assertTrue(idleUntil(() -> rowOf(drawer, "Messages") >= 0));
        int row = rowOf(drawer, label);
        drawer.performItemClick(null, row, row);
    }

    private static int rowOf(ListView drawer, String label) {
        for (int row = 0; row < drawer.getAdapter().getCount(); row++) {
            // Rows compare by their string form; a null item reads as "null".
            if (label.equals(String.valueOf(drawer.getAdapter().getItem(row)))) {
                return row;
            }
        }
        return -1;
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** Waits for an alert dialog and returns its message; the dialog is dismissed. */
    public static String dialogMessage() throws Exception {
        // Waits up to 10 seconds for the latest dialog to exist and be showing.
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A null message comes back as "null".
        String message = String.valueOf(shadowOf(dialog).getMessage());
        // A dismissed dialog no longer counts as showing, so the next call waits for a newer one.
        dialog.dismiss();
        return message;
    }
}
