/*
 * Stand-in for Firebase's com.google.firebase.messaging.RemoteMessage (only the members the app
 * calls): one push message, read from the extras of the Intent that delivers it. "from" is the
 * sender; every other String extra, except Firebase's own "google."/"gcm." keys, "collapse_key"
 * and "message_type", is the data that the sender put in the message.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String mFrom;
    private final Map<String, String> mData = new HashMap<>();

    @SuppressWarnings("deprecation") // Bundle.get: the values' types are not known beforehand
    public RemoteMessage(Bundle bundle) {
        mFrom = bundle.getString("from");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                    && !key.equals("from") && !key.equals("collapse_key")
                    && !key.equals("message_type")) {
                mData.put(key, (String) value);
            }
        }
    }

    public String getFrom() {
        return mFrom;
    }

    public Map<String, String> getData() {
        return mData;
    }
}
