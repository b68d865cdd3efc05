/*
 * Shows the summary of a finished booking from values that the launcher copies into the Intent one
 * by one, not as a parcelled Booking. onCreate reads those extras and fills the address, time,
 * passenger or vehicle label, payment method, fare and optional destination rows, setting each
 * row's visibility from the values given. Leaving by Done or by the up arrow returns to
 * HomeActivity with the activities above it cleared; the feedback button opens
 * LeaveFeedbackActivity and closes this screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.booking.api.model.PaymentMethod;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;

public class CompletionActivity extends AmberActivity {

    /**
     * Intent keys shared by show and onCreate; both sides must use the same constant, or the extra
     * reads back as its default.
     */
    private static final String IS_PAID_BY_ACCOUNT = "isPaidByAccount";
    private static final String EXTRA_BOOKING_TOTAL = "double_fare_estimate_amount";
    private static final String WAIT_TIME = "waitTime";
    private static final String PAYMENT_METHOD = "paymentMethod";

    private ActionBar mActionBar;
    private FrameLayout mRootView;

    /**
     * Copies each Booking field into its own extra, and onCreate reads them back by the same keys,
     * so a new field needs changes on both sides. "num_passengers" holds the getPassengers text
     * and "passengers" the raw count.
     */
    public static void show(final Activity activity, final Booking booking) {
        final Intent intent = new Intent(activity, CompletionActivity.class);
        intent.putExtra("destination", booking.address);
        intent.putExtra("post_code", booking.postCode);
        intent.putExtra("reference", booking.bookCustomerReference);
        intent.putExtra("bookingReference", booking.reference);
        intent.putExtra("booking_time", booking.bookingTime);
        intent.putExtra("num_passengers", booking.getPassengers());
        intent.putExtra("passengers", booking.numberOfPassengers);
        intent.putExtra("vehicleTypeName", booking.vehicleTypeName);
        intent.putExtra("paymentType", booking.paymentType);
        intent.putExtra("cardId", booking.cardId);
        intent.putExtra("destinationAddress", booking.destinationAddress);
        intent.putExtra("destinationPostcode", booking.destinationPostcode);
        intent.putExtra(IS_PAID_BY_ACCOUNT, booking.isPaidByAccount);
        intent.putExtra(EXTRA_BOOKING_TOTAL, booking.dTotal);
        intent.putExtra(WAIT_TIME, booking.waitTime);
        intent.putExtra(PAYMENT_METHOD, booking.paymentMethod);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_completion);
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);

        setSupportActionBar(toolbar);

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.lt_custom_abs_normal);

        final TextView title = (TextView) findViewById(R.id.ab_title);
        title.setText(R.string.lb_booking_complete);

        UiUtils.setText(mRootView, R.id.txt_address, getIntent().getStringExtra("destination"));
        // A passenger count of 0 and a payment type or card id of -1 are the defaults used when
        // the extra is absent.
        Integer passengers = getIntent().getIntExtra("passengers", 0);
        Integer paymentType = getIntent().getIntExtra("paymentType", -1);
        long cardId = getIntent().getLongExtra("cardId", -1);
        // The card is looked up by id in the local database, but it is used only when paymentType
        // is not -1.
        Card card = AmberDataHelper.getCardFromDataBase(cardId);

        String bookingTime = determinePickupMessage(getIntent().getLongExtra("booking_time", 0));

        UiUtils.setText(mRootView, R.id.txt_booking_time, bookingTime);
        UiUtils.setText(mRootView, R.id.txt_post_code, getIntent().getStringExtra("post_code"));
        boolean isPaidByAccount = getIntent().getBooleanExtra(IS_PAID_BY_ACCOUNT, false);

        PaymentMethod paymentMethod = getIntent().getParcelableExtra(PAYMENT_METHOD);

        // Payment row order: a payment type uses the stored card, else a PaymentMethod parcel,
        // else account, else cash; only the first two show a card icon.
        if(paymentType != -1) {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ic_card)).setImageResource(card.getTypeCompletion());

            // The template depends on whether the name contains "card" in any case: "Visa Card"
            // uses payment_method, while "Visa" uses payment_method_card.
            if(card.cardName.toLowerCase().contains("card")) {
                ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method, card.cardName));
            } else {
                ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method_card, card.cardName));
            }

            ((TextView) findViewById(R.id.numberCard)).setText(getString(R.string.card_number, card.cardLastfour));

        } else if (paymentMethod != null) {
            // The PaymentMethod supplies its own brand icon, label and reference.
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ic_card)).setImageResource(paymentMethod.getPaymentMethodBrandRef().getIcon());

            ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method_card, paymentMethod.getPaymentMethodLabel()));
            ((TextView) findViewById(R.id.numberCard)).setText(getString(R.string.card_number, paymentMethod.getPaymentMethodRef()));

        } else if (isPaidByAccount) {
            // Account and cash both hide the card icon and differ only in the second text line.
            findViewById(R.id.ic_card).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method_normal));
            ((TextView) findViewById(R.id.numberCard)).setText(R.string.payment_type_account);


        } else {
            findViewById(R.id.ic_card).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.nameCard)).setText(getString(R.string.payment_method_normal));
            ((TextView) findViewById(R.id.numberCard)).setText(R.string.payment_type_cash);
        }

        // Same string-resource flag as on the booking details screen: only "true" shows the
        // vehicle type name.
        final Boolean showTypeProperty = Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_vehicle_type));
        if(showTypeProperty){
            UiUtils.setText(mRootView, R.id.txt_passengers, getIntent().getStringExtra("vehicleTypeName"));
        }else {
            // Any count below 5, including the default 0, shows the fixed "1-4" label; 5 or more
            // shows the num_passengers text.
            if (passengers < 5) {
                UiUtils.setText(mRootView, R.id.txt_passengers, "1-4" + getString(R.string.lb_passengers_space));
            } else {
                UiUtils.setText(mRootView, R.id.txt_passengers, getIntent().getStringExtra("num_passengers") + getString(R.string.lb_passengers_space));
            }
        }

        // The default -1.0 hides the fare row, as do zero, NaN, and a fare_estimate flag other
        // than "true".
        Double fareEstimate = getIntent().getDoubleExtra(EXTRA_BOOKING_TOTAL, -1.0);
        boolean enableFareEstimate = Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate));
        if (fareEstimate <= 0 || fareEstimate.isNaN() || !enableFareEstimate) {
            findViewById(R.id.lyFare).setVisibility(View.GONE);
        } else {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            findViewById(R.id.lyFare).setVisibility(View.VISIBLE);
            // Example: a fare of 20.0 with default tips on at 10% gives 20 + 20 * 10 / 100 = 22.0
            // before formatting.
            String total = getTotal(fareEstimate);
            Boolean estimateMsgEnabled = Boolean.valueOf(getString(R.string.prepay_enabled));

            //Показывать сумму при наличии карты в настройках и не показывать при её отсутствии
            if (estimateMsgEnabled && cardId == -1 && !isPaidByAccount)
                total = getString(R.string.metered_fare);
            TextView tvTotal = (TextView) findViewById(R.id.tv_total);
            tvTotal.setText(total);
            // Account-paid bookings hide the amount and its label, though the fare row and
            // separator stay visible.
            if (isPaidByAccount){
                tvTotal.setVisibility(View.GONE);
                findViewById(R.id.tv_total_label).setVisibility(View.GONE);
            } else {
                tvTotal.setVisibility(View.VISIBLE);
                findViewById(R.id.tv_total_label).setVisibility(View.VISIBLE);
            }
        }

        // The destination shows only when both address and postcode are non-empty; if either is
        // empty, all three destination views are hidden.
        String destinationPostcode = getIntent().getStringExtra("destinationPostcode");
        String destinationAddress = getIntent().getStringExtra("destinationAddress");

        if(destinationAddress.isEmpty() || destinationPostcode.isEmpty()) {
            findViewById(R.id.lb_to).setVisibility(View.GONE);
            findViewById(R.id.txt_address_dest).setVisibility(View.GONE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.GONE);
        } else {
            findViewById(R.id.lb_to).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_address_dest).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
            UiUtils.setText(mRootView, R.id.txt_address_dest, destinationAddress);
            UiUtils.setText(mRootView, R.id.txt_post_code_dest, destinationPostcode);
        }
    }

    /**
     * Returns the ASAP text only when Booking.isAsap holds and no positive wait time was passed;
     * otherwise the time is formatted by UiUtils.convertDate, even for an ASAP booking with a wait
     * time.
     */
    private String determinePickupMessage(Long bookingTime) {

        int waitTime = getIntent().getIntExtra(WAIT_TIME, 0);

        if (Booking.isAsap(bookingTime) && waitTime <= 0) {

            return getString(R.string.msg_as_soon_as_possible);

        } else {

            return UiUtils.convertDate(bookingTime, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onDone(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * CLEAR_TOP brings an existing HomeActivity forward and finishes the activities above it, and
     * finish() closes this screen as well.
     */
    public void onDone(final View btn) {
        final Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Finishing after the launch means going back from feedback does not return to this summary.
     */
    public void onFeedBackClicked(View view) {
        LeaveFeedbackActivity.show(CompletionActivity.this);
        finish();
    }

    @Override
    public void checkPermissions() {
        // Checks every dangerous permission group, passing the root content view to the base-class
        // check.
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    /**
     * No reaction to a denied permission on this screen.
     */
    @Override
    public void onPermissionDenied(String permission) {
    }

    /**
     * Returns "" for null, NaN or negative fares. With default tips enabled, the percentage from
     * settings is added as fare * pct / 100, computed in double because fare is a Double.
     */
    private static String getTotal(Double fare) {
        String total = "";
        if (fare != null && !fare.isNaN() && fare >= 0) {
            if (DevUtils.isDefaultTipEnabled()) {
                int tipPercentage = AmberApp.getSettings().getDefaultTipPercentage();
                total = UiUtils.formatAmount(fare + fare * tipPercentage / 100);
            } else {
                total = UiUtils.formatAmount(fare);
            }
        }
        return total;
    }

}
