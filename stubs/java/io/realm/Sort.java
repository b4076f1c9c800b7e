package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

/**
 * Order of RealmQuery.findAllSorted.
 */
public enum Sort {
    ASCENDING,
    DESCENDING
}
