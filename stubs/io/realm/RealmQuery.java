// Stand-in for the Realm object store: a query over the stored objects of one class, matching
// fields by name through reflection.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E extends RealmObject> {

    private final Class<E> clazz;

    private final List<String> fieldNames = new ArrayList<>();

    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        fieldNames.add(fieldName);
        values.add(value);
        return this;
    }

    /** Live results: each read runs the query again against the store. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(this);
    }

    public E findFirst() {
        List<E> matches = matches();
        return matches.isEmpty() ? null : matches.get(0);
    }

    List<E> matches() {
        List<Field> fields = new ArrayList<>();
        for (String fieldName : fieldNames) {
            fields.add(field(fieldName));
        }
        List<E> result = new ArrayList<>();
        for (E object : Realm.objects(clazz)) {
            boolean match = true;
            for (int i = 0; i < fields.size() && match; i++) {
                // A String value is compared with Objects.equals, so a field of another type
                // simply never matches here, whereas Realm rejects such a query with an
                // IllegalArgumentException.
                match = Objects.equals(Realm.read(fields.get(i), object), values.get(i));
            }
            if (match) {
                result.add(object);
            }
        }
        return result;
    }

    private Field field(String fieldName) {
        for (Field field : Realm.fields(clazz)) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + fieldName + "' does not exist in " + clazz.getSimpleName());
    }
}
