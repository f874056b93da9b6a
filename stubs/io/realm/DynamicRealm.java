/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

/**
 * Untyped view of a store. Only named by the Rx observable factory in the sources
 * (io/realm/rx); nothing here creates one.
 */
public final class DynamicRealm {

    private final RealmConfiguration configuration;

    DynamicRealm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public RealmConfiguration getConfiguration() {
        return configuration;
    }
}
