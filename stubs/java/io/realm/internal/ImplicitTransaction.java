package io.realm.internal;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import java.util.HashMap;
import java.util.Map;

/**
 * The tables of one Realm path, held in memory and shared by every Realm instance of that path in
 * this process.
 */
public class ImplicitTransaction {

    private final String mPath;
    private final Map<String, Table> mTables = new HashMap<>();

    public ImplicitTransaction(String path) {
        mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public synchronized boolean hasTable(String name) {
        return mTables.containsKey(name);
    }

    /**
     * Returns the table of this name, created empty when it does not exist yet.
     */
    public synchronized Table getTable(String name) {
        Table table = mTables.get(name);
        if (table == null) {
            table = new Table(name);
            mTables.put(name, table);
        }
        return table;
    }
}
