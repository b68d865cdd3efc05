/*
 * Pairs a success string with one AccountUser.
 */
package uk.co.beldanor.lib.db.account_models;

public class AccountUserResponse {
    public String success;
    public AccountUser accountUser;
}
