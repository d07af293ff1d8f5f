// Stand-in for Realm's RealmObject (the Realm database's native core runs only on Android, so an
// in-memory object store stands in for it here). Base class of the stored entities.
package io.realm;

public abstract class RealmObject {
}
