// Stand-in for the Realm object store: one class schema, holding which fields may be null.
package io.realm;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RealmObjectSchema {

    private final Map<String, Boolean> nullable = new HashMap<>();

    RealmObjectSchema() {
    }

    /** Primitive fields and REQUIRED fields may not be null; other fields may. */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        List<FieldAttribute> list = Arrays.asList(attributes);
        nullable.put(fieldName, !fieldType.isPrimitive() && !list.contains(FieldAttribute.REQUIRED));
        return this;
    }

    /** Links to other objects may always be null. */
    public RealmObjectSchema addRealmObjectField(String fieldName, RealmObjectSchema objectSchema) {
        nullable.put(fieldName, true);
        return this;
    }

    public boolean isNullable(String fieldName) {
        Boolean value = nullable.get(fieldName);
        if (value == null) {
            throw new IllegalArgumentException("Field name doesn't exist: " + fieldName);
        }
        return value;
    }

    public RealmObjectSchema setNullable(String fieldName, boolean nullable) {
        isNullable(fieldName);
        this.nullable.put(fieldName, nullable);
        return this;
    }
}
