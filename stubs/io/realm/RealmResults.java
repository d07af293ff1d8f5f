// Stand-in for Realm's RealmResults (in-memory object store; see Realm.java): the stored objects
// a query found, as a list.
package io.realm;

import java.util.ArrayList;

public class RealmResults<E> extends ArrayList<E> {
    private final Realm.Store store;

    RealmResults(Realm.Store store) {
        this.store = store;
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(store, this);
    }

    public boolean deleteAllFromRealm() {
        synchronized (store) {
            for (Object o : this) {
                store.remove(o);
            }
        }
        boolean deleted = !isEmpty();
        clear();
        return deleted;
    }
}
