package io.realm.exceptions;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

/**
 * Thrown when the stored tables of the Realm at path do not match a model class.
 */
public class RealmMigrationNeededException extends RuntimeException {

    public RealmMigrationNeededException(String path, String detailMessage) {
        super(detailMessage + " (" + path + ")");
    }
}
