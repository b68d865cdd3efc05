// Stand-in for the Realm object store: the configuration as AmberApp builds it. The store lives
// in memory and starts empty in each process, so no stored schema is ever older than the
// configured version and the migration never has anything to run on.
package io.realm;

public class RealmConfiguration {

    private final long schemaVersion;

    private final RealmMigration migration;

    private RealmConfiguration(Builder builder) {
        schemaVersion = builder.schemaVersion;
        migration = builder.migration;
    }

    public static class Builder {

        private long schemaVersion;

        private RealmMigration migration;

        public Builder() {
        }

        public Builder schemaVersion(long schemaVersion) {
            this.schemaVersion = schemaVersion;
            return this;
        }

        public Builder migration(RealmMigration migration) {
            this.migration = migration;
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(this);
        }
    }
}
