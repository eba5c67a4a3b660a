/*
 * Stand-in for the Firebase Cloud Messaging client's message (a push service, not rebuilt; its SDK
 * is not served here): a notification part (title and body) and a data map.
 */
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Notification mNotification;
    private final Map<String, String> mData;

    /** A message as the push service hands it over; title and body both null means no notification part. */
    public RemoteMessage(String title, String body, Map<String, String> data) {
        mNotification = (title == null && body == null) ? null : new Notification(title, body);
        mData = data == null ? new HashMap<String, String>() : data;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
