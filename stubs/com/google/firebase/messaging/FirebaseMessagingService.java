/*
 * Replacement for Firebase messaging (com.google.firebase.messaging), which the package
 * registries here do not serve. Only the members the app calls are present.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that receives pushes; whoever plays the push host calls onMessageReceived().
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each push; does nothing unless overridden.
     */
    public void onMessageReceived(RemoteMessage message) {
    }
}
