package io.realm;

// Stands in for Realm (io.realm), which is not served in a form that runs here.

import android.content.Context;

import java.io.File;

/**
 * Names the Realm to open. Realm instances of the same path share their tables.
 */
public class RealmConfiguration {

    private final String mPath;

    private RealmConfiguration(String path) {
        mPath = path;
    }

    String getPath() {
        return mPath;
    }

    public static class Builder {

        private final String mPath;

        /**
         * The Realm is named default.realm in the app's files directory.
         */
        public Builder(Context context) {
            mPath = new File(context.getFilesDir(), "default.realm").getAbsolutePath();
        }

        /**
         * Rows are only held in memory, so no stored schema from an earlier run can ever need a
         * migration; there is nothing to delete and nothing to remember.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(mPath);
        }
    }
}
