// Stand-in for Firebase Cloud Messaging's message: sender, type and data pairs read from the push extras.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras == null ? new Bundle() : new Bundle(extras);
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public String getMessageType() {
        return extras.getString("message_type");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value instanceof String && !"from".equals(key) && !"message_type".equals(key)) {
                data.put(key, (String) value);
            }
        }
        return data;
    }
}
