/*
 * Stores RuleStatistic records, each a rule id paired with a timestamp, in the view-statistic
 * table. It gives DBContentProvider the table name and the conversions in both directions.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quasavia.wibeat.sdk.database.DBContract;
import com.quasavia.wibeat.sdk.database.model.RuleStatistic;

class ViewStatisticDAO extends DBContentProvider<RuleStatistic> implements IViewStatisticDAO {

    public ViewStatisticDAO(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected ContentValues convertToValues(RuleStatistic ruleStatistic) {
        ContentValues result = null;
        if (ruleStatistic != null) {
            result = new ContentValues();

            // An id of -1 marks a record not yet stored, so _ID is left out of the values.
            if (ruleStatistic.getId() != -1) {
                result.put(DBContract.ViewStatistic._ID, ruleStatistic.getId());
            }
            result.put(DBContract.ViewStatistic.COLUMN_NAME_RULE_ID, ruleStatistic.getRuleId());
            result.put(DBContract.ViewStatistic.COLUMN_NAME_TIMESTAMP, ruleStatistic.getTimestamp());
        }
        return result;
    }

    @Override
    protected String getTableName() {
        return DBContract.ViewStatistic.TABLE_NAME;
    }

    @Override
    protected RuleStatistic readFromCursor(Cursor cursor) {
        if (cursor != null) {
            // Columns by position: 0 id, 1 rule id, 2 timestamp, read as a long to keep the full
            // value.
            return new RuleStatistic(cursor.getInt(0), cursor.getInt(1), cursor.getLong(2));
        } else {
            return null;
        }
    }
}
