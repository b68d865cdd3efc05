/*
 * Runs the booking screen, where the user picks a collection day and time on three wheels, sets
 * passengers or vehicle type, writes a note, can apply a promotion and chooses how to pay before a
 * booking request is sent. It acts as the BookingView of a BookingPresenter: user actions are
 * pushed into PublishSubjects that the presenter observes, and the presenter answers through the
 * Func1 renderers near the end of the class, which update views for zone wait times, promotion
 * lists, payment methods and booking outcomes. Fare quotes are fetched separately by FareTask
 * whenever a destination is known, and their prices feed the fare text, the struck-through promo
 * price and the tip fields. Much state is shared across these paths: mCalendar (the chosen time),
 * mNow (when the screen opened), the pickup and destination details, mZoneInfo, mActivePromotion
 * and the before and after discount prices. A successful booking is stored locally, the completion
 * screen is opened and the activity finishes.
 */
package uk.co.beldanor.lib.activities.booking;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.todddavies.components.progressbar.ProgressWheel;

import io.realm.Realm;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.NumericWheelAdapter;

import kotlin.Pair;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.CompletionActivity;
import uk.co.beldanor.lib.activities.DestinationActivity;
import uk.co.beldanor.lib.activities.ErrorActivity;
import uk.co.beldanor.lib.activities.FullyBookedActivity;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountFurtherDetailsFragment;
import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest;
import uk.co.beldanor.lib.activities.booking.api.model.BookingResponse;
import uk.co.beldanor.lib.activities.booking.api.model.PaymentMethod;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.promos.PromoViewModel;
import uk.co.beldanor.lib.activities.promos.PromotionServiceImpl;
import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorActivity;
import uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorViewModel;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.adapters.DayArrayAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountUser;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.icabbipay.ICabbiPayWebViewActivity;
import uk.co.beldanor.lib.icabbipay.api.BookingApi;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.AccountPickerDialog;
import uk.co.beldanor.lib.view.ChoosePassengerDialogFragment;
import uk.co.beldanor.lib.view.ChooseVehicleDialogFragment;
import uk.co.beldanor.lib.view.UpdateHouseDialog;
import uk.co.beldanor.lib.view.dateslider.SliderContainer;
import uk.co.beldanor.lib.zone.ZoneRepositoryImpl;
import uk.co.beldanor.lib.zone.api.ZoneApi;

/**
 * Besides being a screen, the class receives callbacks from the passenger and vehicle dialog
 * fragments and from both business account fragments, and implements BookingView so that
 * BookingPresenter can read its event streams and call its renderers.
 */
public class BookingActivity extends AmberActivity implements SliderContainer.OnTimeChangeListener,
        ChoosePassengerDialogFragment.Callback,
        ChooseVehicleDialogFragment.Callback,
        BusinessAccountFurtherDetailsFragment.OnFragmentInteractionListener,
        BusinessAccountAuthFragment.OnFragmentInteractionListener,
        BookingView {

    /**
     * Public JSON keys that FareTask reads from each entry of the "prices" array in the quote
     * response.
     */
    public static final String MAXIMUM_PRICE = "maximumPrice";
    public static final String MINIMUM_PRICE = "minimumPrice";
    private static final String TAG = "BookingActivity";
    /**
     * Parameter names for the account payment map built by setupAccountPaymentParams.
     */
    private static final String PAYMENT_TYPE = "payment_type";
    private static final String ACCOUNT_ID = "account_id";
    private static final String ACCOUNT_FIELDS = "account_fields";
    private static final String TOTAL_TO_PAY_PRE_DISCOUNT = "total_to_pay_pre_discount";
    private static final String TOTAL_TO_PAY_POST_DISCOUNT = "total_to_pay_post_discount";
    private static final String TIP = "tip_percentage";
    private static final String URL_RETRIEVE = "mobileapp/retrievebookingv1";
    private static final String URL_BOOK = "mobileapp/bookv1";
    /**
     * Request codes for startActivityForResult; onActivityResult checks them to tell the payment
     * method screen apart from the vehicle selector.
     */
    private static final int REQUEST_CODE_ICABBI_PAY = 757;
    private static final int VEHICLE_SELECTOR_REQUEST_CODE = 100;
    private ProgressWheel mTimer;
    private Handler mHandler = new Handler();
    /**
     * Value drawn inside the wait timer while zone info loads; mTimerAnimator counts it down and
     * puts it back to 99 once it reaches zero. It is static, so a new instance of the screen
     * continues from the last value.
     */
    private static int sMinCounter = 99;
    /**
     * True while the note editor is open; back and up navigation use it to close the editor and
     * restore the normal action bar.
     */
    private boolean showNote = false;
    /**
     * Pixel margins converted from dp in initUi; changeNumPassengers picks between them to place
     * the passenger count badge for one-digit or two-digit numbers.
     */
    private static int pixels_13, pixels_m14, pixels_6;
    /**
     * mCalendar is the chosen collection time and is replaced by updateDays whenever a wheel
     * moves; mNow is the moment the wheels were set up and is the lower limit for every selectable
     * time.
     */
    private Calendar mCalendar = Calendar.getInstance();
    private Calendar mNow = Calendar.getInstance();
    private RelativeLayout btnNote;
    private RelativeLayout btnPassengers;
    private String screen_size;
    private String screen_resolution;
    private NumericWheelAdapter hourAdapter;
    private NumericWheelAdapter minAdapter;
    private DayArrayAdapter daysAdapter;
    /**
     * hour holds 0 to 23, while minute holds the position on the minute wheel, where each step is
     * five minutes; callers multiply it by 5 when they need real minutes.
     */
    private int hour;
    private int minute;
    private ProgressDialog mProgressDialog;
    private LocationDetails mLocationDetails;
    private ActionBar actionBar;
    private LinearLayout lyPayNormal;
    private TextView counter;
    private FrameLayout mRootView;
    private RelativeLayout lyTimer;
    private EditText note;
    private RelativeLayout payByCard;
    /**
     * Passenger count returned by the vehicle selector; it is passed back to the selector on the
     * next launch and set to 1 when the selector is cancelled.
     */
    private int mPassengerNumber;
    /**
     * Business account chosen in the further details fragment; payByAccount reads it, and
     * extractBookingItem marks a booking as paid by account whenever it is set.
     */
    private Account mPaymentAccount;
    private VehicleSelectorViewModel mVehicleSelectorViewModel;
    /**
     * Card used for the current card payment; onBookingSuccess writes it back to the database and
     * extractBookingItem takes its type and id from it.
     */
    private Card card;
    /**
     * Number of rows in the last-used cards cursor; switchCards wraps cardSelected back to 0 when
     * it reaches this count.
     */
    private int cardsTotal;
    /**
     * Set by the PassengersPayCard confirmation so that the next payByCard call skips the
     * large-group warning; payByCard clears it again once it gets past the first-payment check.
     */
    private boolean popupShown;
    private ProgressBar mProgressBar;
    private UpdateHouseDialog dialogUpdateHouse;
    /**
     * Builders prepared once in onCreate; each show() call builds a fresh dialog, so the same
     * builder serves onBook, showAlternativePayment and showDefaultPaymentMethod.
     */
    private AlertDialog.Builder dialogNoPaymentMethod = null;
    private AlertDialog.Builder dialogVehicleRequired = null;
    private RelativeLayout fareEstimateButton;
    private RelativeLayout mPayByCardLayout;
    private RelativeLayout mPayICabbiPayLayout;
    private TextView mFareEstimateTextView;
    private TextView mFareTipTextView;
    private TextView mTotalFareAmountTextView;
    private TextView fareTipLabelTextView;
    private TextView fareTotalLabelTextView;
    private Button mPayByAccountButton;
    private Button mPayByCashButton;
    private Realm mRealm;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mBookingTask;

    private List<Account> accounts;
    /**
     * Most recent FareTask started by newFareEstimate.
     */
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    /**
     * Index into cards of the card currently shown in the payment panel; switchCards advances it
     * in a cycle.
     */
    private int cardSelected = 0;
    private List<Card> cards = new ArrayList<Card>();
    /**
     * Animations loaded once; switchCards replays expand_zero, and alpha and alpha_reverse fade
     * the transparent overlay in and out around the payment panel.
     */
    private Animation expand_zero = null;
    private Animation expand_zero_1 = null;
    private Animation expand_zero_2 = null;
    private Animation expand_zero_3 = null;
    private Animation expand_zero_4 = null;
    private Animation expand_zero_5 = null;
    private Animation alpha_reverse = null;
    private Animation alpha = null;
    /**
     * Used as the request code when DestinationActivity is launched, while onActivityResult
     * compares it against the result code.
     */
    private int RESULT_FARE = 999;
    /**
     * Text of the fare shown on screen. It stays empty until a quote is displayed, and
     * animateFareEstimate does nothing once it holds text.
     */
    private String fareEstimate = "";
    /**
     * Own destroyed flag, read by enablePaymentButtons on API levels below 17, where
     * Activity.isDestroyed() does not exist.
     */
    private boolean isDestroyed = false;

    // new fields to handle the promotion list
    private List<PromoViewModel> mPromotionCodes;
    /**
     * Spinner rows: row 0 is a placeholder for "no promotion" and row i shows mPromotionCodes[i -
     * 1]. The adapter holds this exact list, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<String> mPromotionDescriptionList;
    private ArrayAdapter<String> mAdapter;
    /**
     * Prices from the last quote or from the launching intent; they are sent as the pre-discount
     * and post-discount totals and used for the tip total.
     */
    private double mPriceAfterDiscount;
    private double mPriceBeforeDiscount;
    /**
     * Promotion chosen in the spinner, or null for none. Cash and account payments ask to drop it
     * before they go on.
     */
    private PromoViewModel mActivePromotion;
    /**
     * Destination from the intent or from DestinationActivity. While it is null, no fare quote is
     * requested and bookings carry no destination.
     */
    private LocationDetails mLocationDetailsDest;

    /**
     * Holds the presenter binding so onDestroy can unsubscribe it before the views go away.
     */
    private CompositeSubscription mSubscriptions;

    public BusinessAccountsRepository businessAccountsRepository;

    /**
     * Keeps the counter label in step with the note text.
     */
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // remaining characters of the 120 character note
            counter.setText(String.valueOf(120 - s.length()));
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    /**
     * Opens the booking screen for a pickup location. FLAG_ACTIVITY_SINGLE_TOP reuses an instance
     * already at the top of the stack instead of stacking a second one.
     */
    public static void show(Activity fromActivity, LocationDetails locationItem) {
        Intent i = new Intent(fromActivity, BookingActivity.class);
        i.putExtra("location_item", locationItem);
        i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        fromActivity.startActivity(i);
        fromActivity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        // Realm opened here is shared with BusinessAccountsRepository and closed in onDestroy;
        // getBusinessAccounts below depends on it being open already.
        mRealm = Realm.getDefaultInstance();

        expand_zero = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_1 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_2 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_3 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_4 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        expand_zero_5 = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
        alpha = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha);
        alpha_reverse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.alpha_reverse);

        // When the overlay fade-out ends, the overlay is removed so it no longer covers the screen
        // or catches touches.
        alpha_reverse.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                findViewById(R.id.transparentOverlay).setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        setContentView(R.layout.actv_booking);

        // Stored business accounts decide later whether the account button is shown and whether
        // the no-payment-method dialog appears.
        accounts = getBusinessAccounts();

        // Getting rid of down grey bar while loading
        setSupportProgressBarIndeterminateVisibility(Boolean.FALSE);

        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        actionBar = getSupportActionBar();

        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.lt_custom_abs_normal);

        // Enabling Up / Back navigation
        actionBar.setDisplayHomeAsUpEnabled(true);

        final TextView navbar_title = (TextView) findViewById(R.id.ab_title);
        navbar_title.setText(R.string.lb_collection_time);

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The pickup location must be in the intent, as show() puts it; the code that follows
        // reads its fields directly.
        mLocationDetails = getIntent().getParcelableExtra("location_item");

        note = (EditText) findViewById(R.id.etxt_notes);
        counter = (TextView) findViewById(R.id.txt_counter);

        fareEstimateButton = (RelativeLayout) findViewById(R.id.fareEstimateButton);
        fareEstimateButton.setVisibility(View.GONE);


        mFareTipTextView = (TextView) findViewById(R.id.txt_tip_amount);
        mTotalFareAmountTextView = (TextView) findViewById(R.id.txt_total_amount);
        fareTipLabelTextView = (TextView) findViewById(R.id.txt_tip_est);
        fareTotalLabelTextView = (TextView) findViewById(R.id.txt_total_est);

        note.addTextChangedListener(mTextEditorWatcher);

        screen_size = DevUtils.getSizeName(this);
        screen_resolution = DevUtils.getDeviceResolution(this);

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getString(R.string.lb_booking_progress));

        // Four passengers is the default; the vehicle selector puts this value back when it is
        // cancelled.
        mLocationDetails.numberOfPassengers = 4;
        // Feature switches are string resources read with Boolean.valueOf, which gives true only
        // for "true" in any letter case.
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            mLocationDetails.vehicleTypeName = "Any Vehicle";
            ((TextView) findViewById(R.id.passengersTextButton)).setText(getString(R.string.bt_select_vehicle_type));
        } else if (Boolean.valueOf(getString(R.string.show_vehicle_selector))) {
            findViewById(R.id.flVehicleSelectorButtonWrapper).setVisibility(View.VISIBLE);
            findViewById(R.id.rlPassengersButtonWrapper).setVisibility(View.GONE);
        }

        // Root content frame, used for tap handling and as the parent that UiUtils searches for
        // text fields.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        // Taps on the background and on the pickup texts all go to animateFareEstimate, which only
        // acts while no fare is shown and also hides the keyboard.
        mRootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.txt_address).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.txt_post_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });

        findViewById(R.id.houseLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                animateFareEstimate(v);
            }
        });


        mTimer = (ProgressWheel) findViewById(R.id.timer_wait_car);
        lyTimer = (RelativeLayout) findViewById(R.id.ly_timer);
        payByCard = (RelativeLayout) findViewById(R.id.lyPayByCard);
        lyPayNormal = (LinearLayout) findViewById(R.id.lyPayNormal);

        mFareEstimateTextView = (TextView) findViewById(R.id.txt_fare);
        btnPassengers = (RelativeLayout) findViewById(R.id.btn_passengers);
        btnNote = (RelativeLayout) findViewById(R.id.btn_note);

        popupShown = false;

        // initUi needs the views, screen size and resolution and fareEstimateButton set above, and
        // it reads the destination extras from the intent.
        initUi();

        String titleNoPayMethod = getString(R.string.alert_title_no_payment_method);
        String messageNoPayMethod = getString(R.string.alert_message_no_payment_method);
        String addButNoPayMethod = getString(R.string.alert_add_button_no_payment_method);
        // Adding a payment method goes to the payment method web view when hide_judo_pay is true,
        // and to CardActivity in booking mode when it is false.
        DialogInterface.OnClickListener listenerNoPayMethod = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Boolean.valueOf(getString(R.string.hide_judo_pay))) {
                    goToICabbiPayForResult();
                } else {
                    Intent intent = new Intent(BookingActivity.this, CardActivity.class);
                    intent.putExtra("fromBooking", true);
                    startActivity(intent);
                }
            }
        };
        dialogNoPaymentMethod = buildDialog(titleNoPayMethod, messageNoPayMethod, addButNoPayMethod, listenerNoPayMethod);

        String titleVehicleRequired = getString(R.string.alert_title_no_vehicle_type_selected);
        String messageVehicleRequired = getString(R.string.alert_message_no_vehicle_type_selected);
        String addButVehicleRequired = getString(R.string.alert_add_button_no_no_vehicle_type_selected);
        // Choosing to add a vehicle opens the vehicle selector; passing null works because
        // onVehicleSelectorClicked does not use its view argument.
        DialogInterface.OnClickListener listenerVehicleRequired = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onVehicleSelectorClicked(null);
            }
        };
        dialogVehicleRequired = buildDialog(titleVehicleRequired, messageVehicleRequired, addButVehicleRequired, listenerVehicleRequired);

        // When the pickup needs a house number, a dialog asks for it before booking.
        addHouseNumber();
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        // Binding comes last so the presenter starts with the pickup coordinates and the spinner
        // views in place.
        bindView();
    }

    /**
     * Builds the promotion, booking and zone services on the IO scheduler, creates the presenter
     * with them and binds it to this view. Once bound, it requests zone info for the pickup, loads
     * promotions when enabled and sets up the spinner.
     */
    private void bindView() {
        mSubscriptions = new CompositeSubscription();

        PromotionAPI promotionAPI;
        promotionAPI = ICabbiServiceProvider.createService(PromotionAPI.class, this, false);

        final BookingPresenter bookingPresenter;

        Scheduler scheduler = Schedulers.io();
        PromotionServiceImpl promotionService = new PromotionServiceImpl(promotionAPI, scheduler);

        BookingApi api = ICabbiServiceProvider.createService(BookingApi.class, this, false);
        BookingRepositoryImpl bookingRepository = new BookingRepositoryImpl(api, Schedulers.io());

        ZoneApi zoneApi = ICabbiServiceProvider.createService(ZoneApi.class, this, true);
        ZoneRepositoryImpl zoneRepository = new ZoneRepositoryImpl(zoneApi, Schedulers.io());

        bookingPresenter = new BookingPresenter(promotionService, bookingRepository, zoneRepository);

        // The presenter has to subscribe before any onNext below: a PublishSubject does not
        // replay, so an event emitted before binding would be lost.
        mSubscriptions.add(bookingPresenter.bind(this,
                AmberApp.getSettings().getTaxiCompanyId(),
                AmberApp.getSettings().obtainUuid()));

        // first call zone web service.
        mLoadZoneInfoSubject
                .onNext(new Pair<>(mLocationDetails.latitude, mLocationDetails.longitude));

        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.app_promos_is_enabled))) {
            // getPromoCodes creates the two promotion lists that setupPromoSpinner hands to the
            // adapter, so it has to run first. When promotions are disabled, setupPromoSpinner
            // returns before it touches them.
            getPromoCodes();
        }

        setupPromoSpinner();

    }

    /**
     * Sets up the promotion spinner. Choosing row 0 clears mActivePromotion; any other row makes
     * the matching promotion active and asks for a new quote when a destination is known.
     */
    private void setupPromoSpinner() {

        Spinner promoSpinner = (Spinner) findViewById(R.id.promo_spinner);

        if (!Boolean.valueOf(AmberApp.getInstance().getString(R.string.app_promos_is_enabled))) {
            hidePromoSection();
            return;
        }

        // The adapter holds mPromotionDescriptionList itself, so showPromotionList has to change
        // that same list and then call notifyDataSetChanged.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, mPromotionDescriptionList) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View v = super.getDropDownView(position, convertView, parent);

                TextView tv = (TextView) v;
                // In the drop-down, the placeholder row reads "remove promo" while a promotion is
                // active and "cancel" otherwise, shown in grey to set it apart from real
                // promotions.
                if (position == 0) {
                    tv.setTextColor(Color.GRAY);
                    if (mActivePromotion != null)
                        tv.setText(R.string.remove_promo);
                    else
                        tv.setText(R.string.cancel);
                } else {
                    tv.setTextColor(Color.BLACK);
                }

                setCentered(v);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return setCentered(super.getView(position, convertView, parent));
            }

            private View setCentered(View v) {
                TextView tv = (TextView) v.findViewById(android.R.id.text1);
                tv.setGravity(Gravity.CENTER);
                return v;
            }

            // Every row, the placeholder included, can be chosen; choosing the placeholder is how
            // a promotion is removed.
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

        };
        mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        promoSpinner.setAdapter(mAdapter);

        promoSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                final TextView selectedTextView = (TextView) selectedItemView;

                // When there is no selected view, the listener neither styles anything nor changes
                // mActivePromotion.
                if (selectedTextView != null) {
                    selectedTextView.setLayoutParams(new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                    ));

                    if (position == 0) {
                        mActivePromotion = null;

                        // use grey
                        selectedTextView.setTextColor(Color.GRAY);
                        setTintedCompoundDrawable(selectedTextView, R.drawable.ic_add, R.color.text_gray);
                    } else {
                        // use black since one promo is selected
                        selectedTextView.setTextColor(Color.BLACK);
                        // The offset of one skips the placeholder row: spinner position 1 is
                        // mPromotionCodes[0].
                        mActivePromotion = mPromotionCodes.get(position - 1);
                        setResizedTintedCompoundDrawable(selectedTextView, R.drawable.ic_gift, R.color.accent);
                    }

                    // A new quote makes the chosen promotion, or its removal, show up in the
                    // displayed price.
                    if (mLocationDetailsDest != null) {
                        newFareEstimate();
                    }
                }
            }

            private void setTintedCompoundDrawable(TextView textView, @DrawableRes int drawableResourceId, @ColorRes int colorId) {
                final Drawable addImage = DrawableCompat.wrap(getResources().getDrawable(drawableResourceId));
                DrawableCompat.setTint(addImage, ContextCompat.getColor(getApplicationContext(), colorId));
                textView.setCompoundDrawablesWithIntrinsicBounds(addImage, null, null, null);
            }

            private void setResizedTintedCompoundDrawable(TextView textView, @DrawableRes int drawableResourceId, @ColorRes int colorId) {
                // The gift icon is scaled to half the text height so it sits inside the selected
                // row, and is then tinted with the accent colour.
                final Drawable addImage = DrawableCompat.wrap(resize(textView.getHeight()/2, textView.getHeight()/2));
                DrawableCompat.setTint(addImage, ContextCompat.getColor(getApplicationContext(), colorId));
                textView.setCompoundDrawablePadding(20);
                textView.setCompoundDrawablesWithIntrinsicBounds(addImage, null, null, null);
            }

            public void onNothingSelected(AdapterView<?> parentView) {
                // do nothing
            }
        });

        promoSpinner.setSelection(mPromotionDescriptionList.indexOf(0));
    }

    /**
     * Always decodes ic_gift and scales it to x by y without filtering, returning it as a
     * BitmapDrawable built from this screen's resources.
     */
    private Drawable resize(int x, int y) {
        Bitmap b = BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.ic_gift);
        Bitmap bitmapResized = Bitmap.createScaledBitmap(b, x, y, false);
        return new BitmapDrawable(getResources(), bitmapResized);
    }

    /**
     * Hides the promotion area and raises the time slider's layout weight to 8 so it fills the
     * space left behind.
     */
    private void hidePromoSection() {
        findViewById(R.id.promo_code_container).setVisibility(View.GONE);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) findViewById(R.id.ac_slider).getLayoutParams();
        params.weight = 8;
    }

    /**
     * Starts with empty promotion lists and signals the presenter to fetch promotions; results
     * come back through showPromotionList or showEmptyPromotionList.
     */
    private void getPromoCodes() {
        mPromotionCodes = new ArrayList<>();
        mPromotionDescriptionList = new ArrayList<>();

        mLoadPromotionListSubject
                .onNext(null);
    }

    /**
     * Keeps the repository in a field because account validation and login updates reuse it and
     * its Realm later on.
     */
    private List<Account> getBusinessAccounts() {
        businessAccountsRepository = new BusinessAccountsRepository(mRealm);
        return businessAccountsRepository.findAccounts();
    }


    /**
     * Teardown order: stop timer callbacks before the views go, unsubscribe so no renderer touches
     * a destroyed screen, then close Realm and set the flag read by enablePaymentButtons.
     */
    @Override
    protected void onDestroy() {
        if (mBookingTask != null) mBookingTask.cancel(true);
        stopTimerAnimation();
        super.onDestroy();
        SubscriptionUtils.unsubscribe(mSubscriptions);
        mRealm.close();
        isDestroyed = true;
    }

    @Override
    public void onBackPressed() {
        // The open note editor is closed first so the action bar is back to normal before the
        // screen leaves.
        if (showNote) {
            setNoteVisibility(false);
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }

    /**
     * Binds the payment views and sets up the day, hour and minute wheels on the first five-minute
     * slot after now, with listeners that refuse past times. It also shows the fare estimate
     * button, any fare passed in with a destination, and the payment buttons allowed by the
     * feature switches.
     */
    private void initUi() {
        mPayByCashButton = (Button) findViewById(R.id.btn_pay_cash);
        mPayByCardLayout = (RelativeLayout) findViewById(R.id.lyCard);
        mPayICabbiPayLayout = (RelativeLayout) findViewById(R.id.layoutICabbiPay);
        mPayByAccountButton = (Button) findViewById(R.id.btn_pay_account);

        // These locals hide the fields of the same names; the fields themselves are assigned in
        // onCreate.
        RelativeLayout btnNote = (RelativeLayout) findViewById(R.id.btn_note);
        RelativeLayout btnPassengers = (RelativeLayout) findViewById(R.id.btn_passengers);

        int colour = R.color.button_passengers_background;
        Drawable backgroundButton = UiUtils.getTintedDrawable(this, getResources(), R.drawable.btn_booking_other_normal, colour);
        btnNote.setBackground(backgroundButton);
        btnPassengers.setBackground(backgroundButton);

        mCalendar = Calendar.getInstance();
        mNow = Calendar.getInstance();
        hour = mCalendar.get(Calendar.HOUR_OF_DAY);
        minute = mCalendar.get(Calendar.MINUTE);
        int realMinute = 0;
        int day = 0;
        // Moves to the next five-minute slot: at 14:37, 37 / 5 = 7 and 7 + 1 = 8, so the wheel
        // shows 14:40. At 14:57 the result is 12, one past the last step, so it becomes hh+1:00,
        // and at 23:57 it moves on to 00:00 the next day.
        realMinute = minute / 5 + 1;
        if (realMinute == 12) {
            minute = 0;
            hour++; // next hour

            // If it's 11PM and 55mins always change day to the next one and hour to midnight
            if (hour > 23) {
                hour = 0;//midnight
                day = 1; //next day
            }
        } else {
            minute = realMinute;
        }

        // dp values converted once for the passenger badge margins used by changeNumPassengers.
        pixels_13 = UiUtils.dipToPixels(13, this);
        pixels_m14 = UiUtils.dipToPixels(-14, this);
        pixels_6 = UiUtils.dipToPixels(6, this);

        // set current time
        final WheelView hours = (WheelView) findViewById(R.id.hour);
        final WheelView mins = (WheelView) findViewById(R.id.mins);
        final WheelView day_view = (WheelView) findViewById(R.id.day);

        // Normal-size MDPI screens show only three rows per wheel so the wheels fit.
        if (screen_size.equals("normal") && (screen_resolution.equals("MDPI"))) {
            hours.setVisibleItems(3);
            mins.setVisibleItems(3);
            day_view.setVisibleItems(3);
        }

        hourAdapter = new NumericWheelAdapter(this, 0, 23, "%02d");
        hourAdapter.setItemResource(R.layout.wheel_text_item);
        hourAdapter.setCurrentValue(hour);
        hourAdapter.setItemTextResource(R.id.text);
        hours.setViewAdapter(hourAdapter);
        hours.setCyclic(true);

        // Minute wheel from 0 to 59 in steps of 5, giving twelve positions (0 to 11), which is why
        // minute stores a position rather than minutes.
        minAdapter = new NumericWheelAdapter(this, 0, 59, "%02d", 5);
        minAdapter.setItemResource(R.layout.wheel_text_item);
        minAdapter.setItemTextResource(R.id.text);
        minAdapter.setCurrentValue(minute);
        mins.setViewAdapter(minAdapter);
        mins.setCyclic(true);
        hours.setCurrentItem(hour);
        mins.setCurrentItem(minute);

        // Position 0 of the day wheel is the day of mCalendar and position 1 the day after; day is
        // 1 only when rounding moved past midnight.
        daysAdapter = new DayArrayAdapter(this, mCalendar);
        day_view.setViewAdapter(daysAdapter);
        daysAdapter.setCurrentValue(day);
        day_view.setCurrentItem(day, false);
        // A day change that gives a time not after mNow puts all three wheels back to the earliest
        // slot, worked out from mNow with the same rounding as above.
        day_view.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Checked date and time are valid
                if (isDateSelectable(newValue)) {
                    daysAdapter.setCurrentValue(newValue);
                } else {//Reset date and time
                    hour = mNow.get(Calendar.HOUR_OF_DAY);
                    minute = mNow.get(Calendar.MINUTE);
                    int resetDay = 0;
                    int resetRealMinute = minute / 5 + 1;
                    if (resetRealMinute == 12) {
                        minute = 0;
                        hour++; // next hour

                        // If it's 11PM and 55mins always change day to the next one and hour to midnight
                        if (hour > 23) {
                            hour = 0;//midnight
                            resetDay = 1; //next day
                        }
                    } else {
                        minute = resetRealMinute;
                    }

                    hours.setCurrentItem(hour);
                    hourAdapter.setCurrentValue(hour);
                    mins.setCurrentItem(minute);
                    minAdapter.setCurrentValue(minute);
                    daysAdapter.setCurrentValue(resetDay);
                    wheel.setCurrentItem(resetDay, false);

                    mins.invalidateWheel(true);
                    hours.invalidateWheel(true);
                }
                wheel.invalidateWheel(true);
                // Every wheel change rebuilds mCalendar from the three wheel positions, so
                // mCalendar always matches what is on screen.
                updateDays(day_view, hours, mins);
            }
        });

        // Quotes are refreshed only when scrolling stops, not on every intermediate change.
        onDateScrollFinished(day_view);

        // A new hour is accepted only if, combined with the current minute, it is still after
        // mNow; otherwise the wheel jumps back to the stored hour. isTimeSelectable writes into
        // mCalendar, and the updateDays call that follows leaves it matching the wheels again.
        hours.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Checked date and time are valid
                if (isTimeSelectable(newValue, minute * 5)) {
                    hourAdapter.setCurrentValue(newValue);
                    hour = newValue;
                } else {
                    //If date selected is before current date then set hour of
                    //current time.
                    hourAdapter.setCurrentValue(hour);
                    wheel.setCurrentItem(hour, false);
                }
                wheel.invalidateWheel(true);
                updateDays(day_view, hours, mins);
            }
        });

        onDateScrollFinished(hours);

        // Same check for the minute wheel, turning the new position into minutes with * 5; a
        // rejected value returns the wheel to the stored position.
        mins.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // Checked date and time are valid
                if (isTimeSelectable(hour, newValue * 5)) {
                    minAdapter.setCurrentValue(newValue);
                    minute = newValue;
                } else {
                    //If date selected is before current date then set minute of
                    //current time.
                    minAdapter.setCurrentValue(minute);
                    wheel.setCurrentItem(minute, false);
                }
                wheel.invalidateWheel(true);
                updateDays(day_view, hours, mins);
            }
        });

        onDateScrollFinished(mins);

        updateTitleAndSubTitle();

        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
            fareEstimateButton.setVisibility(View.VISIBLE);
        }

        // When the previous screen already supplied a destination with a quote, that price is
        // shown straight away and the minimum price becomes the pre-discount total.
        mLocationDetailsDest = getIntent().getParcelableExtra("destination");
        if (mLocationDetailsDest != null) {
            setFareEstimate(getIntent().getDoubleExtra("extraMinPrice", 0), getIntent().getDoubleExtra("extraMaxPrice", 0), false);
            mPriceAfterDiscount = getIntent().getDoubleExtra("extraPriceAfterDiscount", 0);
            mPriceBeforeDiscount = getIntent().getDoubleExtra("extraMinPrice", 0);
        }

        // Offer paying by account when business accounts are stored
        if (accounts != null && !accounts.isEmpty()) {
            mPayByAccountButton.setVisibility(View.VISIBLE);
            findViewById(R.id.separator3).setVisibility(View.VISIBLE);
        }

        // Which separator stays visible depends on whether card payments go through the payment
        // method web view or the stored card row.
        if (Boolean.valueOf(getString(R.string.hide_judo_pay))) {
            findViewById(R.id.separator0).setVisibility(View.GONE);
        } else {
            findViewById(R.id.separator1).setVisibility(View.GONE);
        }

        // With cash payments turned off, the cash button and its separator are removed.
        if (!Boolean.valueOf(getString(R.string.cash_payments_enabled))) {
            findViewById(R.id.separator1).setVisibility(View.GONE);
            mPayByCashButton.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a scroll listener to the wheel; when scrolling ends and a destination is known, a new
     * quote is requested if fare estimates or booking with a destination is enabled.
     */
    private void onDateScrollFinished(WheelView wheelView) {
        wheelView.addScrollingListener(new OnWheelScrollListener() {
            public void onScrollingStarted(WheelView wheel) {
            }

            public void onScrollingFinished(WheelView wheel) {

                if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) ||
                        Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination))) && mLocationDetailsDest != null) {
                    newFareEstimate();
                }
            }
        });
    }


    /**
     * Only acts while no fare text is shown: it refreshes the pickup texts, replays 200 ms pop-in
     * animations on the pickup and fare views when fare estimates are enabled (the fare text 100
     * ms later), and hides the keyboard for the tapped view. Any exception is only printed.
     */
    public void animateFareEstimate(View v) {
        try {
            if (fareEstimate.isEmpty()) {
                updateTitleAndSubTitle();

                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                    final Animation expand_zero = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.expand_from_zero);
                    final Animation expand_zero_1 = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.expand_from_zero);
                    final Animation expand_zero_2 = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.expand_from_zero);
                    final Animation expand_zero_3 = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.expand_from_zero);
                    final Animation expand_zero_4 = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.expand_from_zero);

                    expand_zero.setDuration(200);
                    expand_zero_2.setDuration(200);
                    expand_zero_1.setDuration(200);
                    expand_zero_4.setDuration(200);
                    expand_zero_4.setStartOffset(100);
                    expand_zero_3.setDuration(200);
                    findViewById(R.id.txt_address).startAnimation(expand_zero_1);
                    findViewById(R.id.txt_post_code).startAnimation(expand_zero_2);
                    findViewById(R.id.currencySymbol).startAnimation(expand_zero_3);
                    findViewById(R.id.fareText).startAnimation(expand_zero_4);
                    fareEstimateButton.setVisibility(View.VISIBLE);
                    fareEstimateButton.startAnimation(expand_zero);
                }

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a time from mNow plus the day offset, applies the stored hour and the real minutes of
     * the stored minute position (plus one, as in isTimeSelectable) and returns whether that time
     * is after mNow. With an offset of 0 and a time already past, it returns false and the day
     * listener resets the wheels.
     */
    public boolean isDateSelectable(int day) {
        Calendar bookingTime = (Calendar) mNow.clone();
        Calendar today = (Calendar) mNow.clone();

        bookingTime.add(Calendar.DATE, day);
        bookingTime.set(Calendar.MINUTE, minute * 5 + 1);
        bookingTime.set(Calendar.HOUR_OF_DAY, hour);

        return bookingTime.after(today);
    }

    /**
     * Takes real minutes (callers pass position * 5). It writes the hour and the minutes plus one
     * into mCalendar itself, so a slot in the current minute still passes after(), and compares
     * the result with a copy of mNow.
     */
    public boolean isTimeSelectable(int hour, int minute) {
        Calendar today = (Calendar) mNow.clone();
        Calendar bookingTime = mCalendar;

        bookingTime.set(Calendar.HOUR_OF_DAY, hour);
        bookingTime.set(Calendar.MINUTE, minute + 1);

        return bookingTime.after(today);
    }

    /**
     * Rebuilds the chosen time from mNow: day position 1, hour 9 and minute position 6 give
     * tomorrow at 09:30, with seconds carried over from mNow.
     */
    public void updateDays(WheelView days, WheelView hours, WheelView mins) {
        Calendar newDate = (Calendar) mNow.clone();
        newDate.add(Calendar.DATE, days.getCurrentItem());
        newDate.set(Calendar.MINUTE, mins.getCurrentItem() * 5);
        newDate.set(Calendar.HOUR_OF_DAY, hours.getCurrentItem());
        mCalendar = newDate;
    }

    /**
     * Closes the note editor and the keyboard; the text stays in the EditText and is read when a
     * payment request is built.
     */
    private void saveNote() {
        setNoteVisibility(false);
        EditText note = (EditText) findViewById(R.id.etxt_notes);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(note.getWindowToken(), 0);
    }

    /**
     * Shows the destination rows; when fare estimates are enabled it also shows the fare label and
     * the tinted info button, with the fixed-fare title under prepay. The estimate button is
     * hidden because a destination is now set.
     */
    private void initInputFieldDestination() {
        findViewById(R.id.txt_destination).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_post_code_dest).setVisibility(View.VISIBLE);
        findViewById(R.id.txt_to).setVisibility(View.VISIBLE);

        if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
            mFareEstimateTextView.setVisibility(View.VISIBLE);

            TextView fareText = (TextView) findViewById(R.id.txt_fare_est);
            fareText.setVisibility(View.VISIBLE);

            ImageView fareInfoButton = (ImageView) findViewById(R.id.fareInfoButton);
            int colour = R.color.fare_info;
            Drawable fareInfoButtonBackground =
                    UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_white_info, colour);
            fareInfoButton.setVisibility(View.VISIBLE);
            fareInfoButton.setImageDrawable(fareInfoButtonBackground);

            if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareText.setText(R.string.fixed_fare_title);
            }
        }

        fareEstimateButton.setVisibility(View.GONE);

        updateTitleAndSubTitleDest();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // Up navigation closes the note editor if it is open, and only leaves the screen when it
        // is not.
        if (i == android.R.id.home) {
            if (showNote) {
                setNoteVisibility(false);
            } else {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Book button. Refuses fully booked times and out-of-area pickups first. When hide_judo_pay is
     * true it asks the presenter for stored payment methods; otherwise it reads saved cards and
     * either shows a blocking dialog, books with cash directly, or opens the payment panel.
     */
    public void onBook(View view) {
        if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));

        } else if (Boolean.valueOf(getString(R.string.out_of_area_active))
                && mZoneInfo != null && (mZoneInfo.getWaitTime() <= 0 || "-1".equalsIgnoreCase(mZoneInfo.getZone()))) {
            OutOfAreaDialog dialog = new OutOfAreaDialog(this);
            dialog.show();
        } else {
            if (Boolean.valueOf(getString(R.string.hide_judo_pay))) {

                mLoadICabbiPayListSubject
                        .onNext(null);
            } else {
                try {
                    // Cards come back in last-used order, so cards.get(0) is the card shown first
                    // in the panel.
                    Cursor cursor = AmberDataHelper.getCardsLastUsed();
                    cardsTotal = cursor.getCount();
                    cards.clear();
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        cards.add(AmberDataHelper.getCardFromDataBase(id));
                    }

                    // With cash turned off and neither a card nor a business account stored,
                    // nothing can pay, so the user is asked to add a payment method.
                    boolean noCard = cursor.getCount() == 0;
                    boolean noAccount = accounts == null || accounts.isEmpty();
                    if (!Boolean.valueOf(getString(R.string.cash_payments_enabled)) && noCard && noAccount) {
                        dialogNoPaymentMethod.show();
                    } else if (isMustSelectVehicle()) {
                        dialogVehicleRequired.show();
                    } else if (cursor.getCount() <= 0 && accounts == null) {
                        doPayWithCash();
                    } else {
                        //Layout view stuff
                        if (cursor.getCount() > 0) {
                            changeCard(cards.get(0));
                            if (cardsTotal == 1) {
                                findViewById(R.id.change).setVisibility(View.GONE);
                            }
                        } else {
                            findViewById(R.id.cardRow).setVisibility(View.GONE);
                        }

                        animatePaymentsView();
                    }
                    cursor.close();
                } catch (Exception e) {
                    Timber.e(e);
                    setNoteVisibility(false);
                }
            }
        }
    }

    /**
     * Returns the time to book. Unless dispatch_asap is on and once zone info has loaded, a choice
     * earlier than now plus the wait time moves up to that point: with now 10:00 and a 15-minute
     * wait, 10:05 becomes 10:15, while 10:30 stays. Some paths return mCalendar itself rather than
     * a copy.
     */
    public Calendar getBookingTime() {
        Calendar bookingTime = mCalendar;
        if (!Boolean.valueOf(AmberApp.getInstance().getString(R.string.dispatch_asap))) {
            if (mZoneInfo != null && mZoneInfo.getWaitTime() >= 0) {
                bookingTime = (Calendar) mNow.clone();
                bookingTime.add(Calendar.MINUTE, mZoneInfo.getWaitTime());
                if (!mCalendar.before(bookingTime)) {
                    bookingTime = mCalendar;
                }
            }
        }
        return bookingTime;
    }

    /**
     * Cash and account payments cannot use a promotion. Continuing drops the promotion, shows the
     * pre-discount price again and repeats the same payment path, which now skips this alert
     * because mActivePromotion is null; cancelling closes the payment panel.
     */
    public void showPromoPayAlert(boolean cash) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        if (cash) {
            b.setTitle(getString(R.string.cash_promo_warning_title));
            b.setMessage(getString(R.string.cash_promo_warning, mActivePromotion.getDescription()));
        } else {
            b.setTitle(getString(R.string.business_account_warning_title));
            b.setMessage(getString(R.string.business_account_promo_warning, mActivePromotion.getDescription()));
        }
        String positiveText = cash ? getString(R.string.promo_continue_with_cash) : getString(R.string.promo_continue_with_account);
        b.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss alert and pay normally
                mActivePromotion = null;
                fareEstimate = UiUtils.formatAmount(mPriceBeforeDiscount);
                mFareEstimateTextView.setText(fareEstimate);
                mPriceAfterDiscount = mPriceBeforeDiscount;
                if (cash) {
                    doPayWithCash();
                } else {
                    payByAccount();
                }
            }
        });
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // dismiss alert and abort payment
                doCancelPayment();
            }
        });
        final AlertDialog dialog = b.create();
        dialog.show();

    }

    public void payByCash(View view) {
        doPayWithCash();
    }

    /**
     * Cash path: stamps the booking time and note onto the pickup, builds a request without card
     * or account fields and hands it to the presenter through mOnOtherPayClickedSubject. Any
     * exception is logged and the note editor closed.
     */
    private void doPayWithCash() {
        if (mActivePromotion != null) {
            showPromoPayAlert(true);
        } else {
            if (isFullyBooked()) {
                FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
            } else {
                try {
                    Calendar bookingTime = getBookingTime();
                    mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                    String note = UiUtils.getText(mRootView, R.id.etxt_notes);
                    mLocationDetails.note = note;

                    Analytics.logEvent("CHOSE_TO_PAY_CASH");

                    // Arguments are matched by position: after pickup, time, passenger and note
                    // fields come eleven slots. payByAccount fills slots ten, eleven, thirteen and
                    // fourteen (account id, details, totals) and payByCard fills slot sixteen
                    // (card id); all stay null here.
                    BookingRequest request = new BookingRequest(
                            String.format("%s %s", mLocationDetails.getTitle(), mLocationDetails.getSubTitle()),
                            mLocationDetails.latitude,
                            mLocationDetails.longitude,
                            mLocationDetails.lastUsed,
                            String.valueOf(mLocationDetails.numberOfPassengers),
                            mLocationDetails.note,
                            null, null, null, null, null, null, null, null, null, null, null,
                            mLocationDetails.vehicleType);

                    if (mLocationDetailsDest != null) {
                        request.setDestDescription(String.format("%s %s", mLocationDetailsDest.getTitle(),
                                mLocationDetailsDest.getSubTitle()));
                        request.setDestLatitude(mLocationDetailsDest.latitude);
                        request.setDestLongitude(mLocationDetailsDest.longitude);
                    }

                    // With a default tip, the tip percentage and both totals go with the request
                    // so the server can add the tip.
                    if (DevUtils.isDefaultTipEnabled()) {
                        request.setTipPercentage(AmberApp.getSettings().getDefaultTipPercentage());
                        request.setTotalToPayPreDiscount(mPriceBeforeDiscount);
                        request.setTotalToPayPostDiscount(mPriceAfterDiscount);
                    }

                    mOnOtherPayClickedSubject
                            .onNext(request);

                } catch (Exception e) {
                    Timber.e(e);
                    setNoteVisibility(false);
                }
            }

        }
    }

    /**
     * Account path. It needs mPaymentAccount set by the further details fragment and its current
     * user marked authenticated; if the user is not authenticated, no request is sent. The account
     * id, its details as JSON and both totals are passed in the request.
     */
    public void payByAccount() {
        if (mActivePromotion != null) {
            showPromoPayAlert(false);
        } else {
            if (isFullyBooked()) {
                FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
            } else {

                try {
                    if (mPaymentAccount.currentUser.isAuthenticated) {
                        Calendar bookingTime = getBookingTime();
                        mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                        String note = UiUtils.getText(mRootView, R.id.etxt_notes);
                        mLocationDetails.note = note;

                        Analytics.logEvent("CHOSE_TO_PAY_ACCOUNT");

                        BookingRequest request = new BookingRequest(
                                String.format("%s %s", mLocationDetails.getTitle(), mLocationDetails.getSubTitle()),
                                mLocationDetails.latitude,
                                mLocationDetails.longitude,
                                mLocationDetails.lastUsed,
                                String.valueOf(mLocationDetails.numberOfPassengers),
                                mLocationDetails.note,
                                null, null, null,
                                mPaymentAccount.id,
                                mPaymentAccount.detailsToJsonArray(),
                                null,
                                Double.valueOf(mPriceBeforeDiscount),
                                Double.valueOf(mPriceAfterDiscount),
                                null, null, null,
                                mLocationDetails.vehicleType);

                        if (mLocationDetailsDest != null) {
                            request.setDestDescription(String.format("%s %s", mLocationDetailsDest.getTitle(),
                                    mLocationDetailsDest.getSubTitle()));
                            request.setDestLatitude(mLocationDetailsDest.latitude);
                            request.setDestLongitude(mLocationDetailsDest.longitude);
                        }

                        if (DevUtils.isDefaultTipEnabled()) {
                            request.setTipPercentage(AmberApp.getSettings().getDefaultTipPercentage());
                        }

                        mOnOtherPayClickedSubject
                                .onNext(request);

                    }
                } catch (Exception e) {
                    Timber.e(e);
                    setNoteVisibility(false);
                }

            }
        }
    }

    /**
     * Card path for stored cards. Groups of more than four get one warning (popupShown skips it on
     * the retry), and the first card payment ever shows FirstTimePay, which calls back here. Past
     * that, fully booked times and expired cards stop it; otherwise the request carries the card
     * id, the totals and any promotion code.
     */
    public void payByCard(View view) {
        card = cards.get(cardSelected);

        if (mLocationDetails.numberOfPassengers > 4 && !popupShown) {
            PassengersPayCard pc = new PassengersPayCard(this);
            pc.show();
            return;
        }

        // The setting is cleared before the dialog opens, so when FirstTimePay calls payByCard
        // again it gets past this check.
        if (AmberApp.getSettings().getCardFirstPay()) {
            AmberApp.getSettings().setCardFirstPay(false);
            new FirstTimePay(this).show();
            return;
        }

        popupShown = false;
        if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
            return;
        }

        try {
            Calendar bookingTime = getBookingTime();
            mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
            String note = UiUtils.getText(mRootView, R.id.etxt_notes);
            mLocationDetails.note = note;
            mLocationDetails.cardId = card.cardId;

            // Parsing can throw ParseException; the catch below logs it and no booking is sent.
            if (isCreditCardExpired(card)) {
                AlertDialog.Builder a = new AlertDialog.Builder(this);
                a.setMessage(R.string.booking_alert_message_credit_card_expired);
                a.setNeutralButton(R.string.ok, null);
                a.show();
                return;
            }

            Analytics.logEvent("CHOSE_TO_PAY_CARD");

            BookingRequest request = new BookingRequest(
                    String.format("%s %s", mLocationDetails.getTitle(), mLocationDetails.getSubTitle()),
                    mLocationDetails.latitude,
                    mLocationDetails.longitude,
                    mLocationDetails.lastUsed,
                    String.valueOf(mLocationDetails.numberOfPassengers),
                    mLocationDetails.note,
                    null, null, null, null, null, null, null, null, null,
                    mLocationDetails.cardId,
                    null,
                    mLocationDetails.vehicleType);

            if (mLocationDetailsDest != null) {
                request.setDestDescription(String.format("%s %s", mLocationDetailsDest.getTitle(),
                        mLocationDetailsDest.getSubTitle()));
                request.setDestLatitude(mLocationDetailsDest.latitude);
                request.setDestLongitude(mLocationDetailsDest.longitude);
            }

            if (DevUtils.isDefaultTipEnabled()) {
                request.setTipPercentage(AmberApp.getSettings().getDefaultTipPercentage());
                request.setTotalToPayPreDiscount(mPriceBeforeDiscount);
                request.setTotalToPayPostDiscount(mPriceAfterDiscount);
            }

            // Prepay needs both totals even without a default tip.
            if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                request.setTotalToPayPreDiscount(mPriceBeforeDiscount);
                request.setTotalToPayPostDiscount(mPriceAfterDiscount);
            }

            if (mActivePromotion != null) {
                request.setVoucherifyCode(mActivePromotion.getCode());
            }

            mOnOtherPayClickedSubject
                    .onNext(request);

        } catch (Exception e) {
            Timber.e(e);
            setNoteVisibility(false);
        }
    }

    /**
     * Payment method path: builds the same request with no card id and sends it on
     * mICabbiPayCardClickedSubject, whose success carries the PaymentMethod into the stored
     * booking.
     */
    public void onPayByICabbiPayClicked(final View view) {
        if (isFullyBooked()) {
            FullyBookedActivity.show(this, mZoneInfo.getNearestAvailableBookTime(mCalendar.getTimeInMillis()));
        } else {

            try {
                Calendar bookingTime = getBookingTime();
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                String note = UiUtils.getText(mRootView, R.id.etxt_notes);
                mLocationDetails.note = note;

                Analytics.logEvent("CHOSE_TO_PAY_CARD");

                BookingRequest request = new BookingRequest(
                        String.format("%s %s", mLocationDetails.getTitle(), mLocationDetails.getSubTitle()),
                        mLocationDetails.latitude,
                        mLocationDetails.longitude,
                        mLocationDetails.lastUsed,
                        String.valueOf(mLocationDetails.numberOfPassengers),
                        mLocationDetails.note,
                        null, null, null, null, null, null, null, null, null, null, null,
                        mLocationDetails.vehicleType);

                if (mLocationDetailsDest != null) {
                    request.setDestDescription(String.format("%s %s", mLocationDetailsDest.getTitle(),
                            mLocationDetailsDest.getSubTitle()));
                    request.setDestLatitude(mLocationDetailsDest.latitude);
                    request.setDestLongitude(mLocationDetailsDest.longitude);
                }

                if (DevUtils.isDefaultTipEnabled()) {
                    request.setTipPercentage(AmberApp.getSettings().getDefaultTipPercentage());
                    request.setTotalToPayPreDiscount(mPriceBeforeDiscount);
                    request.setTotalToPayPostDiscount(mPriceAfterDiscount);
                }

                if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                    request.setTotalToPayPreDiscount(mPriceBeforeDiscount);
                    request.setTotalToPayPostDiscount(mPriceAfterDiscount);
                }

                if (mActivePromotion != null) {
                    request.setVoucherifyCode(mActivePromotion.getCode());
                }

                mICabbiPayCardClickedSubject
                        .onNext(request);

            } catch (Exception e) {
                Timber.e(e);
                setNoteVisibility(false);
            }
        }
    }

    /**
     * With several business accounts the user picks one, otherwise the only account is used;
     * either way it is validated before booking. accounts must not be empty here, since the
     * account button is shown only when accounts exist.
     */
    public void chooseAccount(View view) {
        boolean showDialog = accounts.size() > 1;
        if (showDialog) {
            AccountPickerDialog.setupAccountPickerDialog(this, accounts, new AccountPickerDialog.Callback() {
                @Override
                public void onAccountSelected(Account account) {
                    try {
                        validateAccount(account);
                    } catch (Exception e) {
                        Timber.e(e);
                        ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                    }
                }
            });
        } else {
            Account account = accounts.get(0);
            try {
                validateAccount(account);
            } catch (Exception e) {
                Timber.e(e);
                ErrorActivity.show(this, getString(R.string.smth_wrong_booking), true, false);
            }
        }
    }

    /**
     * Checks the account's stored user id and password with the server. Any response marks the
     * user authenticated in Realm and opens the further details form; only onFailure opens the
     * login form, whose submit comes back through onBusinessAuth_ValidateLogin. Neither runs once
     * the screen is destroyed.
     */
    private void validateAccount(final Account account) {
        businessAccountsRepository.validateAccountUser(
                account.id,
                account.currentUser.user_id,
                account.currentUser.password,
                new retrofit2.Callback<AccountUserResponse>() {
                    @Override
                    public void onResponse(Call<AccountUserResponse> call, Response<AccountUserResponse> response) {
                        // A reply after this screen is destroyed (e.g. rotated) is dropped; its
                        // Realm is closed.
                        if (isDestroyed) return;
                        // Realm objects can only be changed inside a transaction, so the
                        // authenticated flag is set in executeTransaction.
                        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                AccountUser currentUser = businessAccountsRepository
                                        .findUserById(account.currentUser.user_id);
                                currentUser.isAuthenticated = true;
                            }
                        });
                        displayFurtherDetailsFragment(account);
                    }

                    @Override
                    public void onFailure(Call<AccountUserResponse> call, Throwable t) {
                        if (isDestroyed) return;
                        displayValidationFragment(account);
                        Timber.d("Failed to authenticate Business Account at time of booking");
                    }
                });
    }

    /**
     * The "DetailsDialog" and "AuthDialog" tags let the fragment callbacks find and dismiss these
     * dialogs later.
     */
    private void displayFurtherDetailsFragment(Account account) {
        DialogFragment businessDetailsDialog = BusinessAccountFurtherDetailsFragment.newInstance(account);
        businessDetailsDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        businessDetailsDialog.show(getSupportFragmentManager(), "DetailsDialog");
    }

    private void displayValidationFragment(Account account) {
        DialogFragment businessAuthDialog = BusinessAccountAuthFragment.newInstance(account, true);
        businessAuthDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.FullScreenDialog);
        businessAuthDialog.show(getSupportFragmentManager(), "AuthDialog");
    }

    @NonNull
    private HashMap<String, String> setupAccountPaymentParams(Account account) {
        HashMap<String, String> params = mLocationDetails.preparePostParams(null, mLocationDetailsDest);
        params.put(ACCOUNT_ID, account.id);
        params.put(PAYMENT_TYPE, "");
        params.put(ACCOUNT_FIELDS, account.detailsToJsonArray());
        params.put(TOTAL_TO_PAY_PRE_DISCOUNT, String.valueOf(mPriceBeforeDiscount));
        params.put(TOTAL_TO_PAY_POST_DISCOUNT, String.valueOf(mPriceAfterDiscount));
        if (DevUtils.isDefaultTipEnabled()) {
            params.put(TIP, String.valueOf(AmberApp.getSettings().getDefaultTipPercentage()));
        }
        return params;
    }

    /**
     * "MMyy" parses to the first day of the end month at midnight; a card stays valid through that
     * month and counts as expired from the first day of the next.
     */
    private static boolean isCreditCardExpired(Card card) throws ParseException {
        Calendar today = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("MMyy", Locale.getDefault());
        Date expiry = formatter.parse(card.endDate);
        Calendar expiryC = Calendar.getInstance();
        expiryC.setTime(expiry);
        expiryC.add(Calendar.MONTH, 1);
        return today.after(expiryC);
    }

    /**
     * Cycles through the saved cards, going back to the first after the last, and replays the
     * pop-in animation on the card's icon, name and number.
     */
    public void switchCards(View view) {
        cardSelected++;
        if (cardSelected == cardsTotal) {
            cardSelected = 0;
        }

        changeCard(cards.get(cardSelected));
        ImageView tvCard = (ImageView) findViewById(R.id.imgCard);
        tvCard.startAnimation(expand_zero);
        TextView tvNString = (TextView) findViewById(R.id.nameCard);
        tvNString.startAnimation(expand_zero);
        TextView tvNumber = (TextView) findViewById(R.id.numberCard);
        tvNumber.startAnimation(expand_zero);
    }

    public void switchICabbiPayCards(View view) {
        goToICabbiPayForResult();
    }

    /**
     * Opens the payment method web view in booking mode; on return, onActivityResult reloads the
     * payment method list.
     */
    private void goToICabbiPayForResult() {
        Intent intent = new ICabbiPayWebViewActivity.IntentBuilder(this)
                .addIsFromBookingExtra(true)
                .build();
        startActivityForResult(intent, REQUEST_CODE_ICABBI_PAY);
    }

    /**
     * Fills the card row with the card's type icon, its name and its last four digits behind a
     * mask.
     */
    public void changeCard(Card shownCard) {
        ImageView tvCard = (ImageView) findViewById(R.id.imgCard);
        tvCard.setImageResource(shownCard.getTypeCompletion());

        TextView tvNString = (TextView) findViewById(R.id.nameCard);
        tvNString.setText(shownCard.cardName);

        TextView tvNumber = (TextView) findViewById(R.id.numberCard);
        tvNumber.setText("**** " + shownCard.cardLastfour);
    }

    public void cancelPayment(View view) {
        doCancelPayment();
    }

    /**
     * Reverse of animatePaymentsView: collapses the payment panel, then expands the normal buttons
     * and fades out the overlay, which alpha_reverse then removes.
     */
    private void doCancelPayment() {
        final Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand);
        final Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
        expand.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                lyPayNormal.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });

        collapse.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                payByCard.setVisibility(View.GONE);
                lyPayNormal.startAnimation(expand);
                findViewById(R.id.transparentOverlay).startAnimation(alpha_reverse);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        payByCard.startAnimation(collapse);
    }

    /**
     * Returns false until zone info has loaded; after that, it asks the zone whether the chosen
     * time falls in a fully booked period.
     */
    private boolean isFullyBooked() {
        return mZoneInfo != null && mZoneInfo.isInFlullyBookedZone(mCalendar.getTimeInMillis());
    }

    public void onNoteClicked(View view) {
        setNoteVisibility(true);
    }

    /**
     * Opening the note swaps the action bar for one with a tinted done button, shows the note
     * layout and hides the note and book buttons. Closing restores the collection-time title and
     * changes the note button text and tick to show whether a note exists.
     */
    private void setNoteVisibility(boolean show) {
        final View rlNote = findViewById(R.id.lt_note);
        final View btnNote = findViewById(R.id.btn_note);
        final View btnBook = findViewById(R.id.btn_book);

        if (show) {
            actionBar.setCustomView(R.layout.action_bar_with_button);
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            findViewById(R.id.btn_register).setVisibility(View.GONE);
            TextView actionbar_title = (TextView) findViewById(R.id.actionbar_title);
            actionbar_title.setText(R.string.lb_note_nto_driver);
            RelativeLayout ly_done = (RelativeLayout) findViewById(R.id.ly_done);
            int colourId = R.color.navbar_icons;
            Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept,
                    colourId);
            ImageView imgDone = (ImageView) findViewById(R.id.imgDone);
            imgDone.setImageDrawable(drawable);
            ly_done.setVisibility(View.VISIBLE);
            ly_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveNote();
                }
            });


            rlNote.setVisibility(View.VISIBLE);
            // The synthetic touch down and up on the EditText is posted 200 ms later, once the
            // note layout is visible, so the field takes focus and brings up the keyboard.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText c = (EditText) findViewById(R.id.etxt_notes);
                    float x = 0.0f;
                    float y = 0.0f;
                    int metaState = 0;
                    MotionEvent motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_DOWN,
                            x,
                            y,
                            metaState
                    );
                    c.dispatchTouchEvent(motionEvent);

                    motionEvent = MotionEvent.obtain(
                            SystemClock.uptimeMillis(),
                            SystemClock.uptimeMillis(),
                            MotionEvent.ACTION_UP,
                            x,
                            y,
                            metaState
                    );
                    c.dispatchTouchEvent(motionEvent);
                }
            }, 200);
            btnNote.setVisibility(View.GONE);
            btnBook.setVisibility(View.GONE);
            showNote = true;

        } else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.lt_custom_abs_normal);
            final TextView navbar_title = (TextView) findViewById(R.id.ab_title);
            navbar_title.setText(R.string.lb_collection_time);
            actionBar.setDisplayHomeAsUpEnabled(true);

            TextView textOnButton = (TextView) findViewById(R.id.textButtonNote);

            if (note.getText().length() > 0) {
                findViewById(R.id.tickImage).setVisibility(View.VISIBLE);
                textOnButton.setText(R.string.note_saved);
            } else {
                textOnButton.setText(R.string.lb_note_nto_driver);
                findViewById(R.id.tickImage).setVisibility(View.GONE);
            }

            rlNote.setVisibility(View.GONE);
            btnNote.setVisibility(View.VISIBLE);
            btnBook.setVisibility(View.VISIBLE);
            showNote = false;
        }

        // The options menu is rebuilt because the action bar content has changed.
        invalidateOptionsMenu();
    }

    private void updateTitleAndSubTitle() {
        UiUtils.setText(mRootView, R.id.txt_address, mLocationDetails.getTitle());
        UiUtils.setText(mRootView, R.id.txt_post_code, "" + mLocationDetails.getSubTitle());
    }

    private void updateTitleAndSubTitleDest() {
        UiUtils.setText(mRootView, R.id.txt_destination, mLocationDetailsDest.getTitle());
        UiUtils.setText(mRootView, R.id.txt_post_code_dest, "" + mLocationDetailsDest.getSubTitle());
    }

    /**
     * Three results: the fare flow (matched on result code) brings a destination and prices; the
     * vehicle selector sets or clears the vehicle, passengers and tick and asks for a new quote;
     * the payment method screen triggers a reload of stored methods.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_FARE) {
            // A result of RESULT_FARE is expected to carry data; the destination is replaced and
            // shown with its prices.
            mLocationDetailsDest = data.getParcelableExtra("destination");
            double minPrice = data.getDoubleExtra("extraMinPrice", 0);
            double maxPrice = data.getDoubleExtra("extraMaxPrice", 0);
            setFareEstimate(minPrice, maxPrice, false);
        } else if (requestCode == VEHICLE_SELECTOR_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                findViewById(R.id.ivVehicleSelected).setVisibility(View.VISIBLE);
                if (data.hasExtra("VehicleModel")) {
                    mVehicleSelectorViewModel = (VehicleSelectorViewModel) data.getSerializableExtra("VehicleModel");
                    mLocationDetails.vehicleType = mVehicleSelectorViewModel.getVehicleType();
                } else {
                    mVehicleSelectorViewModel = null;
                }
                mPassengerNumber = data.getIntExtra("PassengerNumber", 0);
                // A passenger count of zero means none was returned, so the current count is kept.
                if (mPassengerNumber > 0) {
                    mLocationDetails.numberOfPassengers = mPassengerNumber;
                }

                if (mLocationDetailsDest != null) {
                    newFareEstimate();
                }
            } else {
                // Cancelling the selector puts back the defaults: no vehicle, four passengers and
                // 1 as the count passed to the next selector launch.
                findViewById(R.id.ivVehicleSelected).setVisibility(View.GONE);
                mPassengerNumber = 1;
                mVehicleSelectorViewModel = null;
                mLocationDetails.vehicleType = null;
                mLocationDetails.numberOfPassengers = 4;
            }
        } else if (requestCode == REQUEST_CODE_ICABBI_PAY) {
            mLoadICabbiPayListSubject
                    .onNext(null);
        }
    }

    /**
     * Saves the pickup, the destination and the used card as recent entries, builds the local
     * booking record with the zone wait time, stores it, opens the completion screen, logs
     * analytics and finishes.
     */
    private void onBookingSuccess(BookingResponse response, @Nullable PaymentMethod method) {
        // Save the pickup location to db (Booked addresses)
        AmberDataHelper.addOrUpdateLocation(mLocationDetails);
        if (mLocationDetailsDest != null) {
            AmberDataHelper.addOrUpdateLocation(mLocationDetailsDest);
        }
        if (card != null) {
            AmberDataHelper.updateCard(card);
        }
        Booking booking = extractBookingItem(response, method);
        if (mZoneInfo != null) {
            booking.waitTime = mZoneInfo.getWaitTime();
        }
        // An immediate booking gets its time moved on by the wait so the stored pickup time is
        // when the car is expected.
        booking.bookingTime = getCorrectBookingTimeFromWaitingTime(booking.bookingTime, booking.waitTime);
        // Add record in booking list
        AmberDataHelper.insertBookingItem(booking, mLocationDetails);

        // after booking show the completion page
        CompletionActivity.show(this, booking);

        Analytics.logEvent("BOOKING_SUCCESSFUL");
        Analytics.logPurchase(booking);

        finish();
    }

    /**
     * Adds the wait only when the booking time is not after now and the wait is positive: a
     * booking for 10:00 with a 12-minute wait is stored as 10:12, while a later booking keeps its
     * time.
     */
    private static long getCorrectBookingTimeFromWaitingTime(long bookingTime, int waitTime) {
        if (Booking.isBookingBeforeOrEqualToNowTime(bookingTime) && waitTime > 0) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(bookingTime);
            now.add(Calendar.MINUTE, waitTime);

            return now.getTimeInMillis();
        } else {
            return bookingTime;
        }
    }

    /**
     * Copies pickup, destination, passengers, vehicle and payment details into a Booking, and
     * takes the references, total and pickup time from the response. A missing destination becomes
     * coordinates 0 and empty text.
     */
    private Booking extractBookingItem(BookingResponse response,
                                       @Nullable PaymentMethod method) {
        Booking booking = new Booking();
        booking.bookCustomerReference = response.getBookCustomerReference();
        booking.reference = response.getBookReference();
        booking.pickupLatitude = mLocationDetails.latitude;
        booking.pickupLongitude = mLocationDetails.longitude;
        booking.destinationLatitude = mLocationDetailsDest == null ? 0 : mLocationDetailsDest.latitude;
        booking.destinationLongitude = mLocationDetailsDest == null ? 0 : mLocationDetailsDest.longitude;
        booking.numberOfPassengers = mLocationDetails.numberOfPassengers;
        booking.vehicleTypeName = mLocationDetails.vehicleTypeName;
        if (method != null) {
            booking.paymentMethod = method;
        }
        // -1 marks a booking paid without a stored card, in both paymentType and cardId.
        booking.paymentType = card == null ? -1 : card.cardType;
        booking.cardId = card == null ? -1 : card._id;
        booking.isPaidByAccount = mPaymentAccount != null;
        booking.dTotal = response.getBookingTotal();
        String bookTime = response.getBookTime();

        String pDate = null;
        String pTime = null;
        // The response time is searched for a dd/MM/yyyy date and an HH:mm time; when either is
        // missing, bookingTime keeps its default from Booking.
        Matcher matcher = Pattern.compile("\\b\\d{2}/\\d{2}/\\d{4}\\b").matcher(bookTime);
        if (matcher.find()) {
            pDate = matcher.group();
        }
        matcher = Pattern.compile("\\b\\d{2}:\\d{2}\\b").matcher(bookTime);
        if (matcher.find()) {
            pTime = matcher.group();
        }
        Calendar pickTime = Calendar.getInstance();
        if (pTime != null && pDate != null) {
            String[] values = pDate.split("/");
            String[] timeValues = pTime.split(":");
            //First day has to be set so hour don't get messed
            pickTime.set(Integer.parseInt(values[2]), Integer.parseInt(values[1]) - 1, Integer.parseInt(values[0]));
            pickTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeValues[0]));
            pickTime.set(Calendar.MINUTE, Integer.parseInt(timeValues[1]));
            booking.bookingTime = pickTime.getTimeInMillis();

        }
        booking.address = mLocationDetails.getTitle();
        booking.postCode = mLocationDetails.getSubTitle();
        booking.destinationAddress = mLocationDetailsDest == null ? "" : mLocationDetailsDest.getTitle();
        booking.destinationPostcode = mLocationDetailsDest == null ? "" : mLocationDetailsDest.getSubTitle();
        return booking;
    }

    /**
     * Starts the self-reposting counter runnable and a pulse animation on the timer layout while
     * zone info loads.
     */
    private void startTimerAnimation() {
        mHandler.post(mTimerAnimator);
        Animation pulse = AnimationUtils.loadAnimation(this, R.anim.beating);
        lyTimer.startAnimation(pulse);
    }

    /**
     * Removing the runnable stops the counter; the wheel is then filled to 360, its full circle.
     */
    private void stopTimerAnimation() {
        mHandler.removeCallbacks(mTimerAnimator);
        mTimer.setProgress(360);
    }

    /**
     * Runs every 10 ms: moves the wheel on by one step and shows the counter before decrementing
     * it, so the label reads 99, 98 and so on down to 1, then starts over at 99.
     */
    private Runnable mTimerAnimator = new Runnable() {
        @Override
        public void run() {
            if (sMinCounter <= 0) {
                sMinCounter = 99;
            }
            int count = sMinCounter--;
            mTimer.incrementProgress();
            mTimer.setText(String.valueOf(count));
            mHandler.postDelayed(this, 10);
        }
    };


    @Override
    public void onTimeChange(Calendar calendar) {
        //Date and time selection changed
    }

    /**
     * Stores the chosen vehicle type and name on the pickup, shows the name on the button and asks
     * for a new quote when a destination is known and quotes are enabled.
     */
    @Override
    public void changeVehicleType(String name, String vehicleType) {
        mLocationDetails.vehicleType = vehicleType;
        mLocationDetails.vehicleTypeName = name;
        ((TextView) findViewById(R.id.passengersTextButton)).setText(name);

        if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) ||
                Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination)))
                && mLocationDetailsDest != null) {
            newFareEstimate();
        }
    }

    /**
     * Instead of applying the vehicle type at once, opens PassengersDialog in vehicle mode; its no
     * button applies the type.
     */
    @Override
    public void changeVehicleTypeWithWarning(int num, String name, String vehicleType) {
        PassengersDialog pd = new PassengersDialog(this);
        pd.total = num;
        pd.isVehicleType = true;
        pd.vehicleType = vehicleType;
        pd.vehicleTypeName = name;
        pd.show();
    }

    /**
     * This method is called when Business Further Details fragment interaction occurs
     * and the fragment is attached to the BookingActivity
     *
     * @param account the account that you intend to interact with
     */
    @Override
    public void onBusinessDetailsFragmentInteraction_bookNow(Account account) {
        // The details dialog is found by the tag given in displayFurtherDetailsFragment; the
        // account is saved before payByAccount runs because that method reads it.
        DialogFragment businessDetailsDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("DetailsDialog");
        businessDetailsDialog.dismiss();
        this.mPaymentAccount = account; // set selected account for booking
        payByAccount();             // book
    }

    /**
     * Left empty: deleting an account from the login form does nothing on this screen.
     */
    @Override
    public void onBusinessAuth_deleteAccount(Account account) {

    }

    /**
     * Stores the new password and marks the user not authenticated in one Realm transaction,
     * attaches that user to the account, closes the login form and validates again. A server
     * answer then sets the flag and opens the details form.
     */
    @Override
    public void onBusinessAuth_ValidateLogin(final Account account, final String userid, final String password) {
        businessAccountsRepository.realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                AccountUser accUser = businessAccountsRepository.findUserById(userid);
                accUser.isAuthenticated = false; // havent checked server yet
                accUser.password = password;
                account.currentUser = accUser;
            }
        });

        DialogFragment businessAuthDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("AuthDialog");
        businessAuthDialog.dismiss();
        validateAccount(account);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }

    /**
     * Turns all four payment controls on or off together, skipping a destroyed screen; below API
     * 17 it uses the own isDestroyed flag.
     */
    private void enablePaymentButtons(boolean enabled) {
        if (Build.VERSION.SDK_INT < 17) {
            if (!isDestroyed) {
                mPayByAccountButton.setEnabled(enabled);
                mPayByCardLayout.setEnabled(enabled);
                mPayICabbiPayLayout.setEnabled(enabled);
                mPayByCashButton.setEnabled(enabled);
            }
        } else {
            if (!isDestroyed()) {
                mPayByAccountButton.setEnabled(enabled);
                mPayByCardLayout.setEnabled(enabled);
                mPayICabbiPayLayout.setEnabled(enabled);
                mPayByCashButton.setEnabled(enabled);
            }
        }
    }

    /**
     * Fetches a fare quote. Offline, it skips the request and shows the fare as unavailable.
     * Otherwise it posts the parameters to the quote endpoint, then refreshes the wait bar and
     * shows either a promo price or a range.
     */
    class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {

        private boolean isNetworkAvailable = false;

        /**
         * The progress dialog is shown only when online and fare estimates are enabled;
         * onPostExecute dismisses it under the same switch.
         */
        protected void onPreExecute() {
            mProgressDialog.setMessage(getString(R.string.booking_processing_booking));
            if (!ServerFacade.isOnline(BookingActivity.this)) {
                isNetworkAvailable = false;
            } else {
                isNetworkAvailable = true;
                if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                    mProgressDialog.show();
                }
            }
        }

        protected String doInBackground(HashMap<String, String>... param) {
            if (!isNetworkAvailable) {
                return null;
            }
            String result = null;
            try {
                result = ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/quotev1", param[0]);
            } catch (IOException e) {
                // On IOException the error message becomes the result; parsing it as JSON then
                // fails and the fare is shown as unavailable.
                result = e.getMessage();
            } catch (HttpFailException e) {
                isNetworkAvailable = false;
                result = e.getMessage();
            }
            return result;
        }

        protected void onPostExecute(String result) {
            updateWaitBar(mCalendar);
            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
                mProgressDialog.dismiss();
            }
            if (result == null) {
                // -1 prices make setFareEstimate show the unavailable text, because any minimum of
                // zero or less counts as unavailable.
                setFareEstimate(new Double(-1), new Double(-1), false);
                return;
            }
            try {
                JSONObject jsonResult = new JSONObject(result);
                if (APIURL.isResponseSuccessful(jsonResult)) {
                    JSONArray jPrices = jsonResult.getJSONArray("prices");
                    // The first price entry is the default; an entry whose description matches the
                    // passenger count, such as "6 Seater" for six passengers, replaces it.
                    double min = jPrices.getJSONObject(0).getDouble(MINIMUM_PRICE);
                    double max = jPrices.getJSONObject(0).getDouble(MAXIMUM_PRICE);

                    for (int i = 0; i < jPrices.length(); i++) {
                        JSONObject vehicle = jPrices.getJSONObject(i);
                        String description = vehicle.getString("description");
                        if(description.equals(mLocationDetails.numberOfPassengers + " Seater")) {
                            min = vehicle.getDouble(MINIMUM_PRICE);
                            max = vehicle.getDouble(MAXIMUM_PRICE);
                            break;
                        }
                    }

                    try {
                        // The discounted price is read from the first entry only; when it is
                        // present, the matched minimum becomes the pre-discount total. When it is
                        // absent, mPriceAfterDiscount keeps its previous value.
                        JSONObject pricesJSONObj = jPrices.getJSONObject(0);
                        if (pricesJSONObj.has("priceAfterDiscount")) {
                            // save pre discount price
                            mPriceAfterDiscount = pricesJSONObj.getDouble("priceAfterDiscount");
                            mPriceBeforeDiscount = min;
                        }
                    } catch (JSONException je) {
                        Timber.w(je, "Couldn't extract promo fields from JSON");
                    }

                    // The struck-through promo display is used only while a promotion is active
                    // and the discounted price is not negative; min is the original price and
                    // mPriceAfterDiscount the new one.
                    if (mPriceAfterDiscount >= 0 && mActivePromotion != null) {
                        setFareEstimate(min, mPriceAfterDiscount, true);
                    } else {
                        setFareEstimate(min, max, false);
                    }
                } else {
                    setFareEstimate(new Double(-1), new Double(-1), false);
                }
            } catch (JSONException e) {
                setFareEstimate(new Double(-1), new Double(-1), false);
            }
        }
    }

    /**
     * When the pickup needs a house number, the dialog stores the entered value on the pickup,
     * refreshes the pickup texts and closes itself.
     */
    public void addHouseNumber() {
        if (mLocationDetails.houseRequired) {
            dialogUpdateHouse = UpdateHouseDialog.setupUpdateHouseDialog(this, new UpdateHouseDialog.Callback() {
                @Override
                public void onSuccess(String house) {
                    mLocationDetails.house = house;
                    updateTitleAndSubTitle();
                    dialogUpdateHouse.dismissUpdateHouseDialog();
                }
            });
        }
    }

    /**
     * Dialog shown when the chosen passenger count or vehicle type calls for a confirmation. The
     * caller sets total, or the vehicle fields with isVehicleType, before show(). The no button
     * applies the change through changeVehicleType or changeNumPassengers; the yes button only
     * closes.
     */
    public class PassengersDialog extends Dialog implements View.OnClickListener {
        public int total;
        public boolean isVehicleType;
        public String vehicleType;
        public String vehicleTypeName;
        public Activity activity;
        public Dialog dialog;
        public Button yes;
        public Button no;

        public PassengersDialog(Activity activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            setContentView(R.layout.dialog_more_passengers);

            int colour = R.color.minibus;
            Drawable drawable = UiUtils.getTintedDrawable(this.activity, getResources(), R.drawable.new_ic_minibus
                    , colour);
            ((ImageView) findViewById(R.id.img_minibus)).setImageDrawable(drawable);

            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);

            isDestroyed = false;
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                if (isVehicleType) {
                    changeVehicleType(vehicleTypeName, vehicleType);
                } else {
                    changeNumPassengers(total);
                }
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                dismiss();
            }
        }
    }

    /**
     * Collapses the wait info, description, note and payment views with 150 ms animations that
     * start after 200 ms; when the payment area animation ends, DestinationActivity is opened for
     * a result with the pickup location.
     */
    public void onFareEstimateCLick(View v) {
        Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up4);

        final Animation destination = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
        final Animation extra = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);
        final Animation txtBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down3);
        final Animation txtBottomAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseallbounce);
        final Animation fareAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapseall);

        txtBottomAnim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                fareEstimateButton.startAnimation(fareAnim);
                fareEstimateButton.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }
        });

        fareEstimateButton.startAnimation(txtBottomAnim);

        slideUp.setDuration(150);
        slideUp.setStartOffset(200);
        txtBottom.setDuration(150);
        txtBottom.setStartOffset(200);
        extra.setDuration(150);
        extra.setStartOffset(200);
        destination.setDuration(150);
        destination.setStartOffset(200);

        txtBottom.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                final Intent i = new Intent(BookingActivity.this,
                        DestinationActivity.class);
                i.putExtra("pickupLocation", mLocationDetails);
                startActivityForResult(i, RESULT_FARE);
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        // Only one of the wait hint and the wait bar is visible at a time, so the one on screen is
        // animated away.
        if (findViewById(R.id.txt_wait_hint).getVisibility() == View.VISIBLE) {
            findViewById(R.id.txt_wait_hint).setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_wait_hint).startAnimation(slideUp);
        } else {
            findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
            findViewById(R.id.lt_wait_bar).startAnimation(slideUp);
        }

        findViewById(R.id.anc_description).setVisibility(View.GONE);
        findViewById(R.id.anc_description).startAnimation(extra);
        findViewById(R.id.ly_note_driver).setVisibility(View.GONE);
        findViewById(R.id.ly_note_driver).startAnimation(destination);

        // Either the normal buttons or the card panel is visible, and whichever it is carries the
        // animation that launches the destination screen.
        if (findViewById(R.id.lyPayNormal).getVisibility() == View.VISIBLE) {
            findViewById(R.id.lyPayNormal).setVisibility(View.GONE);
            findViewById(R.id.lyPayNormal).startAnimation(txtBottom);
        } else {
            findViewById(R.id.lyPayByCard).setVisibility(View.GONE);
            findViewById(R.id.lyPayByCard).startAnimation(txtBottom);
        }
    }

    /**
     * Returning from the destination flow, the note row is still hidden, which marks this case.
     * The collapsed views expand again, and while no destination is shown (txt_to gone) the
     * estimate button pops back in.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (findViewById(R.id.ly_note_driver).getVisibility() == View.GONE) {
            if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) &&
                    findViewById(R.id.txt_to).getVisibility() == View.GONE) {
                final Animation fareButtonExpand = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.expand_from_zero);
                final Animation currencyExpand = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.expand_from_zero);
                final Animation fareTextExpand = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.expand_from_zero);

                fareButtonExpand.setDuration(150);
                fareTextExpand.setDuration(150);
                fareTextExpand.setStartOffset(100);
                currencyExpand.setDuration(150);
                findViewById(R.id.currencySymbol).startAnimation(currencyExpand);
                findViewById(R.id.fareText).startAnimation(fareTextExpand);
                fareEstimateButton.setVisibility(View.VISIBLE);
                fareEstimateButton.startAnimation(fareButtonExpand);
            }

            final Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down5);
            final Animation destination = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
            final Animation description = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand_from_zero);
            final Animation txtBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up3);

            // Set duration of the animation (in milliseconds)
            slideDown.setDuration(150);
            txtBottom.setDuration(150);
            description.setDuration(150);
            destination.setDuration(150);

            findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
            findViewById(R.id.lt_wait_bar).startAnimation(slideDown);
            findViewById(R.id.anc_description).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_description).startAnimation(destination);
            findViewById(R.id.ly_note_driver).setVisibility(View.VISIBLE);
            findViewById(R.id.ly_note_driver).startAnimation(description);
            findViewById(R.id.lyPayNormal).setVisibility(View.VISIBLE);
            findViewById(R.id.lyPayNormal).startAnimation(txtBottom);
        }
    }

    /**
     * Does nothing until zone info has loaded. A fully booked time shows the hint text. Otherwise,
     * a time earlier than now plus the wait shows the timer with the wait in minutes, padded with
     * a zero below ten (7 shows as "07"); a later time hides both.
     */
    private void updateWaitBar(Calendar calendar) {
        if (mZoneInfo == null) {
            return;
        } else if (mZoneInfo.isInFlullyBookedZone(calendar.getTimeInMillis())) {
            showASAPMessageBar();
        } else if (mZoneInfo.getWaitTime() >= 0) {
            Calendar future = Calendar.getInstance();
            future.setTimeInMillis(System.currentTimeMillis());
            future.add(Calendar.MINUTE, mZoneInfo.getWaitTime());
            if (calendar.before(future)) {
                if (mZoneInfo.getWaitTime() < 10) {
                    mTimer.setText("0" + mZoneInfo.getWaitTime());
                } else {
                    mTimer.setText(String.valueOf(mZoneInfo.getWaitTime()));
                }
                showCarInXMinsMessageBar();
            } else {
                showNoMessageBar();
            }
        }
    }

    private void showASAPMessageBar() {
        findViewById(R.id.txt_wait_hint).setVisibility(View.VISIBLE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
    }

    private void showCarInXMinsMessageBar() {
        findViewById(R.id.txt_wait_hint).setVisibility(View.INVISIBLE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.VISIBLE);
    }

    private void showNoMessageBar() {
        findViewById(R.id.txt_wait_hint).setVisibility(View.INVISIBLE);
        findViewById(R.id.lt_wait_bar).setVisibility(View.INVISIBLE);
    }

    /**
     * With vehicle types switched on, the presenter loads the list and then opens
     * ChooseVehicleDialogFragment; otherwise the passenger picker opens straight away.
     */
    public void onPassengersClicked(View v) {
        if (Boolean.valueOf(getString(R.string.show_vehicle_type))) {
            mLoadVehicleTypesSubject
                    .onNext(null);
        } else {
            DialogFragment newFragment = new ChoosePassengerDialogFragment();
            ((ChoosePassengerDialogFragment) newFragment).setCallback(this);
            newFragment.show(getSupportFragmentManager(), "ChoosePassengerDialogFragment");
        }
    }

    /**
     * The vehicle types request includes destination coordinates only when a destination is set;
     * the selector starts from the last passenger count and selected model.
     */
    public void onVehicleSelectorClicked(View v) {
        Intent i = VehicleSelectorActivity.getVehicleSelectorInstance(this, mPassengerNumber, mVehicleSelectorViewModel);
        i.putExtra("vehicleTypesRequest", mLocationDetailsDest != null ? new VehicleTypesRequest(String.valueOf(mLocationDetails.latitude), String.valueOf(mLocationDetails.longitude),String.valueOf(mLocationDetailsDest.latitude), String.valueOf(mLocationDetailsDest.longitude),
                AmberApp.getSettings().obtainUuid(), AmberApp.getSettings().getTaxiCompanyId()) : new VehicleTypesRequest  (String.valueOf(mLocationDetails.latitude), String.valueOf(mLocationDetails.longitude),AmberApp.getSettings().obtainUuid(), AmberApp.getSettings().getTaxiCompanyId()));
        startActivityForResult(i, VEHICLE_SELECTOR_REQUEST_CODE);
    }

    /**
     * Shows the count as an orange badge, using the narrower left margin for two-digit numbers so
     * they stay centred, stores it on the pickup and asks for a new quote when a destination is
     * known.
     */
    @Override
    public void changeNumPassengers(int num) {
        int colour = R.color.orange;
        Drawable background = UiUtils.getTintedDrawable(this, getResources(), R.drawable.bg_passengers_added, colour);
        btnPassengers.setBackground(background);
        ((TextView) findViewById(R.id.passengersTextButton)).setText(getString(R.string.lb_passengers));
        TextView text = ((TextView) findViewById(R.id.numPassengers));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) text.getLayoutParams();
        if (num > 9) {
            rlp.setMargins(pixels_6, pixels_m14, 0, 0);
        } else {
            rlp.setMargins(pixels_13, pixels_m14, 0, 0);
        }
        text.setLayoutParams(rlp);
        text.setVisibility(View.VISIBLE);
        mLocationDetails.numberOfPassengers = num;
        text.setText(String.valueOf(num));

        if ((Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate)) ||
                Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination)))
                && mLocationDetailsDest != null) {
            newFareEstimate();
        }
    }

    /**
     * Opens PassengersDialog in passenger mode; its no button calls changeNumPassengers with num.
     */
    @Override
    public void showDialogPassengers(int num) {
        PassengersDialog pd = new PassengersDialog(this);
        pd.total = num;
        pd.show();
    }

    /**
     * Needs mLocationDetailsDest to be set, as every caller checks first. It sends pickup,
     * destination, passengers and the chosen time, adds the vehicle type only when one is set and
     * a vehicle feature is on, and adds the promotion code only while promotions are enabled and
     * one is active.
     */
    public void newFareEstimate() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("pickupLatitude", String.valueOf(mLocationDetails.latitude));
        params.put("pickupLongitude", String.valueOf(mLocationDetails.longitude));
        params.put("destLatitude", String.valueOf(mLocationDetailsDest.latitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("destLongitude", String.valueOf(mLocationDetailsDest.longitude));
        params.put("numberOfPassengers", String.valueOf(mLocationDetails.numberOfPassengers));
        params.put("date", UiUtils.convertTimeToString(mCalendar));
        if (mLocationDetails.vehicleType != null &&
                (Boolean.valueOf(getString(R.string.show_vehicle_type)) ||
                        Boolean.valueOf(getString(R.string.show_vehicle_selector)))) {
            params.put("vehicle_type", String.valueOf(mLocationDetails.vehicleType));
        }
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        if (Boolean.valueOf(getString(R.string.app_promos_is_enabled)) && mActivePromotion != null) {
            params.put(X_VOUCHERIFY_CODE, mActivePromotion.getCode());
        }

        mTask = new FareTask().execute(params);
    }

    /**
     * Shows the destination rows, then the fare in one of three forms: the original struck through
     * next to the discounted price, a "min - max" range when the two differ and prepay is off, or
     * a single price. A minimum of zero or less then replaces the text with "fare unavailable" and
     * hides the tip rows.
     */
    public void setFareEstimate(Double min, Double max, boolean isPromoPrices) {
        initInputFieldDestination();

        String minimum = UiUtils.formatAmount(min);
        String maximum = UiUtils.formatAmount(max);
        final Spannable fare;
        final boolean isFareUnavailable;
        if (isPromoPrices) {
            // In promo mode max holds the discounted price, so it becomes the stored fare text.
            fareEstimate = maximum; // show lower price in booking activity
            String strikeThrough = getString(R.string.promo_strike_line_text, minimum, maximum);
            strikeThoughText(mFareEstimateTextView, strikeThrough, minimum);
            // The spannable is taken before any unavailable text is set, and the info dialog keeps
            // it together with the unavailable flag.
            fare = new SpannableString(mFareEstimateTextView.getText());
            if (DevUtils.isDefaultTipEnabled()) {
                setDefaultTipAmount(min, true, max);
            }
        } else if (!min.equals(max) && !Boolean.valueOf(getString(R.string.prepay_enabled))) {
            if (DevUtils.isDefaultTipEnabled()) {
                setDefaultTipAmount(min, false, min);
            }
            fareEstimate = minimum + " - " + maximum;
            mFareEstimateTextView.setText(fareEstimate);
            fare = new SpannableString(mFareEstimateTextView.getText());
        } else {
            fareEstimate = minimum;
            mFareEstimateTextView.setText(fareEstimate);
            fare = new SpannableString(mFareEstimateTextView.getText());

            if (DevUtils.isDefaultTipEnabled()) {
                setDefaultTipAmount(min, false, min);
            }
        }

        if (min <= 0) {
            mFareEstimateTextView.setText(getString(R.string.fare_unavailable));
            showDefaultTipsFields(false);
            isFareUnavailable = true;
        } else {
            isFareUnavailable = false;
        }
        findViewById(R.id.fareInfoButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FareEstimate fareEstimate =
                        new FareEstimate(BookingActivity.this, fare, isFareUnavailable);
                fareEstimate.show();
            }
        });
    }

    /**
     * Shows or hides the tip label, the total label and their values together, then sets the fare
     * text colour to match.
     */
    private void showDefaultTipsFields(boolean show) {
        if (show) {
            fareTipLabelTextView.setVisibility(View.VISIBLE);
            fareTotalLabelTextView.setVisibility(View.VISIBLE);
            mFareTipTextView.setVisibility(View.VISIBLE);
            mTotalFareAmountTextView.setVisibility(View.VISIBLE);
        } else {
            fareTipLabelTextView.setVisibility(View.GONE);
            fareTotalLabelTextView.setVisibility(View.GONE);
            mFareTipTextView.setVisibility(View.GONE);
            mTotalFareAmountTextView.setVisibility(View.GONE);
        }
        setDefaultTipFieldsColor(show);
    }

    /**
     * Tip is min * percentage / 100, rounded to two places with HALF_DOWN: min 20.00 at 10% gives
     * 2.00 and a total of 22.00. In promo mode the total uses the discounted price instead, so max
     * 16.00 gives 18.00. A minimum of exactly 0 shows the rows with empty values.
     */
    private void setDefaultTipAmount(Double min, boolean isPromoPrices, Double max) {

        if (!Boolean.valueOf(getString(R.string.fare_estimate)) || min < 0) {
            showDefaultTipsFields(false);
            return;
        }

        int percentage = AmberApp.getSettings().getDefaultTipPercentage();
        double result;
        String tip = "";
        String total = "";
        if (min > 0) {
            result = new BigDecimal((min * percentage) / 100d).setScale(2, RoundingMode.HALF_DOWN).doubleValue();
            tip = UiUtils.formatAmount(result);
            total = isPromoPrices ? UiUtils.formatAmount(max + result) : UiUtils.formatAmount(min + result);
        }
        showDefaultTipsFields(true);
        mFareTipTextView.setText(tip);
        mTotalFareAmountTextView.setText(total);
        fareTipLabelTextView.setText(String.format(
                getString(R.string.actv_booking_txt_label_tip_estimate),
                percentage)
        );
    }

    /**
     * Uses the booking fare colour for the tip and fare while tips are shown, and the plain font
     * colour for the fare when they are hidden. The Resources.getColor overload that takes a theme
     * exists from API 23 (M).
     */
    private void setDefaultTipFieldsColor(boolean isHighlighted) {
        if (isHighlighted) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mFareTipTextView.setTextColor(getResources().getColor(R.color.booking_fare));
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.booking_fare));
            } else {
                mFareTipTextView.setTextColor(getResources().
                        getColor(R.color.booking_fare, getTheme()));
                mFareEstimateTextView.setTextColor(getResources().
                        getColor(R.color.booking_fare, getTheme()));
            }
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                mFareEstimateTextView.setTextColor(getResources().getColor(R.color.fontcolor));
            } else {
                mFareEstimateTextView.setTextColor(getResources().
                        getColor(R.color.fontcolor, getTheme()));
            }
        }
    }

    /**
     * Info dialog for the fare: shows the given spannable, or an error note instead when the fare
     * is unavailable, and changes its title and note text under prepay.
     */
    public class FareEstimate extends Dialog implements View.OnClickListener {
        public Spannable fareEstimate;
        public Dialog dialog;
        public Button yes;
        public boolean unavailable = false;

        public FareEstimate(Activity activity, Spannable fareEstimate, boolean unavailable) {
            super(activity);
            this.fareEstimate = fareEstimate;
            this.unavailable = unavailable;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            setContentView(R.layout.dialog_fare_estimate);

            TextView fareText = (TextView) findViewById(R.id.fareText);
            TextView note = (TextView) findViewById(R.id.fareNote);
            TextView fareEst = (TextView) findViewById(R.id.exampleFare);

            if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareText.setText(getString(R.string.fixed_fare));
                note.setText(getString(R.string.lb_fare_note_fixed));
            }

            if (unavailable) {
                fareEst.setVisibility(View.GONE);
                note.setText(getString(R.string.fare_error));
            } else {
                fareEst.setText(fareEstimate);
            }

            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                dismiss();
            }
        }
    }

    /**
     * Sets the text as spannable and strikes through its first smallerAmount.length() characters,
     * so the struck part lines up with the original price only when the formatted text begins with
     * that amount.
     */
    private static void strikeThoughText(TextView tv, final String price, final String smallerAmount) {
        tv.setText(price, TextView.BufferType.SPANNABLE);
        Spannable spn = (Spannable) tv.getText(); // get the spannable text from the textview
        spn.setSpan(new StrikethroughSpan(), 0, smallerAmount.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);  // strike through the original price
    }

    /**
     * Warning for card payments with more than four passengers. Confirming sets popupShown and
     * goes on with the card payment, through FirstTimePay on the very first card payment.
     */
    public class PassengersPayCard extends Dialog implements View.OnClickListener {
        public Dialog dialog;
        public Button yes;
        public Button no;

        public PassengersPayCard(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_pay_passengers);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            yes = (Button) findViewById(R.id.btn_yes);
            no = (Button) findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_no) {
                dismiss();
            } else if (v.getId() == R.id.btn_yes) {
                popupShown = true;

                if (AmberApp.getSettings().getCardFirstPay()) {
                    AmberApp.getSettings().setCardFirstPay(false);
                    FirstTimePay ftp = new FirstTimePay(BookingActivity.this);
                    ftp.show();
                } else {
                    payByCard(null);
                }
                dismiss();
            }
        }
    }

    /**
     * Explains card fares on the first card payment, adding the card's service charge unless
     * hidden; OK goes on with payByCard, which now gets past the first-payment check.
     */
    public class FirstTimePay extends Dialog implements View.OnClickListener {
        public Dialog dialog;
        public Button yes;
        public Button no;

        public FirstTimePay(Activity activity) {
            super(activity);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_first_pay);
            this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

            TextView fareText = (TextView) findViewById(R.id.fareText);
            if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                fareText.setText(Html.fromHtml(getString(R.string.prepay_fare)));
            } else {
                fareText.setText(Html.fromHtml(getString(R.string.fare)));
            }

            if (!Boolean.valueOf(getString(R.string.hide_service_charge))) {
                displayServiceCharge();
            }

            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);
        }

        /**
         * An empty type or a "null" charge shows the no-charge text. ABSOLUTE charges below 1 are
         * shown in pence ("0.5" gives "+ 50p"), larger ones with the currency symbol ("1.20"). Any
         * other type is shown as a percentage.
         */
        private void displayServiceCharge() {
            if (card.serviceChargeType == null || card.serviceChargeType.isEmpty()) {
                ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml(getString(R.string.add_card_no_service_charge)));
            } else if (card.serviceCharge.equals("null")) {
                ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml(getString(R.string.add_card_no_service_charge)));
            } else {
                if (card.serviceChargeType.equals("ABSOLUTE")) {
                    if(Float.parseFloat(card.serviceCharge) < 1) {
                        float chargeInPence = Float.parseFloat(card.serviceCharge) * 100;
                        ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ "
                                + String.format("%.0f", chargeInPence) + "p " + getString(R.string.service_charge) + "</b>"));
                    } else {
                        ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ "
                                + getString(R.string.currency_symbol) + card.serviceCharge + " " + getString(R.string.service_charge) + "</b>"));
                    }
                } else {
                    //Percentage charge
                    ((TextView) findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ "
                            + card.serviceCharge + "% " + getString(R.string.service_charge) + "</b>"));
                }
            }
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_ok) {
                payByCard(null);
                dismiss();
            }
        }
    }

    /**
     * Two-button alert builder: the given action as the positive button and a neutral cancel that
     * only closes it.
     */
    public AlertDialog.Builder buildDialog(String title, String message, String titleButton, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(titleButton, onClickListener);
        builder.setNeutralButton(android.R.string.cancel, null);
        return builder;
    }


    /**
     * BEGIN PERMISSIONS METHODS
     */

    @Override
    public void checkPermissions() {
        // check Android 6 permission
        _checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }


    /********** END PERMISSIONS **********/

    public boolean isMustSelectVehicle() {
        // Requires a vehicle type only when the switch is on, no type is chosen and there are more
        // than two passengers: three passengers and no type with the switch on returns true.
        boolean result = Boolean.valueOf(getString(R.string.vehicle_type_required));
        boolean isEmptyVehicleType = mLocationDetails.vehicleType == null || mLocationDetails.vehicleType.isEmpty();
        boolean passangersMoreThanTwo = mLocationDetails.numberOfPassengers > 2;
        return result && isEmptyVehicleType && passangersMoreThanTwo;
    }


    /**
     * Parameter name for the promotion code in fare quote requests.
     */
    private static final String X_VOUCHERIFY_CODE = "voucherify_code";
    /**
     * Event streams read by the presenter. Each onNext is a request (load promotions, vehicle
     * types, zone info or payment methods, or book with a given request), and since
     * PublishSubjects do not replay, only events after binding arrive.
     */
    private final PublishSubject<Void> mLoadPromotionListSubject = PublishSubject.create();
    private final PublishSubject<Void> mLoadVehicleTypesSubject = PublishSubject.create();
    private final PublishSubject<Pair<Double, Double>> mLoadZoneInfoSubject = PublishSubject.create();

    @NotNull
    private final PublishSubject<Void> mLoadICabbiPayListSubject = PublishSubject.create();
    @NotNull
    private final PublishSubject<BookingRequest> mICabbiPayCardClickedSubject = PublishSubject.create();
    @NotNull
    private final PublishSubject<BookingRequest> mOnOtherPayClickedSubject = PublishSubject.create();
    /**
     * Zone data set by showZoneInfo and null until then; fully booked checks, out-of-area checks,
     * the wait bar and the booking time all treat null as not loaded.
     */
    private ZoneInfo mZoneInfo;

    @Override
    @NonNull
    public Observable<Void> loadPromotionList() {
        return mLoadPromotionListSubject.asObservable();
    }

    @Override
    @NonNull
    public Func1<Observable<FetchingStart>, Subscription> showLoadPromotionListStarted() {
        // Renderers wrap an action with RxUi.ui for the presenter to subscribe; those given
        // AndroidSchedulers.mainThread() run their view changes on the UI thread.
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    @NonNull
    public Func1<Observable<FetchingError>, Subscription> showLoadPromotionListError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError result) {
                mProgressBar.setVisibility(View.GONE);

                // Any error while loading promotions is shown with the invalid promo code title.
                String errorMessage = getString(R.string.invalid_promo_code);

                AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this)
                        .setTitle(errorMessage);

                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    @NonNull
    public Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromotionList() {
        return RxUi.ui(new Action1<List<PromoViewModel>>() {
            @Override
            public void call(List<PromoViewModel> result) {
                mProgressBar.setVisibility(View.GONE);
                hidePromoSection();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    @NonNull
    public Func1<Observable<List<PromoViewModel>>, Subscription> showPromotionList() {
        return RxUi.ui(new Action1<List<PromoViewModel>>() {
            @Override
            public void call(List<PromoViewModel> results) {
                mProgressBar.setVisibility(View.GONE);
                findViewById(R.id.promo_code_container).setVisibility(View.VISIBLE);

                // The description list is cleared and refilled in place because the spinner
                // adapter holds it; mPromotionCodes is simply replaced by the presenter's list.
                mPromotionCodes.clear();
                mPromotionDescriptionList.clear();

                mPromotionCodes = results;

                // add fake row for empty selection
                mPromotionDescriptionList.add(getString(R.string.no_promos_selected));

                for (PromoViewModel promo : mPromotionCodes) {
                    mPromotionDescriptionList.add(promo.getDescription());
                }

                mAdapter.notifyDataSetChanged();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Void> loadVehicleTypeList() {
        return mLoadVehicleTypesSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> showLoadVehicleTypeListStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                mProgressBar.setVisibility(View.VISIBLE);
                // The passengers button stays disabled until the list arrives or fails, which
                // blocks repeated requests.
                btnPassengers.setEnabled(false);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> showLoadVehicleTypeListError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError result) {
                mProgressBar.setVisibility(View.GONE);
                btnPassengers.setEnabled(true);
                AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this)
                        .setTitle(getString(R.string.oops_something_went_wrong));

                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<Void>, Subscription> showChooseVehicleDialog() {
        return RxUi.ui(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mProgressBar.setVisibility(View.GONE);
                btnPassengers.setEnabled(true);
                DialogFragment newFragment = new ChooseVehicleDialogFragment();
                ((ChooseVehicleDialogFragment) newFragment).setCallback(BookingActivity.this);
                newFragment.show(getSupportFragmentManager(), "ChooseVehicleDialogFragment");
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Pair<Double, Double>> loadZoneInfo() {
        return mLoadZoneInfoSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> showLoadZoneInfoStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                // The counter animation runs while zone info loads; each outcome renderer below
                // stops it.
                startTimerAnimation();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> showLoadZoneInfoError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError result) {
                stopTimerAnimation();
                showASAPMessageBar();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<ZoneInfo>, Subscription> showNoZoneInfo() {
        return RxUi.ui(new Action1<ZoneInfo>() {
            @Override
            public void call(ZoneInfo zoneInfo) {
                stopTimerAnimation();
                showASAPMessageBar();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<ZoneInfo>, Subscription> showZoneInfo() {
        return RxUi.ui(new Action1<ZoneInfo>() {
            @Override
            public void call(ZoneInfo zoneInfo) {
                stopTimerAnimation();
                mZoneInfo = zoneInfo;
                // A wait of zero or less shows the hint text; a positive wait goes through
                // updateWaitBar using the chosen time.
                if (zoneInfo.getWaitTime() <= 0) {
                    showASAPMessageBar();
                } else {
                    updateWaitBar(mCalendar);
                }
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    @NotNull
    public Observable<Void> loadICabbiPayList() {
        return mLoadICabbiPayListSubject.asObservable();
    }

    @Override
    @NotNull
    public Func1<Observable<FetchingStart>, Subscription> showLoadPaymentListStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    @NotNull
    public Func1<Observable<FetchingError>, Subscription> showLoadPaymentListError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError result) {
                mProgressBar.setVisibility(View.GONE);

                AlertDialog.Builder builder = new AlertDialog.Builder(BookingActivity.this)
                        .setTitle(R.string.booking_payment_list_error_title)
                        .setMessage(R.string.booking_payment_list_error_message);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();

                // After a failure to load stored payment methods, the user is still offered cash
                // or account payment.
                showAlternativePayment();
            }
        });
    }

    @Override
    @NotNull
    public Func1<Observable<List<PaymentMethod>>, Subscription> showEmptyPaymentList() {
        return RxUi.ui(new Action1<List<PaymentMethod>>() {
            @Override
            public void call(List<PaymentMethod> results) {
                mProgressBar.setVisibility(View.GONE);
                showAlternativePayment();
            }
        });
    }

    @Override
    @NotNull
    public Func1<Observable<PaymentMethod>, Subscription> showDefaultPaymentMethod() {
        return RxUi.ui(new Action1<PaymentMethod>() {
            @Override
            public void call(PaymentMethod result) {
                // Shows the default stored payment method in the panel with its brand icon, label
                // and reference, after stamping the booking time and note and checking the vehicle
                // requirement; the saved card row is hidden because the method row takes its
                // place.
                mProgressBar.setVisibility(View.GONE);

                Calendar bookingTime = getBookingTime();
                mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);
                String note = UiUtils.getText(mRootView, R.id.etxt_notes);
                mLocationDetails.note = note;

                if (isMustSelectVehicle()) {
                    dialogVehicleRequired.show();
                } else {
                    findViewById(R.id.cardRow).setVisibility(View.GONE);
                    findViewById(R.id.layoutICabbiPayRow).setVisibility(View.VISIBLE);

                    ImageView defaultCardIcon = (ImageView) findViewById(R.id.imageViewCardIcon);
                    defaultCardIcon.setImageResource(result.getPaymentMethodBrandRef().getIcon());

                    TextView cardName = (TextView) findViewById(R.id.textViewCardName);
                    cardName.setText(result.getPaymentMethodLabel());

                    TextView cardNumber = (TextView) findViewById(R.id.textViewCardNumber);
                    cardNumber.setText(getString(R.string.card_number, result.getPaymentMethodRef()));

                    animatePaymentsView();
                }
            }
        });
    }

    @Override
    @NotNull
    public Observable<BookingRequest> onICabbiPayCardClicked() {
        return mICabbiPayCardClickedSubject.asObservable();
    }

    @Override
    @NotNull
    public Observable<BookingRequest> onOtherPayClicked() {
        return mOnOtherPayClickedSubject.asObservable();
    }

    @Override
    @NotNull
    public Func1<Observable<FetchingStart>, Subscription> showBookingStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                // The progress dialog is shown and the payment controls disabled so a second
                // booking cannot start while this one is in flight.
                mProgressDialog.show();
                enablePaymentButtons(false);
            }
        });
    }

    @Override
    @NotNull
    public Func1<Observable<FetchingError>, Subscription> showBookingError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError result) {
                // On failure, the error screen shows the server message when there is one, or the
                // generic message otherwise, and this screen finishes.
                mProgressDialog.dismiss();
                enablePaymentButtons(true);

                if (result.getError().getMessage() != null &&
                        !result.getError().getMessage().isEmpty()) {
                    ErrorActivity.show(BookingActivity.this, result.getError().getMessage(), true, true);
                } else {
                    ErrorActivity.show(BookingActivity.this, getString(R.string.smth_wrong_booking), true, false);
                }
                finish();
            }
        });
    }

    @Override
    @NotNull
    public Func1<Observable<BookingResponse>, Subscription> showBookingSuccess() {
        return RxUi.ui(new Action1<BookingResponse>() {
            @Override
            public void call(BookingResponse response) {
                mProgressDialog.dismiss();
                enablePaymentButtons(true);
                onBookingSuccess(response, null);
            }
        });
    }

    @Override
    @NotNull
    public Func1<Observable<Pair<BookingResponse, PaymentMethod>>, Subscription> showICabbiPayBookingSuccess() {
        return RxUi.ui(new Action1<Pair<BookingResponse, PaymentMethod>>() {
            @Override
            public void call(Pair<BookingResponse, PaymentMethod> result) {
                mProgressDialog.dismiss();
                enablePaymentButtons(true);
                // The payment method travels with the response so the stored booking records how
                // it was paid.
                onBookingSuccess(result.getFirst(), result.getSecond());
            }
        });
    }


    /**
     * Fallback with no stored card. It stamps the time and note, then asks for a payment method
     * when cash is off and no account exists, asks for a vehicle when one is required, and
     * otherwise opens the panel without the card row.
     */
    private void showAlternativePayment() {
        final Calendar bookingTime = getBookingTime();
        mLocationDetails.lastUsed = UiUtils.convertTimeToString(bookingTime);

        String note = UiUtils.getText(mRootView, R.id.etxt_notes);
        mLocationDetails.note = note;

        boolean noAccount = accounts == null || accounts.isEmpty();
        if (!Boolean.valueOf(getString(R.string.cash_payments_enabled)) && noAccount) {
            dialogNoPaymentMethod.show();
        } else if (isMustSelectVehicle()) {
            dialogVehicleRequired.show();
        } else {
            findViewById(R.id.cardRow).setVisibility(View.GONE);
            animatePaymentsView();
        }
    }

    /**
     * Collapses the normal pay buttons; when that ends, the card panel expands and the overlay
     * fades in behind it. doCancelPayment plays the reverse.
     */
    private void animatePaymentsView() {
        final Animation expand = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.expand);
        final Animation collapse = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.collapse);
        expand.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                payByCard.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        collapse.setAnimationListener(new AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                lyPayNormal.setVisibility(View.GONE);
                payByCard.startAnimation(expand);
                findViewById(R.id.transparentOverlay).setVisibility(View.VISIBLE);
                findViewById(R.id.transparentOverlay).startAnimation(alpha);
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {
            }

            @Override
            public void onAnimationStart(Animation arg0) {
            }
        });

        lyPayNormal.startAnimation(collapse);
    }
}
