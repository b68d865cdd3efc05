// Stand-in for the Realm object store: the field attributes a migration passes to addField.
package io.realm;

public enum FieldAttribute {
    PRIMARY_KEY,
    REQUIRED
}
