/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

/**
 * Sort order. Only named (as a field type) by the sources in io/realm/internal/async.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
