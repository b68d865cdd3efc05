// Stand-in for the Realm object store: the list type of model fields; a plain list that Gson can
// fill through its no-argument constructor.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
