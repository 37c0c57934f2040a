/*
 * Stand-in for Firebase Messaging's RemoteMessage (no support-library-era Firebase is served): the data
 * payload of one push message.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = Collections.unmodifiableMap(data);
    }

    public Map<String, String> getData() {
        return data;
    }
}
