/*
 * Builds and shows an alert dialog that asks for an account ID in a text field and hands a
 * non-empty entry to a callback. The static setup method sets the callback before calling show.
 * show inflates the layout, shows the dialog, then attaches button listeners so that OK can keep
 * the dialog open and flag empty input. The error helpers use the field wrapper that show looks
 * up, so they need show to have run first.
 */
package uk.co.beldanor.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import uk.co.beldanor.lib.R;

public class AccountIDDialog extends AlertDialog.Builder {

    private final Context mContext;
    public AlertDialog mAlertDialog;
    public AccountIDDialog.Callback mCallback;
    private TextInputLayout accountIDWrapper;

    protected AccountIDDialog(Context context) {
        super(context);
        mContext = context;
    }

    public interface Callback {
        void onSuccess(String accountID);
    }

    public static AccountIDDialog setupAccountIDDialog(Context context, AccountIDDialog.Callback callback) {
        AccountIDDialog accountIDDialog = new AccountIDDialog(context);
        accountIDDialog.mCallback = callback;
        accountIDDialog.show();
        return accountIDDialog;
    }

    @SuppressLint("InflateParams")
    @Override
    public AlertDialog show() {
        setTitle(getContext().getString(R.string.add_new_account));
        View contentView = LayoutInflater.from(mContext).inflate(R.layout.dialog_account_id, null, false);
        accountIDWrapper = (TextInputLayout) contentView.findViewById(R.id.account_id_wrapper);

        setView(contentView);

        // Null listeners here, and real ones after super.show(), because listeners given to the
        // builder dismiss the dialog on every click.
        setPositiveButton(android.R.string.ok, null);
        setNegativeButton(android.R.string.cancel, null);

        // Buttons exist only once the dialog is shown, so getButton must come after super.show().
        mAlertDialog = super.show();
        mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String accountID = accountIDWrapper.getEditText().getText().toString();
                // An empty entry shows the enter_account error and leaves the dialog open. A
                // non-empty one goes to the callback, and this dialog does not dismiss itself
                // then.
                if (accountID.length() > 0) {
                    mCallback.onSuccess(accountID);
                } else {
                    setAccountIDError(mContext.getString(R.string.enter_account));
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

    public void setAccountIDError(String errorMessage) {
        accountIDWrapper.setErrorEnabled(true);
        accountIDWrapper.setError(errorMessage);
        accountIDWrapper.getEditText().setError(errorMessage);
    }

    /**
     * Clears the wrapper's error message before turning its error display off.
     */
    public void removeAccountIDError() {
        accountIDWrapper.setError(null);
        accountIDWrapper.setErrorEnabled(false);
    }

    public void dismissAccountIDDialog() {
        // mAlertDialog is set only by show, so this does nothing if the dialog was never shown.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }
}
