// Stand-in for Firebase Cloud Messaging (com.google.firebase:firebase-messaging): a received push
// message, built by a test or run with RemoteMessage.Builder: its data map and, when the message
// has a notification part, the notification body (getNotification() is null without one).
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data;
    private final Notification notification;

    private RemoteMessage(Map<String, String> data, Notification notification) {
        this.data = data;
        this.notification = notification;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String body;

        private Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }

    public static class Builder {
        private final Map<String, String> data = new HashMap<>();
        private String notificationBody;

        /**
         * The recipient is ignored here; the real Builder keeps it for getTo().
         */
        public Builder(String to) {
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        /** Stand-in only: gives the message a notification part with this body. */
        public Builder setNotificationBody(String body) {
            notificationBody = body;
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(new HashMap<>(data),
                    notificationBody == null ? null : new Notification(notificationBody));
        }
    }
}
