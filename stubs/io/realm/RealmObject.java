// Stand-in for the Realm object store: base class of the stored models. It declares no fields,
// so Gson's exclusion of RealmObject fields has nothing to skip.
package io.realm;

public abstract class RealmObject {

    /** Removes this object from the store. */
    public final void deleteFromRealm() {
        Realm.remove(this);
    }
}
