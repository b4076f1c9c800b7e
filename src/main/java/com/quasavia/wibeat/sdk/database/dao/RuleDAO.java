/*
 * Persists Rule objects in the rule table. convertToValues flattens enums to ordinals, schedule
 * days to one byte per day and the category ids to a blob of 4-byte integers. readFromCursor
 * reverses these conversions by column position. Two targeted updates change single columns
 * outside the generic path: updateLastShowTime sets the last-show time of one rule, and
 * setRulesToUsed marks a batch of disposable rules as used.
 */
package com.quasavia.wibeat.sdk.database.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.quasavia.wibeat.sdk.cloud.model.CMSRule;
import com.quasavia.wibeat.sdk.database.DBContract;
import com.quasavia.wibeat.sdk.database.model.Rule;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Collections;

class RuleDAO extends DBContentProvider<Rule> implements IRuleDAO {
    private static final String TAG = RuleDAO.class.getSimpleName();

    public RuleDAO(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected String getTableName() {
        return DBContract.Rule.TABLE_NAME;
    }

    @Override
    protected Rule readFromCursor(Cursor cursor) {
        if (cursor != null) {
    		byte[] categoriesBLOB = null;
    		// Column 25 holds the category ids packed as consecutive 4-byte big-endian integers,
    		// the layout convertToValues writes.
    		categoriesBLOB = cursor.getBlob(25);
    		int[] categories = null;
    		// A NULL or empty blob leaves categories null, which matches convertToValues writing
    		// nothing when there are no categories.
    		if(categoriesBLOB != null && categoriesBLOB.length > 0) {
    			ByteBuffer categoriesBB = ByteBuffer.wrap(categoriesBLOB);
    			// One int per 4 bytes: a 12-byte blob gives 3 ids. For example, the bytes 00 00 00
    			// 01 00 00 01 02 decode to {1, 258}.
    			categories = new int[categoriesBLOB.length / 4];
		        IntBuffer categoriesIB = categoriesBB.asIntBuffer();
		        categoriesIB.get(categories);
    		}
            // Arguments are read by column position, so they must follow the table's column order.
            // Enums come back from their ordinals, a NULL event as null. Columns 18 and 19 are flags
            // stored as 0 or 1.
            return new Rule(
                    cursor.getInt(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    CMSRule.RuleType.values()[cursor.getInt(3)],
                    cursor.getString(4),
                    CMSRule.NotificationFrequency.values()[cursor.getInt(5)],
                    cursor.getString(6),
                    cursor.getLong(7),
                    cursor.isNull(8) ? null : Rule.Event.values()[cursor.getInt(8)],
                    cursor.getInt(9),
                    cursor.getString(10),
                    CMSRule.DisplayPolicies.values()[cursor.getInt(11)],
                    CMSRule.GenderPolicies.values()[cursor.getInt(12)],
                    cursor.getInt(13),
                    cursor.getInt(14),
                    cursor.getBlob(15),
                    cursor.getInt(16),
                    cursor.getInt(17),
                    cursor.getInt(18) == 1,
                    cursor.getInt(19) == 1,
                    cursor.getString(20),
                    cursor.getString(21),
                    cursor.getString(22),
                    cursor.getString(23),
                    cursor.getString(24),
                    categories);
        } else {
            return null;
        }
    }

    @Override
    protected ContentValues convertToValues(Rule rule) {
        ContentValues result = null;
        if (rule != null) {
            result = new ContentValues();

            if (rule.getId() != -1) {
                result.put(DBContract.Rule._ID, rule.getId());
            }
            result.put(DBContract.Rule.COLUMN_NAME_NOTIFICATION, rule.getNotification());
            result.put(DBContract.Rule.COLUMN_NAME_URL, rule.getUrl());
            result.put(DBContract.Rule.COLUMN_NAME_CONTENT_TYPE, rule.getType().ordinal());
            result.put(DBContract.Rule.COLUMN_NAME_CHECKSUM, rule.getChecksum());
            result.put(DBContract.Rule.COLUMN_NAME_FREQUENCY_TYPE, rule.getFrequency().ordinal());
            result.put(DBContract.Rule.COLUMN_NAME_ONCE_EVERY, rule.getOnceEveryPeriod());
            result.put(DBContract.Rule.COLUMN_NAME_LAST_SHOW, rule.getLastShowTime());
            // A missing event is written as SQL NULL, which readFromCursor detects with isNull and
            // turns back into a null event.
            result.put(DBContract.Rule.COLUMN_NAME_EVENT, rule.getEvent() != null ? rule.getEvent().ordinal() : null);
    		result.put(DBContract.Rule.COLUMN_NAME_DWELL_DURATION, rule.getDwellDuration());
    		result.put(DBContract.Rule.COLUMN_NAME_COUPON_ID, rule.getCouponId());
    		result.put(DBContract.Rule.COLUMN_NAME_DISPLAY_POLICY, rule.getDisplayPolicy().ordinal());
    		result.put(DBContract.Rule.COLUMN_NAME_GENDER_POLICY, rule.getGenderPolicy().ordinal());
    		result.put(DBContract.Rule.COLUMN_NAME_MIN_AGE, rule.getMinAge());
    		result.put(DBContract.Rule.COLUMN_NAME_MAX_AGE, rule.getMaxAge());
    		// Schedule days go in as one byte per DayOfWeek ordinal. The Rule constructor turns
    		// column 15 back into days on read.
    		result.put(DBContract.Rule.COLUMN_NAME_SCHEDULE_DAYS, rule.getScheduleDaysByteArray());
    		result.put(DBContract.Rule.COLUMN_NAME_SCHEDULE_TIME_START, rule.getScheduleTimeStart());
    		result.put(DBContract.Rule.COLUMN_NAME_SCHEDULE_TIME_END, rule.getScheduleTimeEnd());
    		// Boolean values are bound as 1 or 0, which readFromCursor compares against 1 to
    		// rebuild the flags.
    		result.put(DBContract.Rule.COLUMN_NAME_USAGE, rule.isUsed());
    		result.put(DBContract.Rule.COLUMN_NAME_DISPOSABLE, rule.isDisposable());
    		result.put(DBContract.Rule.COLUMN_NAME_NOTIFICATION_LONG, rule.getNotificationLong());
    		result.put(DBContract.Rule.COLUMN_NAME_BARCODE, rule.getBarcode());
    		result.put(DBContract.Rule.COLUMN_NAME_ITEM_NUMBER, rule.getItemNumber());
    		result.put(DBContract.Rule.COLUMN_NAME_STICKER, rule.getSticker());
    		result.put(DBContract.Rule.COLUMN_NAME_PRICE, rule.getPrice());
    		
    		int[] categories = rule.getCategories();
    		// With no categories the column is left out of the values entirely, rather than
    		// written as an empty blob.
    		if(categories != null && categories.length > 0) {
    			// 4 bytes per int. ByteBuffer is big-endian by default, the same order
    			// readFromCursor decodes with.
    			ByteBuffer categoriesBB = ByteBuffer.allocate(categories.length * 4); 
    			IntBuffer categoriesIB = categoriesBB.asIntBuffer();
    			categoriesIB.put(categories);
    			// array() returns the buffer's backing bytes, which the IntBuffer view above has
    			// already filled.
    			result.put(DBContract.Rule.COLUMN_NAME_CATEGORIES, categoriesBB.array());
    		}
        }
        return result;
    }

    /**
     * Returns true when at least one row with this id was updated, and false when no rule has that
     * id.
     */
    @Override
    public boolean updateLastShowTime(int ruleId, long lastShowTime) {
        ContentValues values = new ContentValues();
        values.put(DBContract.Rule.COLUMN_NAME_LAST_SHOW, lastShowTime);
        String where = "_id = ?";
        return mDatabase.update(getTableName(), values, where, new String[]{String.valueOf(ruleId)}) >= 1;
    }

	/**
	 * Marks only rules whose disposable flag is 1. Ids given for non-disposable rules are silently
	 * left unchanged. A null array throws at once. The method returns true whatever number of rows
	 * changed.
	 */
	@Override
	public boolean setRulesToUsed(int[] ruleIds) {
		if(ruleIds == null) throw new NullPointerException("ids==null");
		
        ContentValues values = new ContentValues();
        values.put(DBContract.Rule.COLUMN_NAME_USAGE, true);
        
        // Each id becomes a bound argument rather than text in the SQL string, with one "?"
        // placeholder per id.
        String[] whereArgs = new String[ruleIds.length];
        for(int i = 0; i < ruleIds.length; i++) {
        	whereArgs[i] = String.valueOf(ruleIds[i]);
        }
        
		StringBuilder whereClause = new StringBuilder("disposable = 1 AND _id IN (");
		// For ids {4, 9} the clause becomes "disposable = 1 AND _id IN (?,?)" with arguments "4"
		// and "9".
		whereClause.append(TextUtils.join(",", Collections.nCopies(ruleIds.length, "?"))).append(")");
		mDatabase.update(getTableName(), values, whereClause.toString(), whereArgs);
		return true;
	}
}
