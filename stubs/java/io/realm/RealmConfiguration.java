// Stand-in for Realm's configuration (see Realm.java).
package io.realm;

public class RealmConfiguration {
    final boolean deleteRealmIfMigrationNeeded;

    RealmConfiguration(boolean deleteRealmIfMigrationNeeded) {
        this.deleteRealmIfMigrationNeeded = deleteRealmIfMigrationNeeded;
    }

    public static class Builder {
        private boolean deleteIfMigrationNeeded;

        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        /**
         * Only the delete flag is kept, unlike Realm's full configuration.
         */
        public RealmConfiguration build() {
            return new RealmConfiguration(deleteIfMigrationNeeded);
        }
    }
}
