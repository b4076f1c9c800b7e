package io.realm.internal;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import io.realm.exceptions.RealmMigrationNeededException;

import java.util.Map;

/**
 * Column indices of one model class in its table. The generated subclasses look them up once;
 * queries find them by field name through getIndicesMap.
 */
public abstract class ColumnInfo {

    private Map<String, Long> mIndicesMap;

    protected final long getValidColumnIndex(String realmPath, Table table, String className, String columnName) {
        long columnIndex = table.getColumnIndex(columnName);
        if (columnIndex == -1) {
            throw new RealmMigrationNeededException(realmPath, "Field '" + columnName + "' not found for type " + className);
        }
        return columnIndex;
    }

    protected final void setIndicesMap(Map<String, Long> indicesMap) {
        mIndicesMap = indicesMap;
    }

    public Map<String, Long> getIndicesMap() {
        return mIndicesMap;
    }
}
