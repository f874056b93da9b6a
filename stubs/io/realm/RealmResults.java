/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

/**
 * Query result list. Only named (as a type) by the Rx observable factory in the sources
 * (io/realm/rx); it has no members.
 */
public final class RealmResults<E extends RealmModel> {
}
