/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

import java.io.Serializable;

/**
 * Base class of stored objects. Subclasses are written to the store file by Java serialization,
 * so their fields must be serializable.
 */
public abstract class RealmObject implements RealmModel, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The store holding this object; null while the object is not stored.
     */
    transient Realm realm;

    /**
     * Removes this object from its store; the removal reaches the file at the next commit.
     * Must be called inside a transaction.
     */
    public final void deleteFromRealm() {
        // An object that is not stored throws IllegalStateException here, whereas Realm throws
        // IllegalArgumentException.
        if (realm == null) {
            throw new IllegalStateException("Object is not stored in a Realm.");
        }
        realm.remove(this);
        realm = null;
    }
}
