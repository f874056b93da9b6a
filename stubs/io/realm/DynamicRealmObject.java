/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

/**
 * Untyped stored object. Only named by the Rx observable factory in the sources
 * (io/realm/rx).
 */
public final class DynamicRealmObject extends RealmObject {

    private static final long serialVersionUID = 1L;
}
