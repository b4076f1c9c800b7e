package com.quasavia.wibeat.sdk.database;

import android.database.sqlite.SQLiteDatabase;

/**
 * Reference-counted holder of the SDK's database. It is created holding one reference; each
 * QuasaviaSDK.getDatabase() that reuses it adds one, each close gives one back, and the last close
 * closes the database.
 */
public class SQLiteDatabaseWrapper implements AutoCloseable {
    private final SQLiteDatabase mDatabase;
    private int mReferenceCount = 1;

    public SQLiteDatabaseWrapper(SQLiteDatabase database) {
        mDatabase = database;
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    public synchronized boolean isOpen() {
        return mReferenceCount > 0 && mDatabase.isOpen();
    }

    public synchronized void acquireReference() {
        mReferenceCount++;
    }

    public void beginTransaction() {
        mDatabase.beginTransaction();
    }

    public void setTransactionSuccessful() {
        mDatabase.setTransactionSuccessful();
    }

    public void endTransaction() {
        mDatabase.endTransaction();
    }

    @Override
    public synchronized void close() {
        if (mReferenceCount > 0 && --mReferenceCount == 0) {
            mDatabase.close();
        }
    }
}
