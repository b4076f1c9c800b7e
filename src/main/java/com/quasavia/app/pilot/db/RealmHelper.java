/*
 * Opens Realm databases through one configuration that is built on the first call and shared
 * afterwards; it deletes stored data instead of migrating when the schema changes.
 */
package com.quasavia.app.pilot.db;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

public class RealmHelper {

    private static RealmConfiguration sRealmConfiguration;

    /**
     * The context is used only on the first call; each returned Realm is reference-counted and
     * must be closed by its caller.
     */
    public static Realm getInstance(Context context) {
        if(sRealmConfiguration == null) {
            sRealmConfiguration = new RealmConfiguration.Builder(context)
                    .deleteRealmIfMigrationNeeded()
                    .build();
        }
        return Realm.getInstance(sRealmConfiguration);
    }

}
