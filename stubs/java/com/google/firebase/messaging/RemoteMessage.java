/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): a data
 * message carrying the data map it is built with, from no sender and with no notification part.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final Map<String, String> mData;

    public RemoteMessage(Map<String, String> data) {
        mData = data;
    }

    public String getFrom() {
        return null;
    }

    public Notification getNotification() {
        return null;
    }

    public Map<String, String> getData() {
        return mData;
    }

    /** A message's notification part; the stand-in's messages have none. */
    public static class Notification {

        public String getBody() {
            return null;
        }
    }
}
