package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import io.realm.internal.Row;

/**
 * Base of the model classes. A managed object (a generated proxy made by Realm) reads and writes
 * its row; a plain instance has no row and no Realm.
 */
public abstract class RealmObject {

    protected Row row;
    protected Realm realm;

    /**
     * Deletes the row behind this object. Afterwards isValid returns false.
     */
    public final void removeFromRealm() {
        realm.checkIfValid();
        row.remove();
    }

    /**
     * True while the object is backed by a row that has not been removed.
     */
    public final boolean isValid() {
        return row != null && row.isAttached();
    }
}
