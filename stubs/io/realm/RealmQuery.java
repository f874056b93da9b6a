/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

/**
 * Query over the stored objects of one class.
 */
public final class RealmQuery<E extends RealmModel> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /**
     * Returns the first stored object of the class (the stored instance itself), or null when
     * there is none.
     */
    public E findFirst() {
        return realm.findFirst(clazz);
    }
}
