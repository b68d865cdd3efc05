package uk.co.beldanor.lib.activities.accounts.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * A {@link DialogFragment} subclass for verifying an account user's password.
 * Activities that contain this fragment must implement the
 * {@link BusinessAccountAuthFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class BusinessAccountAuthFragment extends DialogFragment {

    private static final String ARG_ACCOUNT = "arg_account";
    private static final String ARG_DIALOG = "arg_dialog";

    private Account account;
    private String accountId;

    private BusinessAccountsRepository businessAccountsRepository;

    private boolean isShownAsDialog;
    private TextInputLayout accountPasswordWrapper;
    private OnFragmentInteractionListener mListener;
    private List<String> userNames;
    private String currentUser;


    public BusinessAccountAuthFragment() {}

    /**
     * Store the account id and display mode within the arguments bundle
     * @param account {@link Account} the account to handle
     * @param isDialog whether to diplay as a dialog
     * @return A new instance of fragment {@link BusinessAccountAuthFragment}.
     */
    public static BusinessAccountAuthFragment newInstance(Account account, boolean isDialog) {
        BusinessAccountAuthFragment fragment = new BusinessAccountAuthFragment();
        Bundle args = new Bundle();

        // Put arg pairs into the bundle
        args.putString(ARG_ACCOUNT, account.id);
        args.putBoolean(ARG_DIALOG, isDialog);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Retrieve the arg pairs and apply them to fields

            // Get the account
            accountId = getArguments().getString(ARG_ACCOUNT);

            // Display as dialog?
            isShownAsDialog = getArguments().getBoolean(ARG_DIALOG, false);
            setShowsDialog(isShownAsDialog);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // get the repository from the hosting activity
        if(isShownAsDialog) {
            businessAccountsRepository = ((BookingActivity)getActivity()).businessAccountsRepository;
        } else {
            businessAccountsRepository = ((BusinessAccountsActivity)getActivity()).businessAccountsRepository;
            ((BusinessAccountsActivity)getActivity()).drawerHelper.setTitle(R.string.verify_details);

            //Set Option Menu in Fragment
            setHasOptionsMenu(true);
        }

        // look up the account and its user names
        account = businessAccountsRepository.findAccountById(accountId);
        userNames = getUsernamesFromAccount(false);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_business_account_auth, container, false);


        if(isShownAsDialog)
        {
            // setup a dummy toolbar
            setupToolbar(view);
        }

        // setup our header
        setupAccountHeader(view);

        // tint our drawables
        tintDrawables(view);

        // setup the user selector
        setupSpinner(view);

        // setup the verify button
        setupVerificationButton(view);

        return view;
    }

    /**
     * Tint drawables to match the brand colour
     * @param view
     */
    private void tintDrawables(View view) {

        // tint the password drawable
        accountPasswordWrapper = (TextInputLayout) view.findViewById(R.id.account_password_wrapper);
        Drawable passwordDrawable = UiUtils.getTintedDrawable(getContext(), getResources(), R.drawable.ic_lock, R.color.accent);
        passwordDrawable.setBounds(0, 0, 60, 60);
        if(accountPasswordWrapper.getEditText() !=null) accountPasswordWrapper.getEditText().setCompoundDrawables(passwordDrawable, null, null, null);

        // tint the account selector's drawable
        Drawable tintedDrawable = UiUtils.getTintedDrawable(getContext(), getResources(), R.drawable.ic_person, R.color.accent);
        AutoCompleteTextView accountSpinner = (AutoCompleteTextView) view.findViewById(R.id.account_spinner);
        tintedDrawable.setBounds(0, 0, 60, 60);
        accountSpinner.setCompoundDrawables(tintedDrawable, null, null, null);
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.auth_toolbar);
        toolbar.setTitle(getString(R.string.verify_details));
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setVisibility(View.VISIBLE);

        // Allow the user to close the dialog
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
               dismiss();
                return true;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        // safety check
        if (dialog != null) {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Update the header with the account's name
     * @param view base layout
     */
    private void setupAccountHeader(View view) {
        // update the account name header to reflect the current account
        ((TextView) view.findViewById(R.id.header_account_name)).setText(account.name);
    }

    /**
     * Attach an onClick listener to launch a password checker
     * @param view base layout
     */
    private void setupVerificationButton(View view) {

        // attach an onClick to verify a password is valid
        Button accountVerifyBtn = (Button) view.findViewById(R.id.account_verify_btn);
        accountVerifyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    validateField(accountPasswordWrapper);
            }
        });
    }

    /**
     * Request Password validation for the active account / account user
     * @param wrapper PasswordWrapper
     * @return Account and password credentials have been passed
     */
    boolean validateField(TextInputLayout wrapper) {

        String password =  wrapper.getEditText().getText().toString();

        // the user name is read as the selector shows it, so a typed name counts as a tapped one
        currentUser = ((AutoCompleteTextView) getView().findViewById(R.id.account_spinner)).getText().toString();
        int position = userNames.indexOf(currentUser);

        // the current user must be one of the account's users
        if(position == -1) {
            setError(getString(R.string.account_error));
            return false;
        } else {

            // Pass the credentials to the listener
            mListener.onBusinessAuth_ValidateLogin(account, account.users.get(position).user_id, password);
            return true;
        }
    }

    /**
     * Helper method to be called by the containing activity, rather than widgly about with the layout ourselves
     * @param error the error
     */
    public void setError(String error) {
        accountPasswordWrapper.setErrorEnabled(true);
        accountPasswordWrapper.setError(error);
        accountPasswordWrapper.getEditText().setError(error);
    }

    /**
     * Hide the current error
     */
    public void removeError() {
        accountPasswordWrapper.setError(null);
        accountPasswordWrapper.setErrorEnabled(false);
    }

    /**
     * Setup a spinner with a list of user names and a listener to update the current username
     * based on the item selected
     * @param view base layout
     */
    private void setupSpinner(final View view) {

        // the account user spinner. Holds a list of account holders
        final AutoCompleteTextView accountSpinner = (AutoCompleteTextView) view.findViewById(R.id.account_spinner);

        // how many characters must be typed before suggestions are shown
        accountSpinner.setThreshold(1);

            // Create the user list adapter
            final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_dropdown_item, userNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            accountSpinner.setAdapter(adapter);

            // user is definitely selecting an item
            accountSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                    // remember the chosen user name
                    currentUser = (String) adapterView.getItemAtPosition(i);
                }
            });

            // a selection was made
            accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                /**
                 * When an item is selected, store its user name for later retrieval
                 * @param adapterView adapterView
                 * @param view view
                 * @param i position
                 * @param l row id
                 */
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    currentUser = (String) adapterView.getItemAtPosition(i);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });

            // Add the current user's details to the fields
            addCurrentDetailsToView(accountSpinner, getUsernamesFromAccount(true));
    }

    @NonNull
    private List<String> getUsernamesFromAccount(boolean isSorted) {

        // Gather all usernames from account
        List<String> userNames = new ArrayList<>();
        for (AccountUser accountUser : account.users) {
            userNames.add(accountUser.name);
        }

        // check if we we should sort the array
        if(isSorted) {
            Collections.sort(userNames);
        }
        return userNames;
    }

    private void addCurrentDetailsToView(AutoCompleteTextView accountSpinner, List<String> userNames) {

        // if there is a current user, add their details to the textviews
        if(account.currentUser != null) {
            currentUser = account.currentUser.name;
            accountSpinner.setText(account.currentUser.name);
            accountPasswordWrapper.getEditText().setText(account.currentUser.password);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson<a href= "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        void onBusinessAuth_ValidateLogin(Account account,  String identifier, String password);

        void onBusinessAuth_deleteAccount(Account account);
    }

    //***********************************************************************************
    // Add the delete icon to the action bar menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        tintBinItem(menu, inflater);
    }

    private void tintBinItem(Menu menu, MenuInflater inflater) {
        // bin icon
        inflater.inflate(R.menu.account_update_menu,menu);
        Drawable bin = DrawableCompat.wrap(menu.findItem(R.id.action_delete).getIcon());
        menu.findItem(R.id.action_delete).setIcon(bin);
    }
    /**
     * Listen for a click on the action_delete menu button
     * @param item action bar menu item
     * @return whether the click was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_delete) {
            showAlertDialog();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Prompt user they are about to delete
     *
     */
    public void showAlertDialog() {
        new AlertDialog.Builder(getContext()).setTitle(getString(R.string.delete_account)).setMessage(getString(R.string.account_are_you_sure))
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        mListener.onBusinessAuth_deleteAccount(account);
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing
                    }
                })
                .show();
    }
}
