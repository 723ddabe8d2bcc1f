// Stand-in for Firebase Cloud Messaging's service (the real SDK needs Google's servers and apps,
// which can't be had here). Whoever plays the push service starts the app's subclass and calls
// onMessageReceived or onNewToken on it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
