package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

/**
 * Column types of a table; only the ones the model classes use.
 */
public enum RealmFieldType {
    INTEGER,
    BOOLEAN,
    STRING
}
