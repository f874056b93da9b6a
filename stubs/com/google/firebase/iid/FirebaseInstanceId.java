/*
 * Replacement for Firebase instance id (com.google.firebase.iid), which the package registries
 * here do not serve. Only the members the app calls are present.
 */
package com.google.firebase.iid;

import java.util.UUID;

/**
 * Gives this install's push token: a random value made on first use and kept for the process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    /**
     * A new token is made for each process, whereas Firebase keeps an install's token across
     * restarts until it is refreshed.
     */
    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        return token;
    }
}
