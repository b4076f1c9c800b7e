/*
 * Implements the shared CRUD operations once for every table: subclasses supply the table name and
 * the conversions between a model and a row, and this class runs insert, query, update and delete
 * on that table, matching rows by _id. The database is passed in and kept for the DAO's lifetime;
 * this class never opens or closes it.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.database.model.BaseModel;

import java.util.ArrayList;
import java.util.List;

abstract class DBContentProvider<T extends BaseModel> implements IBaseDAO<T> {
    protected SQLiteDatabase mDatabase;

    protected DBContentProvider(SQLiteDatabase database) {
        if (database == null) {
            throw new NullPointerException("database == null");
        }

        mDatabase = database;
    }

    protected abstract ContentValues convertToValues(T model);

    protected abstract T readFromCursor(Cursor cursor);

    protected abstract String getTableName();

    @Override
    public long insert(T model) {
        ContentValues values = convertToValues(model);
        // Returns the new row id, or -1 when SQLite rejects the row, for example over a missing
        // NOT NULL column; replaceAll relies on that -1.
        return mDatabase.insert(getTableName(), null, values);
    }

    @Override
    public T fetchById(int id) {
        try (Cursor cursor = mDatabase.query(getTableName(), null, "_id = ?", new String[]{ String.valueOf(id) }, null, null, null)) {
            cursor.moveToFirst();
            // On an empty result moveToFirst leaves the cursor after the last row, so an unknown
            // id returns null.
            return cursor.isAfterLast() ? null : readFromCursor(cursor);
        }
    }

    @Override
    public boolean update(T model) {
        ContentValues values = convertToValues(model);
        // True when at least one row had the model's id; a model never inserted or already deleted
        // gives false.
        return mDatabase.update(getTableName(), values, "_id = ?", new String[]{ String.valueOf(model.getId()) }) >= 1;
    }

    @Override
    public boolean delete(T model) {
        return mDatabase.delete(getTableName(), "_id = ?", new String[]{ String.valueOf(model.getId()) }) >= 1;
    }

    @Override
    public List<T> fetchAll() {
        try (Cursor cursor = mDatabase.query(getTableName(), null, null, null, null, null, null)) {
            List<T> objects = new ArrayList<>();

            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final T o = readFromCursor(cursor);
                    if (o != null) objects.add(o);
                    cursor.moveToNext();
                }
            }

            return objects;
        }
    }

    public boolean replaceAll(List<T> objects) {
        // Empties the table first, then inserts each object; the first failed insert returns false
        // at once, leaving only the rows inserted before it. An empty list just empties the table.
        mDatabase.delete(getTableName(), null, null);

        for (T o : objects) {
            if (insert(o) == -1L) {
                return false;
            }
        }

        return true;
    }
}
