/*
 * Turns each incoming push message into a system notification that opens HomeActivity. The app
 * name is the title and the message's notification body, if any, is the text. The data payload is
 * reduced by getResultFromFirebaseData to a JSON string with at most one key, and that string goes
 * to HomeActivity as an intent extra. On Android O and above a notification channel is created
 * before posting, and the builder is tied to that channel's id; older versions use the builder
 * without a channel.
 */
package com.albedor.liveeventapp.android.base.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.feature.home.HomeActivity;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaFirebaseMessagingService extends FirebaseMessagingService {

  /**
   * Extra key under which HomeActivity receives the JSON string built from the data payload.
   */
  private static final String INTENT_EXTRA = "com.parse.Data";
  /**
   * Shared by createNotificationChannel and createNotification; both must use the same id for
   * notifications to go to the created channel.
   */
  private static final String NOTIFICATION_CHANNEL_ID = "69691";
  private static final String LOG_TAG = LeaFirebaseMessagingService.class.getSimpleName();

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    final String title = getString(R.string.app_name);
    // A data-only message has no notification part; its notification shows the title alone.
    final String message = remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null;
    Log.d(LOG_TAG, "Message received: " + message);
    Intent intent = new Intent(this, HomeActivity.class);
    // With CLEAR_TOP, if HomeActivity is already in the task, the activities above it are closed
    // and that instance receives the intent.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra(INTENT_EXTRA, getResultFromFirebaseData(remoteMessage.getData()));
    // Request code 0 and notification id 0 are shared by all messages, so a new push replaces the
    // shown notification and, with FLAG_UPDATE_CURRENT, the data that tapping it opens.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

    NotificationManager notificationManager =
        (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
    // This runs on every message; re-creating a channel with an existing id does not reset the
    // user's settings for that channel.
    if (isOreoOrAbove() && notificationManager != null) {
      notificationManager.createNotificationChannel(createNotificationChannel());
    }
    if (notificationManager != null) {
      notificationManager.notify(0, createNotification(title, message, pendingIntent));
    }
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private NotificationChannel createNotificationChannel() {
    NotificationChannel notificationChannel =
        new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.app_name),
            NotificationManager.IMPORTANCE_DEFAULT);
    notificationChannel.setDescription("Channel description");
    notificationChannel.enableLights(true);
    notificationChannel.setLightColor(Color.RED);
    // Alternating off/on durations in milliseconds: wait 0, vibrate 1000, pause 500, vibrate 1000.
    notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
    notificationChannel.enableVibration(true);
    return notificationChannel;
  }

  private Notification createNotification(String title, String message, PendingIntent intent) {
    NotificationCompat.Builder notification;
    if (isOreoOrAbove()) {
      notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
      notification.setPriority(Notification.PRIORITY_DEFAULT);
    } else {
      notification = new NotificationCompat.Builder(this);
    }
    notification.setSmallIcon(R.drawable.ic_notification).setContentTitle(title)
        .setContentText(message).setAutoCancel(true).setContentIntent(intent);
    return notification.build();
  }

  private boolean isOreoOrAbove() {
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
  }

  /**
   * Copies only the first key found, checked in the order r, e, v, a. For example, data {e: "12",
   * a: "7"} gives {"e":"12"}, and data with none of these keys gives "{}". A JSONException is only
   * logged, and whatever was built so far is still returned.
   */
  private String getResultFromFirebaseData(Map<String, String> data) {
    JSONObject jsonResult = new JSONObject();
    try {
      if (data.containsKey("r")) {
        Log.d(LOG_TAG, "related slide: " + data.get("r"));
        jsonResult.put("r", data.get("r"));
      } else if (data.containsKey("e")) {
        Log.d(LOG_TAG, "event series: " + data.get("e"));
        jsonResult.put("e", data.get("e"));
      } else if (data.containsKey("v")) {
        Log.d(LOG_TAG, "venue: " + data.get("v"));
        jsonResult.put("v", data.get("v"));
      } else if (data.containsKey("a")) {
        Log.d(LOG_TAG, "artist: " + data.get("a"));
        jsonResult.put("a", data.get("a"));
      }
    } catch (JSONException e) {
      Log.d(LOG_TAG, "Failed to create result object", e);
    }
    return jsonResult.toString();
  }
}
