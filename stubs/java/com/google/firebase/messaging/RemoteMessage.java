// Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging needs
// Google's servers): a message built from the extras of a push, as FCM delivers them. The data
// are the string extras apart from FCM's own keys ("google.*", "gcm.*", "from", "message_type",
// "collapse_key"); the notification part comes from "gcm.notification.title" and
// "gcm.notification.body" (or their "gcm.n." forms) when one of them is present.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                data.put(key, (String) value);
            }
        }
        return Collections.unmodifiableMap(data);
    }

    public Notification getNotification() {
        String title = notificationValue("title");
        String body = notificationValue("body");
        return title != null || body != null ? new Notification(title, body) : null;
    }

    private String notificationValue(String name) {
        String value = bundle.getString("gcm.notification." + name);
        return value != null ? value : bundle.getString("gcm.n." + name);
    }

    @Override
    public String toString() {
        return "RemoteMessage{data=" + getData() + "}";
    }

    public static final class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
