/*
 * Opens the QuasaviaSDK.db SQLite file through SQLiteOpenHelper, which calls onCreate for a new
 * file and onUpgrade when the stored version is below DATABASE_VERSION.
 */
package com.quasavia.wibeat.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * Raising this runs onUpgrade on existing databases, so each new value needs a matching case
     * below; onCreate picks up contract changes directly.
     */
    public static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "QuasaviaSDK.db";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBContract.Rule.SQL_CREATE_TABLE);
        db.execSQL(DBContract.Region.SQL_CREATE_TABLE);
        db.execSQL(DBContract.DeliveryStatistic.SQL_CREATE_TABLE);
        db.execSQL(DBContract.ViewStatistic.SQL_CREATE_TABLE);
        db.execSQL(DBContract.WiBeat.SQL_CREATE_TABLE);
        db.execSQL(DBContract.ProximityAnalytic.SQL_CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs every step between the stored and the target version in order; going from 1 to 4 it
        // creates wi_beat, drops and re-creates it, creates proximity_analytic, then drops and
        // re-creates rule, losing any stored rules.
        for (int v = oldVersion + 1; v <= newVersion; v++) {
            switch (v) {
                case 2: db.execSQL(DBContract.WiBeat.SQL_CREATE_TABLE); break;
                case 3: {
                    // Drop and re-create the table.
                    db.execSQL(DBContract.WiBeat.SQL_DROP_TABLE);
                    db.execSQL(DBContract.WiBeat.SQL_CREATE_TABLE);
                } break;
                case 4: {
                    db.execSQL(DBContract.ProximityAnalytic.SQL_CREATE_TABLE);

                    // Drop and re-create the table.
                    db.execSQL(DBContract.Rule.SQL_DROP_TABLE);
                    db.execSQL(DBContract.Rule.SQL_CREATE_TABLE);
                } break;
            }
        }
    }
}
