/*
 * Wraps a single String as a Realm object so that it can be held in a RealmList.
 */
package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;

public class RealmString extends RealmObject {

    private String val;

    /**
     * Realm needs a public no-argument constructor to build instances.
     */
    public RealmString() {
    }

    public RealmString(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
