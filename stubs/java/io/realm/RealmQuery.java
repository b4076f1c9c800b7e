package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import io.realm.internal.Row;
import io.realm.internal.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Conditions on the rows of one model class. Fields are found by name through the column indices
 * of the class; all conditions must hold for a row to match.
 */
public class RealmQuery<E extends RealmObject> {

    private final Realm mRealm;
    private final Class<E> mClazz;
    private final List<Condition> mConditions = new ArrayList<>();

    RealmQuery(Realm realm, Class<E> clazz) {
        mRealm = realm;
        mClazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, long value) {
        mConditions.add(new Condition(getColumnIndex(fieldName), false, value));
        return this;
    }

    public RealmQuery<E> greaterThan(String fieldName, long value) {
        mConditions.add(new Condition(getColumnIndex(fieldName), true, value));
        return this;
    }

    /**
     * The first matching row in the order rows were added, or null when none matches.
     */
    public E findFirst() {
        List<E> objects = find(-1, Sort.ASCENDING);
        return objects.isEmpty() ? null : objects.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, -1, Sort.ASCENDING);
    }

    public RealmResults<E> findAllSorted(String fieldName, Sort sortOrder) {
        return new RealmResults<>(this, getColumnIndex(fieldName), sortOrder);
    }

    Realm getRealm() {
        return mRealm;
    }

    /**
     * Runs the query now: the matching rows in the order they were added, then stably sorted by
     * sortColumn unless it is -1. Nulls sort before any value.
     */
    List<E> find(final long sortColumn, final Sort sortOrder) {
        Table table = mRealm.getStore().tables.get(mClazz);
        List<Row> rows = new ArrayList<>();
        for (Row row : table.getRows()) {
            if (matches(row)) {
                rows.add(row);
            }
        }
        if (sortColumn != -1) {
            Collections.sort(rows, new Comparator<Row>() {
                @Override
                @SuppressWarnings("unchecked")
                public int compare(Row a, Row b) {
                    Comparable<Object> first = (Comparable<Object>) a.getValue(sortColumn);
                    Object second = b.getValue(sortColumn);
                    int result;
                    if (first == null) {
                        result = second == null ? 0 : -1;
                    } else {
                        result = second == null ? 1 : first.compareTo(second);
                    }
                    return sortOrder == Sort.DESCENDING ? -result : result;
                }
            });
        }
        List<E> objects = new ArrayList<>(rows.size());
        for (Row row : rows) {
            objects.add(mRealm.get(mClazz, row));
        }
        return objects;
    }

    private boolean matches(Row row) {
        for (Condition condition : mConditions) {
            long value = row.getLong(condition.column);
            if (condition.greater ? value <= condition.value : value != condition.value) {
                return false;
            }
        }
        return true;
    }

    private long getColumnIndex(String fieldName) {
        Long columnIndex = mRealm.getStore().columnInfos.get(mClazz).getIndicesMap().get(fieldName);
        if (columnIndex == null) {
            throw new IllegalArgumentException("Field '" + fieldName + "' does not exist.");
        }
        return columnIndex;
    }

    /**
     * Either column == value or column > value, on an integer column.
     */
    private static final class Condition {
        final long column;
        final boolean greater;
        final long value;

        Condition(long column, boolean greater, long value) {
            this.column = column;
            this.greater = greater;
            this.value = value;
        }
    }
}
