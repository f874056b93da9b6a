/*
 * Replacement for Firebase messaging (com.google.firebase.messaging), which the package
 * registries here do not serve. Only the members the app calls are present.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * One push: its data map of string keys and values.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        // Returns the map as given, null included, whereas Firebase's getData never returns null.
        return data;
    }
}
