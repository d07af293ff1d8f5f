// Stand-in for Realm (io.realm): Realm's native core and bytecode transformer run only on Android,
// so this is a plain in-memory object store. Objects handed back by queries are the stored ones
// (a setter changes the stored row); copyToRealmOrUpdate matches on the @PrimaryKey field;
// copyFromRealm gives detached copies; a store opened with another encryption key is refused with
// RealmFileException. Writes apply at once, so a transaction only marks its bounds: cancelling one
// undoes nothing.
package io.realm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmFileException;

public class Realm {
    private static final Map<String, Store> stores = new HashMap<>();
    private static RealmConfiguration defaultConfiguration;

    private final Store store;
    private boolean closed;
    private boolean inTransaction;

    private Realm(Store store) {
        this.store = store;
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static synchronized RealmConfiguration getDefaultConfiguration() {
        return defaultConfiguration;
    }

    /**
     * With no default configuration set, this stub fails with a NullPointerException, where Realm
     * throws IllegalStateException.
     */
    public static synchronized Realm getDefaultInstance() {
        Store store = stores.get(defaultConfiguration.name);
        if (store == null) {
            store = new Store(defaultConfiguration.key);
            stores.put(defaultConfiguration.name, store);
        } else if (!Arrays.equals(store.key, defaultConfiguration.key)) {
            throw new RealmFileException("Could not open " + defaultConfiguration.name + ": wrong encryption key");
        }
        return new Realm(store);
    }

    public static synchronized boolean deleteRealm(RealmConfiguration configuration) {
        return stores.remove(configuration.name) != null;
    }

    /**
     * The candidates are copied when where is called, so objects stored after that and before
     * findAll are missed; Realm evaluates the query at findAll.
     */
    public <E> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(store, store.all(clazz));
    }

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    public void cancelTransaction() {
        inTransaction = false;
    }

    public boolean isInTransaction() {
        return inTransaction;
    }

    @SuppressWarnings("unchecked")
    public <E> E copyToRealmOrUpdate(E object) {
        synchronized (store) {
            return (E) store.put(object);
        }
    }

    public <E> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> stored = new ArrayList<>();
        for (E object : objects) {
            stored.add(copyToRealmOrUpdate(object));
        }
        return stored;
    }

    @SuppressWarnings("unchecked")
    public <E> E copyFromRealm(E object) {
        synchronized (store) {
            return (E) copy(object);
        }
    }

    public <E> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        for (E object : objects) {
            copies.add(copyFromRealm(object));
        }
        return copies;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Closing only sets the flag, and this stub still serves calls on a closed instance, which
     * Realm rejects with IllegalStateException.
     */
    public void close() {
        closed = true;
    }

    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (!Modifier.isStatic(f.getModifiers())) {
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
        }
        return fields;
    }

    /** Deep copy of an entity: lists and linked objects are copied too. */
    static Object copy(Object value) {
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object o : (RealmList<?>) value) {
                list.add(copy(o));
            }
            return list;
        }
        if (!(value instanceof RealmObject)) {
            return value;
        }
        try {
            java.lang.reflect.Constructor<?> constructor = value.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            Object result = constructor.newInstance();
            copyFields(value, result);
            return result;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void copyFields(Object from, Object to) throws IllegalAccessException {
        for (Field f : fields(from.getClass())) {
            f.set(to, copy(f.get(from)));
        }
    }

    /** One store: every stored object of each class, in insertion order. */
    static class Store {
        final byte[] key;
        private final Map<Class<?>, List<Object>> objects = new LinkedHashMap<>();

        Store(byte[] key) {
            this.key = key;
        }

        synchronized List<Object> all(Class<?> clazz) {
            return new ArrayList<>(objects.getOrDefault(clazz, new ArrayList<>()));
        }

        synchronized Object put(Object object) {
            List<Object> list = objects.computeIfAbsent(object.getClass(), c -> new ArrayList<>());
            Field key = null;
            for (Field f : fields(object.getClass())) {
                if (f.isAnnotationPresent(PrimaryKey.class)) {
                    key = f;
                }
            }
            try {
                for (Object stored : list) {
                    if (stored == object) {
                        return stored;
                    }
                    if (key != null && Objects.equals(key.get(stored), key.get(object))) {
                        copyFields(object, stored);
                        return stored;
                    }
                }
                Object stored = copy(object);
                list.add(stored);
                return stored;
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }

        synchronized void remove(Object object) {
            List<Object> list = objects.get(object.getClass());
            if (list != null) {
                list.removeIf(o -> o == object);
            }
        }
    }
}
