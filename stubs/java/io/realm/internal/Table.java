package io.realm.internal;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import io.realm.RealmFieldType;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One table held in memory: its columns and its rows. Rows are kept in insertion order; a copy on
 * write list lets queries read them while another thread adds or removes a row.
 */
public class Table {

    private final String mName;
    private final List<String> mColumnNames = new ArrayList<>();
    private final List<RealmFieldType> mColumnTypes = new ArrayList<>();
    private final List<Boolean> mColumnNullable = new ArrayList<>();
    private final List<Row> mRows = new CopyOnWriteArrayList<>();
    private long mNextRowIndex;

    Table(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public long addColumn(RealmFieldType type, String name, boolean isNullable) {
        mColumnNames.add(name);
        mColumnTypes.add(type);
        mColumnNullable.add(isNullable);
        return mColumnNames.size() - 1;
    }

    /**
     * No column is a primary key in the model classes, so there is nothing to keep.
     */
    public void setPrimaryKey(String columnName) {
    }

    public long getColumnCount() {
        return mColumnNames.size();
    }

    public String getColumnName(long columnIndex) {
        return mColumnNames.get((int) columnIndex);
    }

    /**
     * Returns -1 when no column has this name.
     */
    public long getColumnIndex(String columnName) {
        return mColumnNames.indexOf(columnName);
    }

    public RealmFieldType getColumnType(long columnIndex) {
        return mColumnTypes.get((int) columnIndex);
    }

    public boolean isColumnNullable(long columnIndex) {
        return mColumnNullable.get((int) columnIndex);
    }

    /**
     * Adds a row with every column at its default: null where nullable, otherwise 0, false or "".
     */
    public synchronized Row addEmptyRow() {
        Object[] values = new Object[mColumnNames.size()];
        for (int i = 0; i < values.length; i++) {
            if (!mColumnNullable.get(i)) {
                switch (mColumnTypes.get(i)) {
                    case INTEGER:
                        values[i] = 0L;
                        break;
                    case BOOLEAN:
                        values[i] = false;
                        break;
                    case STRING:
                        values[i] = "";
                        break;
                }
            }
        }
        Row row = new Row(this, mNextRowIndex++, values);
        mRows.add(row);
        return row;
    }

    void removeRow(Row row) {
        mRows.remove(row);
    }

    /**
     * The rows in insertion order. The list does not change when rows are added or removed later.
     */
    public List<Row> getRows() {
        return new ArrayList<>(mRows);
    }
}
