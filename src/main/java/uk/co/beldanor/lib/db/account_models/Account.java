/*
 * Stores an account as a Realm object, together with its users and its list of detail fields,
 * keyed by id. detailsToJsonArray turns the detail answers into a single JSON text.
 */
package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * currentUser is a single AccountUser link, and users holds the full list, so the same user can
 * appear in both.
 */
public class Account extends RealmObject {

    @PrimaryKey
    public String id;
    public String ref;
    public String name;
    public String type;
    public RealmList<AccountDetail> account_fields;
    public AccountUser currentUser;
    public RealmList<AccountUser> users;
    public String account_identifier;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public RealmList<AccountDetail> getAccountFields() {
        return account_fields;
    }

    public String getAccountIdentifier() {
        return account_identifier;
    }

    /**
     * Maps each detail id to its answer and returns the result as a JSON object string. If two
     * details share an id, the later one overwrites the earlier one in the HashMap. A null or
     * empty list returns "".
     */
    public String detailsToJsonArray() {
        if (account_fields != null && account_fields.size() != 0) {
            HashMap<String, String> jsonInnerArray = new HashMap<>();
            for (AccountDetail accountDetail : account_fields) {
                jsonInnerArray.put(accountDetail.id, accountDetail.answer);
            }
            JSONObject jsonObject = new JSONObject(jsonInnerArray);
            return jsonObject.toString();
        }
        return "";
    }

}
