/*
 * Stores proximity zone transitions in proximity_analytic through the DBContentProvider operations
 * and adds three cleanups: trimming to the newest rows by _id, deleting rows older than two days,
 * and emptying the table. Zones are written as integer ids and turned back into ProximityZone
 * values when read.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.database.DBContract;
import com.quasavia.wibeat.sdk.database.model.ProximityAnalytic;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

class ProximityAnalyticsDAO extends DBContentProvider<ProximityAnalytic> implements IProximityAnalyticsDAO {
    /**
     * 2 × 24 × 3600 × 1000 = 172,800,000 ms; the trailing 1000L makes the last multiplication
     * long.
     */
    private static final long TWO_DAYS_MILLISECOND = 2 * 24 * 3600 * 1000L;
    /**
     * Kept as a string because it is spliced directly into the SQL text of deleteToLimits.
     */
    private static final String LIMIT = "5000";

    public ProximityAnalyticsDAO(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected ContentValues convertToValues(ProximityAnalytic proximityAnalytic) {
        ContentValues values = null;

        if (proximityAnalytic != null) {
            values = new ContentValues();

            if (proximityAnalytic.getId() != -1) {
               values.put(DBContract.ProximityAnalytic._ID, proximityAnalytic.getId());
            }
            values.put(DBContract.ProximityAnalytic.COLUMN_NAME_WI_BEAT_ID, proximityAnalytic.getWiBeatId());
            values.put(DBContract.ProximityAnalytic.COLUMN_NAME_WI_BEAT_MAC, proximityAnalytic.getWiBeatMac());
            // getFromZone() and getToZone() must be non-null here or this throws
            // NullPointerException; readFromCursor maps the stored ids back with
            // proximityZoneWithId.
            values.put(DBContract.ProximityAnalytic.COLUMN_NAME_FROM_ZONE, proximityAnalytic.getFromZone().getId());
            values.put(DBContract.ProximityAnalytic.COLUMN_NAME_TO_ZONE, proximityAnalytic.getToZone().getId());
            values.put(DBContract.ProximityAnalytic.COLUMN_NAME_TIMESTAMP, proximityAnalytic.getTimestamp());
        }

        return values;
    }

    @Override
    protected String getTableName() {
        return DBContract.ProximityAnalytic.TABLE_NAME;
    }

    @Override
    protected ProximityAnalytic readFromCursor(Cursor cursor) {
        // Reads columns 0 (_id) to 5 by position.
        return (cursor != null) ? new ProximityAnalytic(cursor.getInt(0), cursor.getInt(1), cursor.getString(2),
                ProximityZone.proximityZoneWithId(cursor.getInt(3)),
                ProximityZone.proximityZoneWithId(cursor.getInt(4)),
                cursor.getLong(5)) : null;
    }

    @Override
    public void deleteToLimits() {
        // Keep only the newest LIMIT rows
        final String DELETE_EVENTS = "DELETE FROM " + getTableName() +
                " WHERE _id NOT IN (SELECT _id FROM " + getTableName() +
                " ORDER BY _id DESC LIMIT " + LIMIT + ")";
        // The subquery keeps the 5,000 highest _id values; with 5,200 rows the 200 lowest ids are
        // removed, and with 5,000 or fewer nothing is.
        mDatabase.execSQL(DELETE_EVENTS);
    }

    @Override
    public void deleteOldEvents() {
        // Cutoff is now minus 172,800,000 ms, bound as a string that SQLite compares as a number
        // because timestamp has INTEGER affinity; this assumes stored timestamps are epoch
        // milliseconds like currentTimeMillis.
        final String DATE_EXP = (System.currentTimeMillis() - TWO_DAYS_MILLISECOND) + "";
        mDatabase.delete(getTableName(),
                DBContract.ProximityAnalytic.COLUMN_NAME_TIMESTAMP + "<=?", new String[]{DATE_EXP});
    }

    @Override
    public void deleteAll() {
        // A null where clause deletes every row.
        mDatabase.delete(getTableName(), null, null);
    }
}
