/*
 * Maps Region objects to and from rows of the region table by supplying the three hooks a
 * DBContentProvider subclass overrides: the table name, a Region-to-ContentValues conversion and a
 * cursor-row-to-Region conversion. The proximity zone is stored as its enum ordinal and rebuilt
 * from it on read.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.database.DBContract;
import com.quasavia.wibeat.sdk.database.model.Region;
import com.quasavia.wibeat.sdk.monitoring.distance.ProximityZone;

class RegionDAO extends DBContentProvider<Region> implements IRegionDAO {

    public RegionDAO(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected ContentValues convertToValues(Region region) {
        ContentValues result = null;
        if (region != null) {
            result = new ContentValues();

            // -1 is the BaseModel default for an object with no row id, so _ID is written only for
            // regions that already carry one.
            if (region.getId() != -1) {
                result.put(DBContract.Region._ID, region.getId());
            }
            result.put(DBContract.Region.COLUMN_NAME_RULE_ID, region.getRuleId());
            result.put(DBContract.Region.COLUMN_NAME_MAJOR, region.getMajor());
            result.put(DBContract.Region.COLUMN_NAME_MINOR, region.getMinor());
            // The zone is stored as its ordinal, so reordering the ProximityZone constants would
            // change the meaning of rows already saved.
            result.put(DBContract.Region.COLUMN_NAME_PROXIMITY_ZONE, region.getProximityZone().ordinal());
            result.put(DBContract.Region.COLUMN_NAME_UUID, region.getUUID());
        }
        return result;
    }

    @Override
    protected String getTableName() {
        return DBContract.Region.TABLE_NAME;
    }

    @Override
    protected Region readFromCursor(Cursor cursor) {
        if (cursor != null) {
            // Columns are read by position: 0 id, 1 rule id, 2 major, 3 minor, 4 zone ordinal, 5
            // UUID. The constructor takes the UUID before the zone, which is why column 5 is
            // passed ahead of column 4.
            return new Region(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getInt(2),
                    cursor.getInt(3),
                    cursor.getString(5),
                    ProximityZone.values()[cursor.getInt(4)]);
        } else {
            return null;
        }
    }
}
