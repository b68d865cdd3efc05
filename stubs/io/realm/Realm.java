// Stand-in for the Realm object store (only Realm 10 is served, and it needs an Android-only
// native library): one in-memory store for the process. Stored objects are the very instances
// handed in, so they stay live; copyToRealmOrUpdate replaces a stored object with the same
// @PrimaryKey value and stores the objects it links to as well.
package io.realm;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;

public class Realm {

    /** Stored objects by class, in the order they were first stored. Guarded by Realm.class. */
    private static final Map<Class<?>, List<RealmObject>> store = new LinkedHashMap<>();

    private static RealmConfiguration defaultConfiguration;

    private final RealmConfiguration configuration;

    private boolean autoRefresh;

    private boolean closed;

    public interface Transaction {
        void execute(Realm realm);
    }

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
    }

    public static synchronized void init(Context context) {
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized Realm getDefaultInstance() {
        return new Realm(defaultConfiguration);
    }

    /** The store lives in memory, so there is nothing to compact. */
    public static boolean compactRealm(RealmConfiguration configuration) {
        return true;
    }

    /** Empties the store (the whole realm of the process). */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        synchronized (Realm.class) {
            store.clear();
        }
        return true;
    }

    /** The store is always current, so this only records the flag. */
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }

    public void close() {
        closed = true;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        synchronized (Realm.class) {
            put(object, new IdentityHashMap<Object, Boolean>());
        }
        return object;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz);
    }

    /** Stores the object, replacing one with the same primary key, then the objects it links to. */
    private static void put(RealmObject object, Map<Object, Boolean> visited) {
        if (visited.put(object, Boolean.TRUE) != null) {
            return;
        }
        List<RealmObject> table = store.get(object.getClass());
        if (table == null) {
            table = new ArrayList<>();
            store.put(object.getClass(), table);
        }
        Field primaryKey = null;
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                primaryKey = field;
            }
        }
        int index = -1;
        for (int i = 0; i < table.size(); i++) {
            RealmObject stored = table.get(i);
            if (stored == object
                    || (primaryKey != null && Objects.equals(read(primaryKey, stored), read(primaryKey, object)))) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            table.set(index, object);
        } else {
            table.add(object);
        }
        for (Field field : fields(object.getClass())) {
            Object value = read(field, object);
            if (value instanceof RealmObject) {
                put((RealmObject) value, visited);
            } else if (value instanceof RealmList) {
                for (Object element : (RealmList<?>) value) {
                    if (element instanceof RealmObject) {
                        put((RealmObject) element, visited);
                    }
                }
            }
        }
    }

    static synchronized void remove(RealmObject object) {
        List<RealmObject> table = store.get(object.getClass());
        if (table != null) {
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    return;
                }
            }
        }
    }

    /** A snapshot of the stored objects of one class. */
    static synchronized <E extends RealmObject> List<E> objects(Class<E> clazz) {
        List<E> result = new ArrayList<>();
        List<RealmObject> table = store.get(clazz);
        if (table != null) {
            for (RealmObject object : table) {
                result.add(clazz.cast(object));
            }
        }
        return result;
    }

    /** The persisted fields of a model class: its own and its superclasses', not static or transient. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> result = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) == 0) {
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
