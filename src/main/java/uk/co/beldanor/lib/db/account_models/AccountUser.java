/*
 * Stores a Realm user record with contact details, payment and notification settings, and
 * credentials.
 */
package uk.co.beldanor.lib.db.account_models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class AccountUser extends RealmObject {

    public String id;
    public String email;
    public String name;
    public String phone;

    public String payment_type;
    public boolean bookingreceipts;
    public int sms;

    public boolean isAuthenticated;
    public String password;

    /**
     * The primary key is user_id, not id, so id values may repeat.
     */
    @PrimaryKey
    public String user_id;
}
