/*
 * Shows an alert dialog with a spinner of account names and reports the chosen Account to a
 * callback. The static setup method must set the account list and callback before show, because
 * show builds the spinner entries from that list. The spinner's selection listener keeps
 * selectedAccount in step by index. The confirm button passes that account on and dismisses, while
 * cancel only cancels.
 */
package uk.co.beldanor.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.account_models.Account;

public class AccountPickerDialog extends AlertDialog.Builder {

    private final Context mContext;
    private List<Account> accounts;
    private Account selectedAccount;
    public AlertDialog mAlertDialog;
    public AccountPickerDialog.Callback mCallback;
    private Spinner accountSpinner;

    protected AccountPickerDialog(Context context) {
        super(context);
        mContext = context;
    }

    public interface Callback {
        void onAccountSelected(Account account);
    }

    public static AccountPickerDialog setupAccountPickerDialog(Context context, List<Account> accounts, Callback callback) {
        AccountPickerDialog accountPickerDialog = new AccountPickerDialog(context);
        accountPickerDialog.mCallback = callback;
        accountPickerDialog.accounts = accounts;
        accountPickerDialog.show();
        return accountPickerDialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public AlertDialog show() {
        setTitle(getContext().getString(R.string.choose_account));
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_account_spinner, null, false);
        accountSpinner = (Spinner) contentView.findViewById(R.id.account_picker);

        List<String> accountsStringList = new ArrayList<>();
        // Names are added in list order so that spinner position i maps back to accounts.get(i) in
        // the selection listener.
        for (Account account : accounts) {
            accountsStringList.add(account.name);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(mContext, R.layout.spinner_text, accountsStringList);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        accountSpinner.setAdapter(dataAdapter);
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes the original list, so both lists must keep the same order
                // and length.
                selectedAccount = accounts.get(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        accountSpinner.setSelection(accountsStringList.indexOf(0));

        setView(contentView);

        // Buttons get null listeners here and real ones after super.show(), so that a click with
        // no selection can keep the dialog open.
        setPositiveButton("PLACE BOOKING", null);
        setNegativeButton(android.R.string.cancel, null);

        mAlertDialog = super.show();
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedAccount stays null until the spinner reports a selection; in that case a
                // toast asks for one and the dialog stays open.
                if (selectedAccount != null) {
                    mCallback.onAccountSelected(selectedAccount);
                    // The dialog is dismissed only after the callback has received the account.
                    mAlertDialog.dismiss();
                } else {
                    Toast.makeText(mContext, "Please select an Account", Toast.LENGTH_SHORT).show();
                }
            }
        });

        mAlertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAlertDialog.cancel();
            }
        });
        return mAlertDialog;
    }
}
