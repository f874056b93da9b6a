/*
 * Replacement for the Realm library (io.realm), which the package registries here do not serve.
 * Only the members the app calls are present.
 */
package io.realm;

import android.content.Context;

import java.io.File;

/**
 * Names the store file (default.realm in the app's files folder) and what to do when it can no
 * longer be read.
 */
public final class RealmConfiguration {

    private final File file;
    private final boolean deleteRealmIfMigrationNeeded;

    private RealmConfiguration(File file, boolean deleteRealmIfMigrationNeeded) {
        this.file = file;
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    File getFile() {
        return file;
    }

    boolean shouldDeleteRealmIfMigrationNeeded() {
        return deleteRealmIfMigrationNeeded;
    }

    /**
     * Builds a configuration for the default store of the given context.
     */
    public static final class Builder {

        private final File folder;
        private boolean deleteRealmIfMigrationNeeded;

        public Builder(Context context) {
            folder = context.getFilesDir();
        }

        /**
         * A store file that no longer matches the app's classes is deleted and started empty
         * instead of failing.
         */
        public Builder deleteRealmIfMigrationNeeded() {
            deleteRealmIfMigrationNeeded = true;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(folder, "default.realm"), deleteRealmIfMigrationNeeded);
        }
    }
}
