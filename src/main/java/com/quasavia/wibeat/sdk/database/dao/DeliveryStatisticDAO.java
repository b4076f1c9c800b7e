/*
 * Maps RuleStatistic models to delivery_statistic rows for the CRUD operations inherited from
 * DBContentProvider.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.database.DBContract;
import com.quasavia.wibeat.sdk.database.model.RuleStatistic;

class DeliveryStatisticDAO extends DBContentProvider<RuleStatistic> implements IDeliveryStatisticDAO {

    public DeliveryStatisticDAO(SQLiteDatabase database) {
        super(database);
    }

    @Override
    protected ContentValues convertToValues(RuleStatistic ruleStatistic) {
        ContentValues values = null;

        if (ruleStatistic != null) {
            values = new ContentValues();

            // An id of -1 marks a statistic not yet stored, so _id is left out and SQLite assigns
            // one; any other id is written as given.
            if (ruleStatistic.getId() != -1) {
                values.put(DBContract.DeliveryStatistic._ID, ruleStatistic.getId());
            }

            values.put(DBContract.DeliveryStatistic.COLUMN_NAME_RULE_ID, ruleStatistic.getRuleId());
            values.put(DBContract.DeliveryStatistic.COLUMN_NAME_TIMESTAMP, ruleStatistic.getTimestamp());
        }

        return values;
    }

    @Override
    protected String getTableName() {
        return DBContract.DeliveryStatistic.TABLE_NAME;
    }

    @Override
    protected RuleStatistic readFromCursor(Cursor cursor) {
        // Reads by position, relying on the CREATE order _id, rule_id, timestamp; a null cursor
        // gives null, which fetchAll skips.
        return (cursor != null) ? new RuleStatistic(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)) : null;
    }
}
