/*
 * Builds and immediately shows a non-cancelable alert that asks for a house through a text input.
 * show inflates the layout and keeps the input wrapper, then replaces the OK button's click
 * handling after the dialog exists. A non-empty entry hides the keyboard and goes to the callback,
 * while an empty entry marks the input with an error. Neither branch closes the dialog, so the
 * owner must call dismissUpdateHouseDialog.
 */
package uk.co.beldanor.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.utils.DevUtils;

/**
 * Dialog asking the user for the house of the pickup address
 */
@SuppressWarnings({"unused"})
public class UpdateHouseDialog extends AlertDialog.Builder {

    public Callback mCallback;
    public AlertDialog mAlertDialog;

    private final Context mContext;
    private TextInputLayout houseInputWrapper;

    protected UpdateHouseDialog(Context context) {
        super(context);
        mContext = context;
    }

    /**
     * @param context  mContext
     * @param callback Callback receiving the entered house
     * @return An instance of the dialog
     */
    public static UpdateHouseDialog setupUpdateHouseDialog(Context context, Callback callback) {
        // The callback is assigned before show, because the OK handler calls it and must find it
        // set.
        UpdateHouseDialog dialog = new UpdateHouseDialog(context);
        dialog.mCallback = callback;
        dialog.show();
        return dialog;
    }

    @SuppressWarnings({"ConstantConditions", "Convert2Lambda"})
    @SuppressLint("InflateParams")
    @Override
    public AlertDialog show() {
        setTitle(getContext().getString(R.string.dialog_edit_pickup_title));
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View v = inflater.inflate(R.layout.dialog_update_house, null, false);
        houseInputWrapper = (TextInputLayout) v.findViewById(R.id.house_input_wrapper);
        setView(v);
        // A null listener still creates the OK button, so it can be fetched and given its own
        // handler once the dialog is shown.
        setPositiveButton(android.R.string.ok, null);
        setCancelable(false);
        // Create and show the dialog
        mAlertDialog = super.show();
        // Replace the positive button listener so the dialog stays open on empty input
        Button positive = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String house = houseInputWrapper.getEditText().getText().toString();
                // Any character counts as input, including whitespace alone, because only length
                // zero is rejected.
                if (house.length() > 0) {
                    DevUtils.hideKeyboard(houseInputWrapper, getContext());
                    // On success the dialog stays on screen; closing it is left to the callback's
                    // owner.
                    mCallback.onSuccess(house);
                } else {
                    setHouseError(mContext.getString(R.string.dialog_edit_pickup_error));
                }
            }
        });
        return mAlertDialog;
    }

    // The wrapper is only assigned in show, so this must not be called before the dialog has been
    // shown. The error is set on both the wrapper and its inner edit text, so it is visible in
    // both places.
    public void setHouseError(String error) {
        houseInputWrapper.setErrorEnabled(true);
        houseInputWrapper.setError(error);
        houseInputWrapper.getEditText().setError(error);
    }

    // If the dialog was never shown, this does nothing.
    public void dismissUpdateHouseDialog() {
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
    }

    public interface Callback {

        /**
         * Called with the house entered by the user
         *
         * @param house
         */
        void onSuccess(String house);
    }
}
