/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

/**
 * Marks a class whose objects a {@link Realm} can store.
 */
public interface RealmModel {
}
