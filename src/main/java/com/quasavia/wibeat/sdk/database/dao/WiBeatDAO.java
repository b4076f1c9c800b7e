/*
 * Maps WiBeat objects to and from the WiBeat table for DBContentProvider. The object's coordinates
 * are split into separate latitude, longitude and altitude columns, and rebuilt into a LngLatAlt
 * on read. clear empties the whole table.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.cloud.model.WiBeat;
import com.quasavia.wibeat.sdk.database.DBContract;

import org.geojson.LngLatAlt;

class WiBeatDAO extends DBContentProvider<WiBeat> implements IWiBeatDAO {

    public WiBeatDAO(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected ContentValues convertToValues(WiBeat wiBeat) {
        ContentValues result = null;
        if (wiBeat != null) {
            result = new ContentValues();

            // The row id comes from getUId, and -1 means the object has no row yet.
            if (wiBeat.getUId() != -1) {
                result.put(DBContract.WiBeat._ID, wiBeat.getUId());
            }
            LngLatAlt coordinates = wiBeat.getCoordinates();
            // Without coordinates the three position columns are not written at all.
            if (coordinates != null) {
                result.put(DBContract.WiBeat.COLUMN_NAME_LATITUDE, coordinates.getLatitude());
                result.put(DBContract.WiBeat.COLUMN_NAME_LONGITUDE, coordinates.getLongitude());
                result.put(DBContract.WiBeat.COLUMN_NAME_ALTITUDE, coordinates.getAltitude());
            }
            result.put(DBContract.WiBeat.COLUMN_NAME_NAME, wiBeat.getName());
            // The floor id is stored in the parent id column.
            result.put(DBContract.WiBeat.COLUMN_NAME_PARENT_ID, wiBeat.getFloorId());
            result.put(DBContract.WiBeat.COLUMN_NAME_MAJOR, wiBeat.getMajor());
            result.put(DBContract.WiBeat.COLUMN_NAME_MINOR, wiBeat.getMinor());
            result.put(DBContract.WiBeat.COLUMN_NAME_UUID, wiBeat.getUuid());
            result.put(DBContract.WiBeat.COLUMN_NAME_MAC, wiBeat.getMac());
        }
        return result;
    }

    @Override
    protected String getTableName() {
        return DBContract.WiBeat.TABLE_NAME;
    }

    @Override
    protected WiBeat readFromCursor(Cursor cursor) {
        if (cursor != null) {
            // Column 1 is latitude and column 2 longitude, but LngLatAlt takes longitude first.
            // Reading into named locals keeps the two from being swapped.
            double longitude = cursor.getDouble(2);
            double latitude = cursor.getDouble(1);
            double altitude = cursor.getDouble(3);
            // Remaining columns by position: 4 name, 5 floor id, 6 major, 7 minor, 8 UUID, 9 MAC.
            return new WiBeat(
                    cursor.getInt(0),
                    new LngLatAlt(longitude, latitude, altitude),
                    cursor.getString(4),
                    cursor.getInt(5),
                    cursor.getInt(6),
                    cursor.getInt(7),
                    cursor.getString(8),
                    cursor.getString(9));
        } else {
            return null;
        }
    }

    @Override
    public void clear() {
        mDatabase.delete(getTableName(), null, null);
    }
}
