package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

/**
 * Told after each committed write transaction of the Realm its results belong to.
 */
public interface RealmChangeListener {

    void onChange();
}
