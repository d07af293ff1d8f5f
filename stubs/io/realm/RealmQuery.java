// Stand-in for Realm's RealmQuery (in-memory object store; see Realm.java). Conditions are joined
// by "and"; or() starts another group, and an object matches when every condition of one group
// holds; as in Realm, or() needs a condition before it. A field path such as "list.field" holds
// when any element of the list matches.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

public class RealmQuery<E> {
    private final Realm.Store store;
    private final Collection<?> source;
    private final List<List<Predicate<Object>>> groups = new ArrayList<>();

    RealmQuery(Realm.Store store, Collection<?> source) {
        this.store = store;
        this.source = source;
        groups.add(new ArrayList<>());
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, v -> Objects.equals(v, value));
    }

    /**
     * A null value matches nothing here, while Realm's equalTo with null matches null fields; a
     * field of another type gives false, where Realm throws IllegalArgumentException.
     */
    public RealmQuery<E> equalTo(String field, Integer value) {
        return add(field, v -> v instanceof Number && value != null && ((Number) v).longValue() == value.longValue());
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return add(field, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> in(String field, String[] values) {
        return add(field, v -> Arrays.asList(values).contains(v));
    }

    public RealmQuery<E> in(String field, Integer[] values) {
        return add(field, v -> {
            for (Integer value : values) {
                if (v instanceof Number && ((Number) v).longValue() == value.longValue()) {
                    return true;
                }
            }
            return false;
        });
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, Objects::nonNull);
    }

    public RealmQuery<E> or() {
        if (groups.get(groups.size() - 1).isEmpty()) {
            throw new UnsupportedOperationException("Missing left-hand side of OR");
        }
        groups.add(new ArrayList<>());
        return this;
    }

    /**
     * findAll here returns a fixed list that later writes don't change, whereas Realm's results
     * update live.
     */
    @SuppressWarnings("unchecked")
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>(store);
        for (Object o : source) {
            if (matches(o)) {
                results.add((E) o);
            }
        }
        return results;
    }

    public E findFirst() {
        RealmResults<E> results = findAll();
        return results.isEmpty() ? null : results.get(0);
    }

    private boolean matches(Object o) {
        for (List<Predicate<Object>> group : groups) {
            boolean all = true;
            for (Predicate<Object> p : group) {
                all &= p.test(o);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private RealmQuery<E> add(String path, Predicate<Object> test) {
        groups.get(groups.size() - 1).add(o -> holds(o, path, test));
        return this;
    }

    private static boolean holds(Object o, String path, Predicate<Object> test) {
        int dot = path.indexOf('.');
        Object value = read(o, dot < 0 ? path : path.substring(0, dot));
        if (dot < 0) {
            return test.test(value);
        }
        if (value instanceof Collection) {
            for (Object element : (Collection<?>) value) {
                if (element != null && holds(element, path.substring(dot + 1), test)) {
                    return true;
                }
            }
            return false;
        }
        return value != null && holds(value, path.substring(dot + 1), test);
    }

    private static Object read(Object o, String name) {
        for (Field f : Realm.fields(o.getClass())) {
            if (f.getName().equals(name)) {
                try {
                    return f.get(o);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + o.getClass().getName());
    }
}
