// Stand-in for Realm's RealmFileException (in-memory object store; see io/realm/Realm.java):
// thrown when data stored with one encryption key is opened with another.
package io.realm.exceptions;

public class RealmFileException extends RuntimeException {
    public RealmFileException(String message) {
        super(message);
    }
}
