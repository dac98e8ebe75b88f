/*
 * Handles the showPreviousScreen web-app command by starting the intent that LeaApp saved before
 * the feedback screen was opened. The command URI is only logged. When no intent was saved,
 * HomeActivity is started on the "artists" drawer element instead.
 */
package com.albedor.liveeventapp.android.base.rate_app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;
import com.albedor.liveeventapp.android.feature.web_app.commander.CommandExecutor;

public class ShowPreviousScreenExecutor implements CommandExecutor {

  public static final String NAME = "showPreviousScreen";
  private static final String LOG_TAG = ShowPreviousScreenExecutor.class.toString();
  private final Activity currentActivity;

  public ShowPreviousScreenExecutor(Activity currentActivity) {
    this.currentActivity = currentActivity;
  }

  @Override
  public void executeCommand(Uri commandUri) {
    Log.d(LOG_TAG, String.format("Executing command [%s]", commandUri));
    Intent lastActivityIntent = LeaApp.getInstance().getLastActivityIntentBeforeFeedback();
    // The fallback runs when LeaApp returns no saved intent, for example when RateAppHelper's
    // "could be better" path has not run.
    if (lastActivityIntent == null) {
      lastActivityIntent = new Intent(currentActivity, HomeActivity.class);
      lastActivityIntent.putExtra("DRAWER_ELEMENT_ID", "artists");
    }

    currentActivity.startActivity(lastActivityIntent);
  }
}
