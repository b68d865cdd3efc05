/*
 * Prompts the user to add a payment card, choosing the prompt text by whether prepay mode is on
 * and marking the card first launch as done in settings. The FROM_BOOKING extra from the launching
 * intent selects the toolbar title and decides whether skipping returns to the caller or opens the
 * home screen. Entering card details goes either to a payment web view or to the card list,
 * depending on a resource flag, and the activity finishes either way.
 */
package uk.co.beldanor.lib.activities.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.icabbipay.ICabbiPayWebViewActivity;

public class CardActivity extends AmberActivity {

    /**
     * Intent extra key; when it is absent, every read here defaults to false, and it is forwarded
     * to the card list.
     */
    public static final String FROM_BOOKING = "fromBooking";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actv_onboarding_card);

        setupToolbar();

        Settings settings = AmberApp.getSettings();
        // The flag is cleared each time this screen is created, so it is false once the screen has
        // been shown.
        settings.setCardFirstLaunch(false);

        final TextView brandNewText = (TextView) findViewById(R.id.branNewText2);
        final boolean isPrepayMode = Boolean.valueOf(getString(R.string.prepay_enabled));
        if (isPrepayMode) {
            brandNewText.setText(R.string.prepay_brand_new_text1);
        } else {
            brandNewText.setText(R.string.brand_new_text1);
        }

    }

    private void setupToolbar() {
        final Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        if(getSupportActionBar() != null) {
            // Launched from booking, the title says add card; otherwise it shows the app name.
            if(getIntent().getBooleanExtra(FROM_BOOKING, false)) {
                getSupportActionBar().setTitle(getString(R.string.add_card));
            } else {
                getSupportActionBar().setTitle(getString(R.string.app_name));
            }
        }
    }

    public void enterCardDetails(View sender) {
        final boolean isJudoHidden = Boolean.valueOf(getString(R.string.hide_judo_pay));
        // A "true" resource value in any case sends the user to the web view with no extras; any
        // other value opens the card list.
        if(isJudoHidden) {
            final Intent intentToWebView = new ICabbiPayWebViewActivity.IntentBuilder(this).build();
            startActivity(intentToWebView);
            finish();
        } else {
            final Intent intent = new Intent(this, ListCardsActivity.class);
            // Marks the card list as opened for payment and passes on where this screen was
            // launched from.
            intent.putExtra("payment", true);
            intent.putExtra(FROM_BOOKING, getIntent().getBooleanExtra(FROM_BOOKING, false));
            startActivity(intent);
            overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
            finish();
        }
    }

    public void skip(View sender) {
        // From booking, finishing returns to the screen that opened this one; otherwise home is
        // started first so it is not left empty.
        if(getIntent().getBooleanExtra(FROM_BOOKING, false)) {
            finish();
        } else {
            startActivity(new Intent(this, HomeActivity.class));
            overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
            finish();
        }
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }
}
