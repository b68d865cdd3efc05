package uk.co.beldanor.lib.activities.accounts;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessListFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.WelcomeFragment;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.common.base.KeyboardUtils;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.view.AccountIDDialog;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class BusinessAccountsActivity extends AmberActivity
        implements WelcomeFragment.OnFragmentInteractionListener,
        BusinessListFragment.OnListFragmentInteractionListener,
        BusinessAccountAuthFragment.OnFragmentInteractionListener {


    private List<Account> accounts = new ArrayList<>();
    private AccountIDDialog dialog;

    public Realm realm;
    public BusinessAccountsRepository businessAccountsRepository;
    public DrawerHelper drawerHelper;


    public static void show(Context context) {

        Intent intent = new Intent(context, BusinessAccountsActivity.class);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_business_account);


        // Initiate Realm
        realm = Realm.getDefaultInstance();
        realm.setAutoRefresh(true);

        // Setup our repository
        businessAccountsRepository = new BusinessAccountsRepository(realm);

        // Get any existing accounts
        accounts = businessAccountsRepository.findAccounts();

        // setup the drawer layout
        drawerHelper = bootstrapDrawer();

        // set the initial title
        drawerHelper.setTitle(getString(R.string.business_account));

        // setup our initial fragments
        setupFragment();
    }

    void setupFragment(){
        if (accounts.size() <= 0) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, WelcomeFragment.newInstance(), String.valueOf(WelcomeFragment.class.getSimpleName())).commit();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, BusinessListFragment.newInstance(), String.valueOf(BusinessListFragment.class.getSimpleName())).commit();
        }
    }

    /**
     * Reusable two step control method to move back (or forward)
     * through fragments, using a back stack.
     *
     * @param fragment destination fragment
     * @param tag name of the back stack entry
     */
    void moveToFragment(Fragment fragment, String tag) {
        getSupportFragmentManager()
                .beginTransaction()
                .addToBackStack(tag)
                .replace(R.id.fragment_container, fragment, fragment.getClass().getSimpleName())
                .commit();
    }




    /**
     * Networking method
     * Make an Api call to look up the account by identifier
     * if success, store the account with its identifier, dismiss the dialog and
     * move to the auth frag
     * else post error
     * @param account_identifier
     */
    public void getAccountByID(final String account_identifier) {

            // try to retrieve an account with the requested identifier
            businessAccountsRepository.getAccountByIdentifier(account_identifier, new Callback<AccountResponse>() {
                @Override
                public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {

                    // a reply after this screen is destroyed (e.g. rotated) is dropped; its Realm is closed
                    if (isDestroyed()) return;

                    // Auth call returned
                    AccountResponse accountResponse = response.body();

                    // no account in the response. Post the failure message.
                    if (accountResponse == null || accountResponse.account == null) {
                        dialog.setAccountIDError(getString(R.string.account_error));
                        return;
                    }

                    // Store the current request and it's relevant tags in a new account and add it to realm
                    Account account = accountResponse.account;
                    account.account_identifier = account_identifier;
                    businessAccountsRepository.saveAccount(account);


                    // Remove the notification on the dialog
                    dialog.removeAccountIDError();

                    // Dismiss the dialog
                    dialog.dismissAccountIDDialog();

                    // Move to the auth fragment
                    moveToFragment(BusinessAccountAuthFragment.newInstance(account, false), String.valueOf(WelcomeFragment.class));
                }

                @Override
                public void onFailure(Call<AccountResponse> call, Throwable t) {

                    // the network call returned an error. Post the failure message.
                    dialog.setAccountIDError(getString(R.string.account_error));
                    CrashlyticsWrapper.logException(t);
                }
            });
    }

    /**
     * <h2>Contact the API over the network</h2>
     * <p>Determine if the credentials passed, match an existing account / user combination.</p>
     * <p><strong>Success:</strong> The account user in question is added to realm along with their account</p>
     * <p><strong>Failure:</strong> Set an error on the {@link BusinessAccountAuthFragment} accountPasswordWrapper}</p>
     * @param account {@link Account} the account to select the user from
     * @param userId {@link AccountUser} id the accounts user we would like to verify
     * @param password {@link String} password attempt to authorize with
     * @param fragment The fragment to post errors to
     */
    public void getAccountUserByPW(final Account account, String userId, final String password, final BusinessAccountAuthFragment fragment) {

                    // ask the API to validate the user's credentials
                    businessAccountsRepository.validateAccountUser(account.id,userId,password, new Callback<AccountUserResponse>() {
                @Override
                public void onResponse(Call<AccountUserResponse> call, Response<AccountUserResponse> response) {

                    // a reply after this screen is destroyed (e.g. rotated) is dropped; its Realm is closed
                    if (isDestroyed()) return;

                    // Auth call returned
                    final AccountUserResponse accountUserResponse = response.body();

                    // no user in the response. Post the failure message.
                    if (accountUserResponse == null || accountUserResponse.accountUser == null) {
                        fragment.setError(getString(R.string.account_error));
                        return;
                    }


                    // Add the new authed user to realm
                    try {
                        businessAccountsRepository.saveAccountUser(accountUserResponse.accountUser);

                            businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(@NonNull Realm realm) {
                                    AccountUser user = businessAccountsRepository.findUserById(accountUserResponse.accountUser.user_id);
                                    user.isAuthenticated = true;
                                    user.password = password;
                                    account.currentUser = user;
                                }
                            });
                    } catch (Exception e) {
                        Timber.d(e.getMessage());
                        fragment.setError(getString(R.string.account_error));
                        return;
                    }

                    fragment.removeError();
                    moveToListFragment();

                }

                @Override
                public void onFailure(Call<AccountUserResponse> call, Throwable t) {

                    // the network call returned an error. Post the failure message.
                    fragment.setError(getString(R.string.account_error));
                    CrashlyticsWrapper.logException(t);
                }
            });
    }

    @Override
    public void checkPermissions() {

    }

    @Override
    public void onPermissionDenied(@NonNull String permission) {

    }

    /**
     * Callback for {@link BusinessAccountAuthFragment.OnFragmentInteractionListener#onBusinessAuth_ValidateLogin(Account, String, String)}
     * @param account {@link Account} the account in question
     * @param userId {@link AccountUser} id
     * @param password attempt
     */
    @Override
    public void onBusinessAuth_ValidateLogin(Account account, String userId, String password) {

        // Get the frag by tag
        BusinessAccountAuthFragment fragment = (BusinessAccountAuthFragment) getSupportFragmentManager().findFragmentByTag(BusinessAccountAuthFragment.class.getSimpleName());

        // check if a password was entered
        if(password.length() > 0 ) {

            // we have an account and a password. Try to authorize
            getAccountUserByPW(account, userId, password, fragment);

        } else {

            // no pw. Warn of incomplete fields
            fragment.setError(getString(R.string.enter_password));
        }
    }

    /**
     * Callback for {@link BusinessListFragment.OnListFragmentInteractionListener#onBusinessListFragmentInteraction(Account)}
     * @param account {@link Account} the clicked list item from the list
     */
    @Override
    public void onBusinessListFragmentInteraction(Account account) {

        // move to the auth fragment and sign in
        moveToFragment(BusinessAccountAuthFragment.newInstance(account, false), String.valueOf(BusinessListFragment.class));
    }

    /**
     * Callback for {@link BusinessListFragment.OnListFragmentInteractionListener#onBusinessListFragmentAdd()}
     * Check for an existing account and move to the welcome fragment, or prompt for the next account to add
     */
    @Override
    public void onBusinessListFragmentAdd() {
        if(accounts.size() > 0) {
            dialog = AccountIDDialog.setupAccountIDDialog(this, new AccountIDDialog.Callback() {
                @Override
                public void onSuccess(String identifier) {

                    // identifier is cool so verify the account
                    getAccountByID(identifier);
                }
            });
        } else {
                    // move to the welcome fragment
                    moveToFragment(WelcomeFragment.newInstance(), String.valueOf(BusinessListFragment.class));
        }
    }

    /**
     * Callback for {@link WelcomeFragment.OnFragmentInteractionListener#onWelcomeFragment_promptForAccountID()}
     */
    @Override
    public void onWelcomeFragment_promptForAccountID() {
        dialog = AccountIDDialog.setupAccountIDDialog(this, new AccountIDDialog.Callback() {
            @Override
            public void onSuccess(String identifier) {

                // identifier is cool so verify the account
                getAccountByID(identifier);
            }
        });
    }

    /**
     * Callback for {@link BusinessAccountAuthFragment.OnFragmentInteractionListener#onBusinessAuth_deleteAccount(Account)}
     * @param account {@link Account} the account to delete
     */
    @Override
    public void onBusinessAuth_deleteAccount(Account account) {

        // delete the requested account
        businessAccountsRepository.deleteAccount(account);

        // return to list
        moveToListFragment();
    }
    private void moveToListFragment() {
        hideKeyboard();

        // move the list fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // clear the whole back stack
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_container,BusinessListFragment.newInstance())
                .commit();
    }
    /**
     * Hide the on screen keyboard if a view has focus.
     */
    private void hideKeyboard() {
        KeyboardUtils.tryToHideSoftKeyboard(this);
    }

    /**
     * Close the Realm instance
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        realm.close();
    }

    /**
     * Restore the title after going back
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        drawerHelper.setTitle(getString(R.string.business_accounts));
    }
}
