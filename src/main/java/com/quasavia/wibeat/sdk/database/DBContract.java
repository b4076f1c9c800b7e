/*
 * Defines the SQLite schema as string constants: one nested holder per table gives its table name,
 * its column names and a CREATE TABLE statement built by joining those names with shared type and
 * constraint fragments. DBHelper runs each SQL_CREATE_TABLE when the database is first made and
 * uses the DROP statements during upgrades. The DAOs use the same names in queries but read
 * cursors by column position, so the column order inside each CREATE statement is part of the
 * contract. Every table gets an _id INTEGER PRIMARY KEY from BaseColumns.
 */
package com.quasavia.wibeat.sdk.database;

import android.provider.BaseColumns;

public final class DBContract {

    /**
     * Separator between column definitions; the last column of each statement leaves it out so the
     * list closes with " )".
     */
    private static final String COMMA_SEP = ",";

    // Column types
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String REAL_TYPE    = " REAL";
    private static final String BLOB_TYPE    = " BLOB";
    private static final String TEXT_TYPE    = " TEXT";

    /**
     * Every type and constraint fragment starts with a space so it can follow a column name
     * directly, e.g. COLUMN_NAME_MIN_AGE + INTEGER_TYPE + COMMA_SEP gives "min_age INTEGER," and
     * adding NOT_NULL gives "INTEGER NOT NULL". An insert that leaves a NOT NULL column empty
     * fails, and SQLiteDatabase.insert reports that as -1.
     */
    private static final String NOT_NULL = " NOT NULL";

    // To prevent someone from accidentally instantiating the contract class,
    // make the constructor private.
    private DBContract() {}

    /**
     * Holder for the rule table; only its constants are used, and implementing BaseColumns brings
     * _ID ("_id") into scope for the statement below.
     */
    public static abstract class Rule implements BaseColumns {
        public static final String TABLE_NAME = "rule";
        public static final String COLUMN_NAME_NOTIFICATION = "notification";
        /**
         * Declared second here, but the CREATE statement puts this column after disposable, at
         * position 20 counting _id as 0, so cursor positions follow the statement, not this list.
         */
        public static final String COLUMN_NAME_NOTIFICATION_LONG = "notificationLong";
        public static final String COLUMN_NAME_URL = "url";
        public static final String COLUMN_NAME_CONTENT_TYPE = "content_type";
        public static final String COLUMN_NAME_CHECKSUM = "checksum";
        public static final String COLUMN_NAME_FREQUENCY_TYPE = "frequency_type";
        public static final String COLUMN_NAME_ONCE_EVERY = "once_every";
        public static final String COLUMN_NAME_LAST_SHOW = "last_show";
        public static final String COLUMN_NAME_EVENT = "event";
        public static final String COLUMN_NAME_DWELL_DURATION = "dwell_duration";
        public static final String COLUMN_NAME_COUPON_ID = "coupon_id";
        public static final String COLUMN_NAME_DISPLAY_POLICY = "display_policy";
        public static final String COLUMN_NAME_GENDER_POLICY = "gender_policy";
        public static final String COLUMN_NAME_MIN_AGE = "min_age";
        public static final String COLUMN_NAME_MAX_AGE = "max_age";
        public static final String COLUMN_NAME_SCHEDULE_DAYS = "schedule_days";
        public static final String COLUMN_NAME_SCHEDULE_TIME_START = "schedule_time_start";
        public static final String COLUMN_NAME_SCHEDULE_TIME_END = "schedule_time_end";
        public static final String COLUMN_NAME_USAGE= "usage";
        public static final String COLUMN_NAME_DISPOSABLE= "disposable";
        public static final String COLUMN_NAME_BARCODE= "barcode";
        public static final String COLUMN_NAME_ITEM_NUMBER= "itemNumber";
        public static final String COLUMN_NAME_STICKER= "sticker";
        public static final String COLUMN_NAME_PRICE= "price";
        public static final String COLUMN_NAME_CATEGORIES = "categories";


        /**
         * Builds 26 columns in this order: _id, then notification through disposable as declared,
         * then notificationLong, barcode, itemNumber, sticker, price and categories. Only
         * notification, url, content_type, checksum and frequency_type are NOT NULL; every other
         * column may hold null. Because _id is INTEGER PRIMARY KEY, SQLite assigns it when an
         * insert leaves it out.
         */
        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                COLUMN_NAME_NOTIFICATION + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_URL + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_CONTENT_TYPE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_CHECKSUM + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_FREQUENCY_TYPE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_ONCE_EVERY + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_LAST_SHOW + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_EVENT + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_DWELL_DURATION + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_COUPON_ID + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_DISPLAY_POLICY + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_GENDER_POLICY + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_MIN_AGE + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_MAX_AGE + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_SCHEDULE_DAYS + BLOB_TYPE + COMMA_SEP +
                COLUMN_NAME_SCHEDULE_TIME_START + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_SCHEDULE_TIME_END + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_USAGE+ INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_DISPOSABLE+ INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_NOTIFICATION_LONG + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_BARCODE + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_ITEM_NUMBER + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_STICKER + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_PRICE + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_CATEGORIES + BLOB_TYPE +
                " )";

        /**
         * Plain DROP TABLE without IF EXISTS, so running it when the table is absent raises an
         * error; DBHelper runs it only right before re-creating the table.
         */
        public static final String SQL_DROP_TABLE =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Holder for the region table, where every column is NOT NULL; rule_id is a plain INTEGER with
     * no FOREIGN KEY clause, so the schema does not check that the referenced rule exists.
     */
    public static abstract class Region implements BaseColumns {
        public static final String TABLE_NAME = "region";
        public static final String COLUMN_NAME_RULE_ID = "rule_id";
        public static final String COLUMN_NAME_MAJOR = "major";
        public static final String COLUMN_NAME_MINOR = "minor";
        public static final String COLUMN_NAME_PROXIMITY_ZONE = "proximity_zone";
        public static final String COLUMN_NAME_UUID = "uuid";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                COLUMN_NAME_RULE_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_MAJOR + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_MINOR + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_PROXIMITY_ZONE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_UUID + TEXT_TYPE + NOT_NULL +
                " )";
    }

    /**
     * Holder for delivery_statistic, one rule id and timestamp per row; DeliveryStatisticDAO reads
     * these back by position as _id 0, rule_id 1, timestamp 2, so this order must stay.
     */
    public static abstract class DeliveryStatistic implements BaseColumns {
        public static final String TABLE_NAME = "delivery_statistic";
        public static final String COLUMN_NAME_RULE_ID = "rule_id";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                COLUMN_NAME_RULE_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_TIMESTAMP + INTEGER_TYPE + NOT_NULL +
                " )";
    }

    /**
     * Same three-column layout and column names as DeliveryStatistic, kept in its own table.
     */
    public static abstract class ViewStatistic implements BaseColumns {
        public static final String TABLE_NAME = "view_statistic";
        public static final String COLUMN_NAME_RULE_ID = "rule_id";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                COLUMN_NAME_RULE_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_TIMESTAMP + INTEGER_TYPE + NOT_NULL +
                " )";
    }

    /**
     * Holder for wi_beat; latitude, longitude and mac are required, while altitude, name,
     * parent_id, major, minor and uuid may be null.
     */
    public static abstract class WiBeat implements BaseColumns {
        public static final String TABLE_NAME = "wi_beat";
        public static final String COLUMN_NAME_LATITUDE = "latitude";
        public static final String COLUMN_NAME_LONGITUDE = "longitude";
        public static final String COLUMN_NAME_ALTITUDE = "altitude";
        public static final String COLUMN_NAME_NAME = "name";
        public static final String COLUMN_NAME_PARENT_ID = "parent_id";
        public static final String COLUMN_NAME_MAJOR = "major";
        public static final String COLUMN_NAME_MINOR = "minor";
        public static final String COLUMN_NAME_UUID = "uuid";
        public static final String COLUMN_NAME_MAC = "mac";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                COLUMN_NAME_LATITUDE + REAL_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_LONGITUDE + REAL_TYPE + NOT_NULL + COMMA_SEP +
                COLUMN_NAME_ALTITUDE + REAL_TYPE + COMMA_SEP +
                COLUMN_NAME_NAME + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_PARENT_ID + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_MAJOR + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_MINOR + INTEGER_TYPE + COMMA_SEP +
                COLUMN_NAME_UUID + TEXT_TYPE + COMMA_SEP +
                COLUMN_NAME_MAC + TEXT_TYPE + NOT_NULL +
                " )";

        /**
         * Used by DBHelper's version 3 upgrade, which drops and re-creates this table, discarding
         * its rows.
         */
        public static final String SQL_DROP_TABLE =
                "DROP TABLE " + TABLE_NAME;
    }

    /**
     * Holder for proximity_analytic with every column NOT NULL; from_zone and to_zone hold
     * ProximityZone ids, and ProximityAnalyticsDAO reads all six columns by position in this
     * order.
     */
    public static abstract class ProximityAnalytic implements BaseColumns {
        public static final String TABLE_NAME = "proximity_analytic";
        public static final String COLUMN_NAME_WI_BEAT_ID = "wi_beat_id";
        public static final String COLUMN_NAME_WI_BEAT_MAC = "wi_beat_mac";
        public static final String COLUMN_NAME_FROM_ZONE = "from_zone";
        public static final String COLUMN_NAME_TO_ZONE = "to_zone";
        public static final String COLUMN_NAME_TIMESTAMP = "timestamp";

        public static final String SQL_CREATE_TABLE =
                "CREATE TABLE " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY" + COMMA_SEP +
                        COLUMN_NAME_WI_BEAT_ID + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_WI_BEAT_MAC + TEXT_TYPE + NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_FROM_ZONE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_TO_ZONE + INTEGER_TYPE + NOT_NULL + COMMA_SEP +
                        COLUMN_NAME_TIMESTAMP + INTEGER_TYPE + NOT_NULL +
                        " )";
    }
}
