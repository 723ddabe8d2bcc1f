// Stand-in for a Firebase Cloud Messaging message (the real SDK needs Google's servers and apps,
// which can't be had here): its data payload.
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
