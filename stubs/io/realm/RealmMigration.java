// Stand-in for the Realm object store: the schema migration step ICabbiRealmMigration implements.
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
