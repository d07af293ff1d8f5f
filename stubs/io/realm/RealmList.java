// Stand-in for Realm's RealmList (in-memory object store; see Realm.java): a plain list.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
