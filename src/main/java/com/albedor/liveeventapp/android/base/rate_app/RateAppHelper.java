/*
 * Decides when to ask the user to rate the app and handles the answers. Its state lives in the
 * default shared preferences: a counter of opened screens, a refusal flag and a "don't show until"
 * timestamp. Each call to openRateAppIfPreconditionsAreMet counts one screen, except the first
 * call, which only sets the timestamp three days ahead. The list dialog appears once the counter
 * reaches 20, the timestamp has passed and no refusal is stored. "Better" and "no" store the
 * refusal right away, "great" stores it from either button of a second dialog, and "later" resets
 * the counter and moves the timestamp three days ahead again.
 */
package com.albedor.liveeventapp.android.base.rate_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.helper.DialogHelper;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import java.util.Calendar;
import java.util.Date;

public class RateAppHelper {

  private static final String OPENED_SCREENS_COUNT = "opened_screens_count";
  private static final String USER_REFUSED_TO_RATE = "user refused to rate";
  private static final String DONT_SHOW_DIALOG_UNTIL = "dont show until";
  private static final int MINIMUM_VIEWED_SCREENS = 20;

  private Activity activity;
  private String url;
  /**
   * Drawer item name that lets the user return after feedback; if it is null, it is filled from
   * the current drawer selection when needed.
   */
  private String menuIndexName;

  public RateAppHelper(Activity activity) {
    this.activity = activity;
  }

  public RateAppHelper(Activity activity, String menuName) {
    this.activity = activity;
    this.menuIndexName = menuName;
  }

  public RateAppHelper(Activity activity, String url, String menuName) {
    this.activity = activity;
    this.url = url;
    this.menuIndexName = menuName;
  }

  public void openRateAppIfPreconditionsAreMet() {
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);

    if (!sharedPref.contains(DONT_SHOW_DIALOG_UNTIL)) {
      // this is the first execution, we need to initialize the 'dont ask again date'
      updateDontShowDialogUntil();
    } else {
      // increase counter
      int openedScreensCount = sharedPref.getInt(OPENED_SCREENS_COUNT, 0);
      openedScreensCount++;
      SharedPreferences.Editor editor = sharedPref.edit();
      editor.putInt(OPENED_SCREENS_COUNT, openedScreensCount);
      editor.apply();

      boolean userRefusedToRate = sharedPref.getBoolean(USER_REFUSED_TO_RATE, false);
      long dontShowDialogUntil = sharedPref.getLong(DONT_SHOW_DIALOG_UNTIL, 0);
      // The stored timestamp is reused as a flag: 1 once the current time is past it, 0 before.
      // For example, a timestamp set on Monday at 10:00 plus three days still gives 0 on Thursday
      // at 09:59.
      dontShowDialogUntil = dontShowDialogUntil < new Date().getTime() ? 1l : 0l;
      // The counter is checked after it is incremented and is never capped. The dialog can first
      // appear on the 20th counted screen, and if it is dismissed without a choice it appears
      // again on every later screen.
      boolean showDialogRate = openedScreensCount >= MINIMUM_VIEWED_SCREENS;

      // if conditions meet
      if (!userRefusedToRate && dontShowDialogUntil == 1 && showDialogRate) {
        // Prepare list dialog
        AlertDialog.Builder builder = DialogHelper.createBuilder(activity);
        builder.setTitle(activity.getString(R.string.rate_app_message));
        CharSequence[] items = new CharSequence[4];
        items[0] = activity.getString(R.string.rate_great);
        items[1] = activity.getString(R.string.rate_better);
        items[2] = activity.getString(R.string.no_rate);
        items[3] = activity.getString(R.string.rate_later);

        builder.setItems(items, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialog, int which) {
            // which is the index into items, so the case order must match the order of the array.
            switch (which) {
              case 0:
                onRateGreatClick();
                break;
              case 1:
                onRateCouldBeBetterClick();
                break;
              case 2:
                setNeverAskAgainFlag();
                break;
              case 3:
                onRateLaterClick();
                break;
              default:
                break;
            }
          }
        });
        builder.create().show();
      }
    }
  }

  /**
   * The second dialog's positive button stores the refusal and opens the store, and its negative
   * button only stores the refusal.
   */
  private void onRateGreatClick() {
    DialogHelper dialogHelper = new DialogHelper();
    dialogHelper.showTwoButtonDialog(activity, R.string.rate_in_store_message,
                                     R.string.rate_in_store_button, R.string.no_rate,
                                     new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialogInterface, int i) {
                                         setNeverAskAgainFlag();
                                         redirectToPlayStore();
                                       }
                                     }, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            setNeverAskAgainFlag();
          }
        });
  }

  private void onRateCouldBeBetterClick() {
    setNeverAskAgainFlag();
    // Reuses the current activity's own intent, with URL and drawer extras added, so that
    // ShowPreviousScreenExecutor can start this screen again from the intent LeaApp returns after
    // feedback.
    Intent lastActivityIntent = activity.getIntent();

    if (url != null) {
      lastActivityIntent.putExtra("URL_OF_LAST_SCREEN_KEY", url);
    }
    if (menuIndexName == null && activity instanceof NavigationDrawerActivity) {
      // a prompt at start names no page: the way back is the drawer item shown now
      menuIndexName = ((NavigationDrawerActivity) activity).getSelectedItemName();
    }
    if (menuIndexName != null) {
      lastActivityIntent.putExtra("DRAWER_ELEMENT_ID", menuIndexName);
    }

    LeaApp.getInstance().setLastActivityIntentBeforeFeedback(lastActivityIntent);
    // The feedback page is HomeActivity opened on the drawer element "feedback", with the flag
    // that asks for a back button.
    Intent intent = new Intent(activity, HomeActivity.class);
    intent.putExtra("DRAWER_ELEMENT_ID", "feedback");
    intent.putExtra("SHOULD_APPEND_SHOW_BACK_BUTTON_KEY", true);
    activity.startActivity(intent);
  }

  private void onRateLaterClick() {
    // reset the counter and postpone the dialog
    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(activity);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putInt(OPENED_SCREENS_COUNT, 0);
    editor.apply();
    updateDontShowDialogUntil();
  }

  private void setNeverAskAgainFlag() {
    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(activity);
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putBoolean(USER_REFUSED_TO_RATE, true);
    editor.apply();
  }

  private void redirectToPlayStore() {
    final String appPackageName = activity.getPackageName();
    try {
      // The market scheme opens the store app; when no activity handles it, the
      // ActivityNotFoundException falls back to the web store page in a browser.
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                                                      + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      activity.startActivity(new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://play.google.com/store/ereview?docId=" + appPackageName)));
    }
  }

  /**
   * Sets the timestamp to now plus three calendar days, in epoch milliseconds.
   */
  private void updateDontShowDialogUntil() {
    // update 'dont ask until date'
    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(activity);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(new Date());
    calendar.add(Calendar.DATE, 3);
    long dontShowUntil = calendar.getTime().getTime();
    SharedPreferences.Editor editor = sharedPref.edit();
    editor.putLong(DONT_SHOW_DIALOG_UNTIL, dontShowUntil);
    editor.apply();
  }
}
