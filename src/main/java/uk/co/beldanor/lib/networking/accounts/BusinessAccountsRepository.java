/*
 * Stores business accounts and their users in Realm, and fetches them from the remote API through
 * the Retrofit ICabbiAPI service. Reads and writes use the Realm passed to the constructor, each
 * write in its own transaction, so the caller owns that Realm and its thread. The two network
 * methods enqueue calls with the uuid and taxi company id read once at construction. They post
 * every result to the main looper, and turn a non-successful HTTP response or a success flag of
 * "0" into onFailure with a short message.
 */
package uk.co.beldanor.lib.networking.accounts;

import android.os.Handler;

import io.realm.Realm;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountDetail;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;

public class BusinessAccountsRepository {

    public Realm realm;
    private final String uuid;
    private final String taxiCompanyId;
    private ICabbiAPI iCabbiAPI;
    private Settings settings;


    /**
     * Settings values are read once here, so a later change to the uuid or company id is not seen
     * by this instance.
     */
    public BusinessAccountsRepository(Realm realm) {
        settings = AmberApp.getSettings();
        this.realm = realm;
        iCabbiAPI = ICabbiServiceProvider.createService(ICabbiAPI.class, AmberApp.getInstance(), false);
        this.uuid = settings.obtainUuid();
        taxiCompanyId = AmberApp.getSettings().getTaxiCompanyId();
    }


    public Account findAccountById(final String id) {
        // Returns null when no account has that id.
        return realm.where(Account.class).equalTo("id", id).findFirst();
    }


    public void deleteAccount(final Account account) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // The account must be a managed object from this Realm; it is removed inside the
                // transaction.
                account.deleteFromRealm();
            }
        });
    }


    public List<Account> findAccounts() {
        // findAll returns Realm's live results, which reflect later writes and are tied to the
        // Realm's thread.
        return realm.where(Account.class).findAll();
    }


    public AccountUser findUserById(String user_id) {
        return realm.where(AccountUser.class).equalTo("user_id", user_id).findFirst();
    }


    public void saveAccount(final Account account) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // copyToRealmOrUpdate inserts or overwrites by primary key, so saving an account
                // whose id already exists replaces the stored one.
                realm.copyToRealmOrUpdate(account);
            }
        });
    }


    public void updateAccountFields(final Account updateAccount) {
        // Looked up before the transaction; if no stored account has this id, originalAccount is
        // null and the transaction fails.
        final Account originalAccount = realm
                .where(Account.class)
                .equalTo("id", updateAccount.id)
                .findFirst();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {

                // Must run before the clear below, because it reads the stored details that clear
                // removes from the list.
                getValuesFromMatchingDetails();

                // Replaces the stored list with the updated details, which now carry the stored
                // answers; stored details missing from the update drop out of the list.
                originalAccount.account_fields.clear();
                for (AccountDetail accountDetail : updateAccount.account_fields) {
                    originalAccount.account_fields.add(accountDetail);
                }
            }

            // Copies the stored answers into the matching updated details
            private void getValuesFromMatchingDetails() {
                AccountDetail accountDetail;
                for (int x = 0; x < updateAccount.account_fields.size(); x++) {
                    accountDetail = updateAccount.account_fields.get(x);
                    AccountDetail matchingDetail = findMatchingAccountDetail(x, accountDetail.id);

                    if (matchingDetail != null) {
                        // E.g. a stored detail with id "7" and answer "ABC", matched by an updated
                        // detail with id "7", leaves the updated detail holding "ABC"; updated
                        // details with no stored match keep their own answer.
                        accountDetail.answer = matchingDetail.answer;
                    }
                }
            }

            // Linear search by id over the stored details; returns the first match, or null if
            // none matches.
            private AccountDetail findMatchingAccountDetail(int x, String updatedAccountDetailId) {
                for (int origCount = 0; origCount < originalAccount.account_fields.size(); origCount++) {
                    AccountDetail detail = originalAccount.account_fields.get(origCount);

                    if (updatedAccountDetailId.equals(detail.id)) {
                        return detail;
                    }
                }
                return null;
            }

        });
    }


    public void saveAccountUser(final AccountUser userToSave) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.copyToRealmOrUpdate(userToSave);
            }
        });
    }


    public void getAccountByIdentifier(String account_identifier, final Callback<AccountResponse> callback) {
        iCabbiAPI.loadAccount(account_identifier, uuid, taxiCompanyId)
                .enqueue(new Callback<AccountResponse>() {

                    // Created when this callback is built and bound to the main looper, so both
                    // branches below hand results to the caller on the main thread.
                    Handler mainHandler = new Handler(AmberApp.getInstance().getMainLooper());

                    @Override
                    public void onResponse(final Call<AccountResponse> call, final Response<AccountResponse> response) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Any non-2xx code, including a 403, is reported as "Failed
                                // Network".
                                if (!response.isSuccessful()) {
                                    callback.onFailure(call, new Throwable("Failed Network"));
                                } else {
                                    // A success value of "0", compared ignoring case, means the
                                    // server rejected the identifier.
                                    if (response.body().success.equalsIgnoreCase("0")) {
                                        callback.onFailure(call, new Throwable("Invalid Account"));
                                    } else {
                                        callback.onResponse(call, response);
                                    }
                                }
                            }
                        });
                    }


                    @Override
                    public void onFailure(Call<AccountResponse> call, final Throwable throwable) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Transport failures hand the caller's callback null instead of
                                // the call.
                                callback.onFailure(null, throwable);
                            }
                        });
                    }
                });
    }


    /**
     * Follows the same flow as getAccountByIdentifier, except that a success flag of "0" is
     * reported as "Invalid User".
     */
    public void validateAccountUser(String account_id, String user_id, String password, final Callback<AccountUserResponse> callback) {
        iCabbiAPI.authenticateAccountUser(account_id, uuid, taxiCompanyId, user_id, password)
                .enqueue(new Callback<AccountUserResponse>() {

                    Handler mainHandler = new Handler(AmberApp.getInstance().getMainLooper());

                    @Override
                    public void onResponse(final Call<AccountUserResponse> call, final Response<AccountUserResponse> response) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!response.isSuccessful()) {
                                    callback.onFailure(call, new Throwable("Failed Network"));
                                } else {
                                    if (response.body().success.equalsIgnoreCase("0")) {
                                        callback.onFailure(call, new Throwable("Invalid User"));
                                    } else {
                                        callback.onResponse(call, response);
                                    }
                                }
                            }
                        });
                    }


                    @Override
                    public void onFailure(Call<AccountUserResponse> call, final Throwable throwable) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(null, throwable);
                            }
                        });
                    }

                });

    }


}
