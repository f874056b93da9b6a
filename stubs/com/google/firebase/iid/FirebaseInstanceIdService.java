/*
 * Replacement for Firebase instance id (com.google.firebase.iid), which the package registries
 * here do not serve. Only the members the app calls are present.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service told when the push token changes; whoever plays the push host calls onTokenRefresh().
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the push token has changed; does nothing unless overridden.
     */
    public void onTokenRefresh() {
    }
}
