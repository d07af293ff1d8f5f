// Stand-in for Realm's @PrimaryKey (in-memory object store; see io/realm/Realm.java): the field
// that decides whether copyToRealmOrUpdate updates a stored object or adds one.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
