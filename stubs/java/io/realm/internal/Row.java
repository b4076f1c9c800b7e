package io.realm.internal;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

/**
 * One row of a Table: a value per column, by column index. The index of a row is given when it is
 * added and never reused in its table.
 */
public class Row {

    private final Table mTable;
    private final long mIndex;
    private final Object[] mValues;
    private volatile boolean mAttached = true;

    Row(Table table, long index, Object[] values) {
        mTable = table;
        mIndex = index;
        mValues = values;
    }

    public Table getTable() {
        return mTable;
    }

    public long getIndex() {
        return mIndex;
    }

    /**
     * False once the row has been removed from its table.
     */
    public boolean isAttached() {
        return mAttached;
    }

    /**
     * Takes the row out of its table, after which isAttached is false.
     */
    public void remove() {
        mTable.removeRow(this);
        mAttached = false;
    }

    /**
     * The raw value of a column (Long, Boolean, String or null), as queries compare and sort it.
     */
    public Object getValue(long columnIndex) {
        return mValues[(int) columnIndex];
    }

    public long getLong(long columnIndex) {
        return (Long) mValues[(int) columnIndex];
    }

    public void setLong(long columnIndex, long value) {
        mValues[(int) columnIndex] = value;
    }

    public boolean getBoolean(long columnIndex) {
        return (Boolean) mValues[(int) columnIndex];
    }

    public void setBoolean(long columnIndex, boolean value) {
        mValues[(int) columnIndex] = value;
    }

    public String getString(long columnIndex) {
        return (String) mValues[(int) columnIndex];
    }

    public void setString(long columnIndex, String value) {
        mValues[(int) columnIndex] = value;
    }

    public void setNull(long columnIndex) {
        mValues[(int) columnIndex] = null;
    }
}
