package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.cloud.model.WiBeat;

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

            // The model exposes its key through getUId, and -1 means it has no row yet.
            if (wiBeat.getUId() != -1) {
                result.put("_id", wiBeat.getUId());
            }
            LngLatAlt coordinates = wiBeat.getCoordinates();
            // When coordinates are null, the latitude, longitude and altitude columns are omitted
            // from the values.
            if (coordinates != null) {
                result.put("latitude", coordinates.getLatitude());
                result.put("longitude", coordinates.getLongitude());
                result.put("altitude", coordinates.getAltitude());
            }
            result.put("name", wiBeat.getName());
            // The floor id is kept in the parent_id column.
            result.put("parent_id", wiBeat.getFloorId());
            result.put("major", wiBeat.getMajor());
            result.put("minor", wiBeat.getMinor());
            result.put("uuid", wiBeat.getUuid());
            result.put("mac", wiBeat.getMac());
        }
        return result;
    }

    @Override
    protected String getTableName() {
        return "wi_beat";
    }

    @Override
    protected WiBeat readFromCursor(Cursor cursor) {
        if (cursor != null) {
            // Column 1 is latitude and column 2 longitude. LngLatAlt takes longitude first, so the
            // reads are reordered into locals.
            double longitude = cursor.getDouble(2);
            double latitude = cursor.getDouble(1);
            double altitude = cursor.getDouble(3);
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
        // A null where clause removes every row in the table.
        mDatabase.delete(getTableName(), null, null);
    }
}
