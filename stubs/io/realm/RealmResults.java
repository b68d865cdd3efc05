// Stand-in for the Realm object store: live query results; every read runs the query again, so
// the list follows later changes to the store.
package io.realm;

import java.util.AbstractList;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final RealmQuery<E> query;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
    }

    @Override
    public E get(int index) {
        return query.matches().get(index);
    }

    @Override
    public int size() {
        return query.matches().size();
    }

    public E first() {
        List<E> matches = query.matches();
        if (matches.isEmpty()) {
            throw new IndexOutOfBoundsException("No results were found.");
        }
        return matches.get(0);
    }
}
