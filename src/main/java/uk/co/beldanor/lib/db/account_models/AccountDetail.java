/*
 * Stores one account detail question as a Realm object: its title, answer, validation regex and
 * its allowed values.
 */
package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AccountDetail extends RealmObject {
    @PrimaryKey
    public String id;
    public String title;
    public String answer;
    public String description;
    public String type;
    /**
     * required and active are stored as ints, not booleans, and getRequired returns the raw int.
     */
    public int required;
    public String regex;
    public int active;
    /**
     * The allowed values are wrapped in RealmString so they can sit in a RealmList.
     */
    public RealmList<RealmString> values;

    public String getTitle() {
        return title;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public int getRequired() {
        return required;
    }

    public RealmList<RealmString> getValues() {
        return values;
    }
}
