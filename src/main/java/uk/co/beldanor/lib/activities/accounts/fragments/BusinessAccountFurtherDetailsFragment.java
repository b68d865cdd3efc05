/*
 * Shows a full-screen dialog that collects an account's extra fields before a booking goes ahead.
 * onCreate reads the account id from the arguments. onCreateView takes the repository from the
 * hosting BookingActivity, loads the stored account, starts a network refresh of its fields, and
 * builds one input per field into the fields list, in the account's field order. On verify,
 * validateForm writes each answer to its stored AccountDetail inside a Realm transaction. When
 * every required text field is filled, it hands the account to the listener set in onAttach.
 */
package uk.co.beldanor.lib.activities.accounts.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountDetail;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.RealmString;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

/**
 * A simple {@link DialogFragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link BusinessAccountFurtherDetailsFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BusinessAccountFurtherDetailsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BusinessAccountFurtherDetailsFragment extends DialogFragment implements AdapterView.OnItemSelectedListener{
    /**
     * Bundle key for the account id; the Account object itself is not stored and is looked up
     * again in onCreateView.
     */
    private static final String ARG_ACCOUNT = "param_account";

    /**
     * Set only when arguments are present; onCreateView uses it to find the stored account.
     */
    private String accountId;
    private OnFragmentInteractionListener mListener;
    private BusinessAccountsRepository businessAccountsRepository;
    /**
     * Read once in onCreate; when true, previously saved answers are put into the inputs as they
     * are built.
     */
    private Boolean isPrepopulateFieldsEnabled;

    private Account account;
    /**
     * Holds one view per account field, in getAccountFields() order: a Spinner or a
     * TextInputLayout. validateForm pairs them with the details by index, so both orders must
     * match.
     */
    List<View> fields = new ArrayList<>();


    public BusinessAccountFurtherDetailsFragment() {
        // Required empty public constructor
    }


    /**
     * Only the id goes into the arguments, so the fragment can be rebuilt from them after
     * recreation; a null account throws here.
     */
    public static BusinessAccountFurtherDetailsFragment newInstance(Account account) {
        BusinessAccountFurtherDetailsFragment fragment = new BusinessAccountFurtherDetailsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ACCOUNT, account.getId());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accountId = getArguments().getString(ARG_ACCOUNT);

            setShowsDialog(true);
        }

        // Boolean.valueOf gives true only for the text "true" in any letter case, so any other
        // resource text turns prepopulating off.
        isPrepopulateFieldsEnabled = Boolean.valueOf(getActivity().getString(R.string.app_business_account_populate_account_fields));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(((BookingActivity)getActivity()).businessAccountsRepository!=null){
            // The repository and its Realm are shared with the host activity, so the cast requires
            // the host to be a BookingActivity.
            businessAccountsRepository = ((BookingActivity)getActivity()).businessAccountsRepository;
            this.account = businessAccountsRepository.findAccountById(this.accountId);
            // The refresh is asynchronous; the inputs built below use the fields already stored,
            // not the refreshed ones.
            checkForAccountDetailChanges(this.account);
        }

        RelativeLayout fragmentView = (RelativeLayout) inflater.inflate(R.layout.fragment_business_account_further_details, container, false);
        setupToolbar(fragmentView);
        setupAccountHeader(fragmentView);
        // The account must already be loaded here, since every input is built from its fields.
        prepopulatedFields(inflater, container, (LinearLayout) fragmentView.findViewById(R.id.account_further_detail_container));
        setupVerifyButton(fragmentView);

        return fragmentView;
    }

    private void prepopulatedFields(LayoutInflater inflater, ViewGroup container, LinearLayout linear) {
        // For example, fields [Reference (no values), Department (values Sales, Ops)] produce the
        // fields list [TextInputLayout, Spinner].
        RealmList<AccountDetail> accountDetails = account.getAccountFields();
        for (AccountDetail detail : accountDetails) {
            View nextView = null;
            // A detail with at least one value gets a spinner; null or empty values give a
            // free-text input.
            if(detail.getValues() !=null &&!detail.getValues().isEmpty()){
                nextView = addSpinnerToView(inflater,container,linear,detail);
            }else{
                nextView = addTextWrapperToView(inflater,container,linear,detail);
            }
            // Appended in detail order so that fields.get(i) belongs to detail i in validateForm.
            fields.add(nextView);
        }
    }

    private void setupToolbar(RelativeLayout layout) {
        Toolbar toolbar = (Toolbar) layout.findViewById(R.id.details_toolbar);
        toolbar.setTitle(getString(R.string.further_details));
        toolbar.setNavigationIcon(R.drawable.ic_close);
        // Closing from the navigation icon dismisses without saving anything.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Any menu item also just dismisses the dialog.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                dismiss();
                return true;
            }
        });
    }

    private void setupVerifyButton(RelativeLayout layout) {
        Button verifyButton = (Button) layout.findViewById(R.id.account_further_verify_btn);

        // The listener is called only when validateForm returns true, but spinner answers are
        // saved even when a text field fails.
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Validate and verify the user
                if(validateForm(account.getAccountFields()))
                    mListener.onBusinessDetailsFragmentInteraction_bookNow(account);
            }
        });
    }

    /**
     * Setup the account header with the account name
     * @param layout
     */
    private void setupAccountHeader(View layout) {
        RelativeLayout tempRelative = (RelativeLayout) layout.findViewById(R.id.account_further_detail_rel_container);
        View innerLinear = tempRelative.findViewById(R.id.account_header);
        TextView accName = (TextView) innerLinear.findViewById(R.id.header_account_name);
        // The header needs the account to be loaded before this runs.
        accName.setText(this.account.getName());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // A window feature must be requested before the dialog's content is set, so it is done
        // right after the dialog is created.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }


    /**
     * Walks the details and the fields list by the same index. Each field is read as the kind of
     * view prepopulatedFields built for it: a spinner for a detail with values, whatever its type,
     * and a text input otherwise.
     */
    private boolean validateForm(List<AccountDetail> accountDetails) {
        boolean verified = true;
        for(int i = 0;i<accountDetails.size();i++){
            final AccountDetail detail = accountDetails.get(i);
            // Spinner fields never fail validation; their current selection is simply saved.
            if(fields.get(i) instanceof Spinner) {
                // The adapter holds Strings, so toString gives the option text that becomes the
                // answer.
                String spinnerValue = ((Spinner) fields.get(i)).getSelectedItem().toString();
                final String finalSpinnerValue = spinnerValue;
                // Changes to a Realm-managed object must happen inside a write transaction;
                // executeTransaction opens and commits one.
                businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                    @Override
                    public void execute(Realm realm) {
                        //Update the current AccountDetail to this option the user has chosen...
                        detail.setAnswer(finalSpinnerValue);
                    }
                });
            } else{
                TextInputLayout wrapper = (TextInputLayout) fields.get(i);
                // The loop does not stop at the first failure, so every invalid field shows its
                // error at once.
                if (!validateField(wrapper,detail)) {
                    verified = false;
                }
            }
        }
        return verified;
    }

    /**
     * Adds a text input field to the view and returns its TextInputLayout
     * @param inflater
     * @param container
     * @param linear
     * @param accountDetail
     * @return
     */
    private TextInputLayout addTextWrapperToView(LayoutInflater inflater, ViewGroup container, LinearLayout linear, AccountDetail accountDetail){
        // Inflating against the linear layout without attaching gives the row that layout's
        // params; it is attached at the end.
        LinearLayout tempLinear = (LinearLayout) inflater.inflate(R.layout.account_text, linear, false);
        TextInputLayout wrapper = (TextInputLayout) tempLinear.findViewById(R.id.account_further_detail_wrapper);
        wrapper.setHint(accountDetail.getTitle());
        // The Boolean set in onCreate is unboxed here.
        if(accountDetail.getAnswer() != null && isPrepopulateFieldsEnabled) {
            wrapper.getEditText().setText(accountDetail.getAnswer());
        }
        //Set the description
        TextView desc = (TextView) tempLinear.findViewById(R.id.account_further_detail_desc);
        // A required value of 1 marks the field as mandatory, e.g. description "Cost centre" is
        // shown as "Cost centre *".
        if(accountDetail.getRequired()==1){
            desc.setText(accountDetail.getDescription()+" *");
        }else{
            desc.setText(accountDetail.getDescription());
        }
        linear.addView(tempLinear);
        return wrapper;
    }

    /**
     * Adds a spinner to the view
     * @param inflater
     * @param container
     * @param linear
     * @param accountDetail
     * @return
     */
    private Spinner addSpinnerToView(LayoutInflater inflater, ViewGroup container, LinearLayout linear, AccountDetail accountDetail){
        View tempLinear = inflater.inflate(R.layout.account_spinner, container, false);
        Spinner spinner = (Spinner) tempLinear.findViewById(R.id.account_spinner);
        linear.addView(tempLinear);

        List<String> spinnerArray =  new ArrayList<String>();
        RealmList<RealmString> vals = accountDetail.getValues();

        for (RealmString val : vals) {
            spinnerArray.add(val.getVal());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, spinnerArray);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The fragment is registered as listener, but its callbacks are empty; the choice is read
        // only in validateForm.
        spinner.setOnItemSelectedListener(this);

        // Preselects only on an exact match with an option; otherwise the first option shows. E.g.
        // options [Sales, Ops] and answer "Ops" give position 1.
        if(accountDetail.getAnswer() != null && spinnerArray.contains(accountDetail.getAnswer()) && isPrepopulateFieldsEnabled){
            int pos = spinnerArray.indexOf(accountDetail.getAnswer());
            spinner.setSelection(pos);
        }

        return spinner;
    }

    /**
     * Validate a TextInputLayout field
     * @param wrapper
     * @param accountDetail
     * @return
     */
    boolean validateField(TextInputLayout wrapper, final AccountDetail accountDetail) {
        // Only emptiness is tested: a required field holding "  " has length 2 and passes. A
        // failing field leaves its stored answer unchanged.
        boolean mandatoryViolation = accountDetail.getRequired()==1 && wrapper.getEditText().getText().toString().length() == 0;
        if (mandatoryViolation) {
            //Display error message
            setError(getString(R.string.required_field), wrapper);
            return false;
        }

        //The field is fine, update the Realm object
        final TextInputLayout field = wrapper;
        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // An optional field left empty stores "" as its answer.
                accountDetail.setAnswer(field.getEditText().getText().toString());
            }
        });

        // Clears an error left by an earlier failed attempt.
        removeError(wrapper);
        return true;
    }

    /**
     * Sets the error in the textInputLayout and sets up the textView so that it is visible
     * @param error
     * @param textInputLayout
     */
    void setError(String error, TextInputLayout textInputLayout) {
        // The error is shown both under the layout and on the EditText itself.
        textInputLayout.setErrorEnabled(true);
        textInputLayout.setError(error);
        textInputLayout.getEditText().setError(error);
    }

    void removeError(TextInputLayout textInputLayout) {
        textInputLayout.setError(null);
        textInputLayout.setErrorEnabled(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener makes attaching throw.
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
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            int width = ViewGroup.LayoutParams.MATCH_PARENT;
            int height = ViewGroup.LayoutParams.MATCH_PARENT;
            // Done in onStart because the dialog window exists by then; both dimensions fill the
            // screen.
            dialog.getWindow().setLayout(width, height);
        }
    }

    public void checkForAccountDetailChanges(Account account){
        final Activity host = getActivity();
        // The lookup uses the account identifier rather than the id the fragment was created with.
        businessAccountsRepository.getAccountByIdentifier(account.getAccountIdentifier(), new Callback<AccountResponse>() {
            @Override
            public void onResponse(Call<AccountResponse> call, Response<AccountResponse> response) {
                // Error responses carry no body; a reply after the host screen is destroyed (e.g.
                // rotated) is dropped, as its Realm is closed
                if (response.body() == null || host.isDestroyed()) {
                    return;
                }
                Account tempAccount = response.body().account;
                // Refreshed fields are stored only; the open form is not rebuilt and shows the
                // earlier fields.
                businessAccountsRepository.updateAccountFields(tempAccount);
            }

            @Override
            public void onFailure(Call<AccountResponse> call, Throwable t) {
                // On failure the error is only logged and the form keeps the stored fields.
                CrashlyticsWrapper.logException(t);
            }
        });
    }


    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Receives the account whose detail answers were just written.
         */
        void onBusinessDetailsFragmentInteraction_bookNow(Account account);
    }
}
