/*
 * Runs card registration in two steps. It hosts Judo's RegisterCardFragment, and when registration
 * succeeds it opens AddCardExtraDataActivity to collect a label and an email. It then returns the
 * Judo receipt together with those two values to its own caller. The receipt field links the
 * steps: it is stored when the registration result arrives and read again when the extra-data
 * screen reports back. Any outcome other than success is logged with a matching exception type,
 * and its result code is passed back unchanged.
 */
package uk.co.beldanor.lib.activities.payments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.FrameLayout;

import com.judopay.RegisterCardFragment;
import com.judopay.model.Receipt;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.exceptions.judo.JudoCancelledException;
import uk.co.beldanor.lib.utils.exceptions.judo.JudoConnectionErrorException;
import uk.co.beldanor.lib.utils.exceptions.judo.JudoDeclinedException;
import uk.co.beldanor.lib.utils.exceptions.judo.JudoErrorException;
import uk.co.beldanor.lib.utils.payments.judo.JudoWrapper;

public class CardRegistrationActivity extends AmberActivity {

    /**
     * Request code for the extra-data screen; it must differ from the registration code checked in
     * onActivityResult.
     */
    public static final int ACTION_EXTRA_CARD_DATA = 301;
    /**
     * Set by processCardRegistrationResult and forwarded by response, so it must survive between
     * the two results; it is kept in the saved state for a recreation in between.
     */
    Receipt receipt;

    FrameLayout view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.card_registration_activity);

        this.view = (FrameLayout) findViewById(R.id.container);
        // Marks the container that holds the card entry fragment as sensitive for Analytics.
        Analytics.markSensitiveView(view);

        setupToolbar();

        AmberApp.getSettings().setCardFirstLaunch(false);

        // Must run before getJudoOptions reads the options below.
        JudoWrapper.init(this);

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second registration form.
        if (savedInstanceState == null) {
            RegisterCardFragment fragment = new RegisterCardFragment();

            Bundle args = new Bundle();
            args.putParcelable("JudoOptions", JudoWrapper.getJudoOptions(this));
            fragment.setArguments(args);

            getFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        } else {
            receipt = savedInstanceState.getParcelable("JudoReceipt");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("JudoReceipt", receipt);
    }

    private void setupToolbar() {
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 100 is the request code of the Judo card registration
        if (requestCode == 100) {
            // Success moves on to the extra-data screen; any other outcome closes this screen and
            // passes on the same result code.
            if (processCardRegistrationResult(resultCode, data, this.getApplicationContext())) {
                startActivityForResult(new Intent(getApplicationContext(), AddCardExtraDataActivity.class), ACTION_EXTRA_CARD_DATA);
            } else {
                setResult(resultCode);
                finish();
            }
        } else if (requestCode == ACTION_EXTRA_CARD_DATA) {
            response(resultCode, data);
        }
    }

    /**
     * Returns true only for RESULT_OK; every other code is logged and returns false. Codes are
     * mapped by value: RESULT_CANCELED (0) to a cancelled error, RESULT_FIRST_USER (1) to a
     * general error, and RESULT_FIRST_USER + 1 (2) to a declined card. An unlisted code returns
     * false without being logged.
     */
    public boolean processCardRegistrationResult(int resultCode, Intent data, Context context) {
        boolean toReturn = false;
        String message = "";
        if (data != null && data.getParcelableExtra("JudoReceipt") != null) {
            receipt = data.getParcelableExtra("JudoReceipt");
            if (receipt != null) {
                message = (receipt.toString() + "\n" + receipt.getMessage() + "\n");
            } else {
                message = (("\n" + receipt.getConsumer() != null) ? receipt.getConsumer().toString() : "\n");
            }
        }
        switch (resultCode) {
            case Activity.RESULT_OK:
                AmberLog.i("Judo.RESULT_SUCCESS", "SUCCESS: " + receipt.toString());
                toReturn = true;
                break;
            case Activity.RESULT_CANCELED:
                AmberLog.e("Judo.RESULT_CANCELED", message, new JudoCancelledException(message));
                break;
            case Activity.RESULT_FIRST_USER:
                AmberLog.e("Judo.RESULT_ERROR", message, new JudoErrorException(message));
                break;
            case Activity.RESULT_FIRST_USER + 1:
                AmberLog.e("Judo.RESULT_DECLINED", message, new JudoDeclinedException(message));
                break;
            // Judo connection error result
            case 5:
                AmberLog.e("Judo.RESULT_CONNECTION_ERROR", message, new JudoConnectionErrorException(message));
                break;
        }

        return toReturn;
    }

    /**
     * Extras are read from data only on RESULT_OK; the extra-data screen's back and Up paths set
     * RESULT_CANCELED with no intent. A cancelled result therefore reaches the caller as an empty
     * intent.
     */
    public void response(int resultCode, Intent data) {
        Intent returnIntent = new Intent();
        if (resultCode == Activity.RESULT_OK) {
            returnIntent.putExtra("JudoReceipt", receipt);
            returnIntent.putExtra("cardName", data.getStringExtra("cardName"));
            returnIntent.putExtra("email", data.getStringExtra("email"));
        }
        setResult(resultCode, returnIntent);
        finish();
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, view, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }
}
