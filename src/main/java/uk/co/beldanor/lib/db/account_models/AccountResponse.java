/*
 * Pairs a success string with one Account.
 */
package uk.co.beldanor.lib.db.account_models;

public class AccountResponse {
    public String success;
    public Account account;
}
