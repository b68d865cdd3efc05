/*
 * Lets the user choose a pickup point on a Google map, either by dragging the map under a fixed
 * pin or by typing an address, and then passes the chosen location to the booking or destination
 * screen. When the map settles, the camera target becomes mPosition. A reverse-geocode task then
 * fills the address line, the position is pushed into a subject that drives zone and wait-time
 * lookups, and a handler polls nearby vehicles every ten seconds and animates their markers. Typed
 * searches go either to Places autocomplete or, when that resource flag is off, to a server search
 * task whose results fill the list. Shared flags such as searchActive, loading, noLocation and
 * isFromGooglePlaces link the tasks, map callbacks and back handling, which read and reset them.
 */
package uk.co.beldanor.lib.activities.search;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.LocationBias;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.DestinationActivity;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.patterns.MapStateListener;
import uk.co.beldanor.lib.activities.patterns.TouchableMapFragment;
import uk.co.beldanor.lib.adapters.GooglePlacesAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Vehicle;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.client.OkHttpClientWrapper;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.zone.ZoneRepositoryImpl;
import uk.co.beldanor.lib.zone.api.ZoneApi;

/**
 * The list of this list activity shows either Places predictions or server search results, and the
 * SearchView methods near the end feed zone lookups to the presenter bound in bindView.
 */
public class SearchActivity extends AmberListActivity
        implements OnMapReadyCallback, SearchView {

    private static final String TAG = "SearchActivity";
    /**
     * Matched as a substring of the permission names given to showPermissionGranted and
     * onPermissionDenied, and also inserted into the denial toast text.
     */
    private static final String LOCATION = "LOCATION";

    /**
     * Ten seconds in milliseconds, used both as the vehicle polling interval and as the length of
     * each marker animation, so a marker finishes moving at about the time the next poll redraws
     * it.
     */
    private static final long REFRESH_TIME = 10 * 1000;

    /**
     * The lowest camera zoom that animateMapToPosition allows; any closer zoom the user has
     * already chosen is kept.
     */
    private static final int DEFAULT_ZOOM = 16;
    /**
     * Sent as the type parameter of the server pickup search.
     */
    private static final String PICKUP_TYPE = "0";
    /**
     * Starts from a resource flag in init and is cleared after the out-of-area dialog is first
     * shown, so that dialog appears at most once per activity instance.
     */
    public boolean isOutOfAreaActive;

    /**
     * REORDER_TO_FRONT brings an existing instance forward instead of stacking a new one. The
     * hasFavourites extra later decides whether the left button opens the drawer or goes back, and
     * whether back closes the whole task.
     */
    public static void show(Activity activity, boolean hasFavourites) {
        Intent intent = new Intent(activity, SearchActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra(HAS_FAVOURITES, hasFavourites);
        activity.startActivity(intent);
    }

    /**
     * Request code given to startResolutionForResult when the location settings must be changed
     * before a location can be read.
     */
    private static final int RESOLVABLE_API_RESULT = 1234;
    private static final String HAS_FAVOURITES = "hasFavourites";
    /**
     * Vehicles from the previous poll, keyed by vehicle id. updateVehiclesMap reads old positions
     * and bearings from it and then replaces the whole map, so a vehicle missing from one poll is
     * forgotten.
     */
    private HashMap<Integer, Vehicle> allvehicles = new HashMap<Integer, Vehicle>();
    /**
     * Three separate handlers let each repeating runnable be stopped on its own: the waiting text
     * cycle, the progress wheel spin and the vehicle polling.
     */
    private Handler mHandler = new Handler();
    private Handler mHandlerWheel = new Handler();
    private Handler mHandlerCars = new Handler();

    private ProgressDialog pd;
    private ProgressWheel pgWheel;

    /**
     * Handles to running background tasks, kept only so they can be cancelled; each cancel site
     * checks for null first.
     */
    private AsyncTask<HashMap<String, String>, String, JSONObject> mCars;
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    private AsyncTask<HashMap<String, String>, Void, List<Address>> mLocation;
    private AsyncTask<HashMap<String, String>, String, JSONObject> mZoneInfoTask;
    private ArrayList<LocationDetails> locations;

    /**
     * Fields of the last vehicle poll reply, written by CarsMap.onPostExecute and read by
     * updateVehiclesMap.
     */
    private JSONArray vehicles;
    private int success;

    private EditText mSearchField;
    private ImageButton mSearchLeftButton;
    private RelativeLayout mNoNetwork;
    private RelativeLayout mMainLayout;
    private RelativeLayout lyPickerTimer;
    private RelativeLayout mMapContainer;
    private DrawerLayout mDrawerLayout;
    private ConstraintLayout mPicker;
    private TextView mTextViewNoResultsFound;
    private View mEmptyContainer;
    private ImageButton mImageButtonClear;
    private Button btnBook;
    private TextView txtTitle;
    private TextView txtAddress;
    private RelativeLayout lySearching;
    private TextView txtAsap, txtOut, txtMins;

    private ListView mListView;
    private CardView mSearchBarCard;
    private CardView mPickupLocationListCard;
    private TouchableMapFragment mTouchableMap;
    private GoogleMap mMap;
    private ImageView mPin;
    private PlacesClient mPlacesClient;
    private AutocompleteSessionToken mSessionToken;

    private FusedLocationProviderClient mFusedLocationClient;
    private LatLng DEFAULT_POSITION;
    private LatLng mPosition;
    private Animation slideDown, fadeIn, fadeOut, slideUp;

    private GooglePlacesAdapter mGooglePlacesAdapter;
    private boolean isFromGooglePlaces;

    /**
     * Countdown shown on the wheel while waiting, running from 99 down to 1 before it wraps back
     * to 99.
     */
    private int sMinCounter = 99;
    private boolean isDebugModeOn = false;
    /**
     * Set when no last known location could be read; showMap and back handling then return early,
     * and a tap on the main layout shows the no-network panel instead of the map.
     */
    private boolean noLocation = false;
    /**
     * While true the wheel spins without numbers; GetLocationTask sets it before geocoding and
     * clears it once an address arrives.
     */
    private boolean noText = true;
    /**
     * True while the user is in text search mode. It blocks vehicle polling, reverse geocoding and
     * zone lookups, and any edit of the search text resets it.
     */
    private boolean searchActive = false;
    /**
     * searchVisible becomes false once the map is touched, so the next settle slides the search
     * bar back in. isSettled ensures the hide animation runs only on the first touch after a
     * settle.
     */
    private boolean searchVisible = true;
    private boolean isSettled = false;
    /**
     * Keeps loadMap from restarting its animations while a lookup is pending; only the three zone
     * info callbacks reset it.
     */
    private boolean loading = false;
    /**
     * Set when back leaves in favourites mode, so that a late onMapSettled does nothing.
     */
    private boolean isCancel = false;

    /**
     * Parts from the latest geocode or place lookup. setAddress joins them into address, and
     * onBookClick requires address to be non-empty.
     */
    private String address = "";
    /**
     * The first address ever shown; once it is set, setAddress no longer moves DEFAULT_POSITION.
     */
    private String defaultAddress = "";
    private String locality = "";
    private String street = "";
    private String postalCode = "";
    private String featureName = "";

    /**
     * Server flag from the vehicle poll. A value of 1 clears the map and stops polling, and any
     * non-zero value makes startCarsMapTask skip later polls.
     */
    private int disabled = 0;
    private Bitmap markerCar = null;
    /**
     * Set by SearchTask when the request throws, so onPostExecute treats the returned text as an
     * error message and not as JSON.
     */
    public boolean isErrorHappened = false;

    /**
     * One location object that map, place and geocode callbacks fill over time and that
     * onBookClick hands to the booking screens.
     */
    private final LocationDetails mBookingDetails = new LocationDetails();
    /**
     * Each pushed pair holds latitude first and then longitude; loadZoneInfo exposes this subject
     * to the bound presenter.
     */
    private final PublishSubject<Pair<Double, Double>> mLoadZoneInfoSubject = PublishSubject.create();
    private LocationBias mBounds;
    private OutOfAreaDialog mOutOfAreaDialog;
    private CompositeSubscription mSubscriptions;

    /**
     * Cycles the address line through three waiting messages every 300 ms until setAddress or
     * onDestroy removes the callback; if the text is none of the three, it only reposts itself.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            if (txtAddress.getText().equals(getString(R.string.lb_please_wait_1))) {
                txtAddress.setText(R.string.lb_please_wait_2);
            } else if (txtAddress.getText().equals(getString(R.string.lb_please_wait_2))) {
                txtAddress.setText(R.string.lb_please_wait_3);
            } else if (txtAddress.getText().equals(getString(R.string.lb_please_wait_3))) {
                txtAddress.setText(R.string.lb_please_wait_1);
            }
            mHandler.postDelayed(this, 300);
        }
    };

    /**
     * Advances the wait wheel every 10 ms and counts down. For example, with sMinCounter at 1 the
     * wheel shows 1 and the counter drops to 0, and the next tick wraps it back to 99.
     */
    private Runnable mTimerAnimator = new Runnable() {
        @Override
        public void run() {
            if (sMinCounter <= 0) {
                sMinCounter = 99;
            }
            int min = sMinCounter--;

            pgWheel.incrementProgress();
            if (noText) {
                pgWheel.setText("");
            } else {
                pgWheel.setText(String.valueOf(min));
            }
            mHandlerWheel.postDelayed(this, 10);
        }
    };

    /**
     * Polls vehicles and reschedules itself every REFRESH_TIME. It keeps running while
     * startCarsMapTask skips, until a lifecycle method, back handling or onNoNetwork removes it.
     */
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {
            startCarsMapTask();
            mHandlerCars.postDelayed(this, REFRESH_TIME);
        }
    };

    @Override
    public void checkPermissions() {
        // Asks for the location permission group, with the drawer layout as the view the request
        // is tied to; the results come back through showPermissionGranted and onPermissionDenied.
        _checkAllPermissions( this, mDrawerLayout, DangerousPermissionGroup.LOCATION);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_drawer);
        Analytics.logUserAtCrashlytics();
        Log.d(TAG, "STARS ACTIVITY");
        init();
    }

    private void init() {
        // Fallback map centre read from string resources; parseDouble throws if a resource is not
        // numeric. It is later replaced by the last known location and by the position of the
        // first resolved address.
        DEFAULT_POSITION = new LatLng(Double.parseDouble(getString(R.string.latitude)),
                Double.parseDouble(getString(R.string.longitude)));
        // A rectangle from two corner coordinates, used only to bias Places autocomplete results
        // toward that area.
        mBounds = RectangularBounds.newInstance(
                new LatLng(Double.valueOf(getString(R.string.bound1_latitude)),
                        Double.valueOf(getString(R.string.bound1_longitude))),
                new LatLng(Double.valueOf(getString(R.string.bound2_latitude)),
                        Double.valueOf(getString(R.string.bound2_longitude))));
        // Boolean.valueOf yields true only for the text "true" in any case, so any other resource
        // text turns the flag off; the same parsing applies to the other resource flags here.
        isOutOfAreaActive =Boolean.valueOf(getString(R.string.out_of_area_active));
        mOutOfAreaDialog = new OutOfAreaDialog(this);

        locations = new ArrayList<>();
        // DEBUG MODE == ON ==> search error responses are shown as toasts
        isDebugModeOn = Boolean.valueOf(getString(R.string.debug_mode));

        // SEARCHING PROGRESS DIALOG
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_searching_location));

        mSearchField = findViewById(R.id.search_inp);
        mSearchLeftButton = findViewById(R.id.menuButton);
        txtTitle = findViewById(R.id.txt_title);
        txtAddress = findViewById(R.id.txt_address);
        txtAsap = findViewById(R.id.lbl_taxi_asap);
        txtOut = findViewById(R.id.lbl_taxi_out);
        txtMins = findViewById(R.id.lb_mins);
        btnBook = findViewById(R.id.btn_book);
        pgWheel = findViewById(R.id.timer_wait_car);
        mMapContainer = findViewById(R.id.ly_map_container);
        mNoNetwork = findViewById(R.id.ly_no_network);
        mMainLayout = findViewById(R.id.main_layout);
        lyPickerTimer = findViewById(R.id.ly_picker_timer);
        mSearchBarCard = findViewById(R.id.search_bar_card);
        mPickupLocationListCard = findViewById(R.id.list_view_card);
        lySearching = findViewById(R.id.ly_searching);
        mEmptyContainer = findViewById(R.id.ly_empty_container);
        mPicker = findViewById(R.id.ly_picker);
        mPin = findViewById(R.id.ic_pin);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mListView = getListView();
        mImageButtonClear = findViewById(R.id.imageButtonClear);
        mTextViewNoResultsFound = findViewById(R.id.textViewNoResultsFound);

        mTouchableMap = ((TouchableMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map));
        // onMapReady runs once the map exists, and every use of mMap depends on it having run.
        mTouchableMap.getMapAsync(this);

        fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
        slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_up2);
        slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down2);
        fadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);

        // Dialog if new version
        new MarketService(this).level(0).checkVersion();
        // A view animation does not change visibility, so the picker and search bar are hidden
        // only when the fade-out ends.
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mPicker.setVisibility(View.INVISIBLE);
                mSearchBarCard.setVisibility(View.INVISIBLE);
            }
        });

        // The car marker is halved in size, and on API 28 and above it is first scaled by screen
        // density. For example, a 100 px bitmap at density 3 becomes 150 px there and 50 px on
        // older versions.
        Bitmap bitmap = ((BitmapDrawable) getResources()
                .getDrawable(R.drawable.marker_car).getCurrent()).getBitmap();
        int bmHeight, bmWidth;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            bmWidth = (int) (bitmap.getWidth() * getResources().getDisplayMetrics().density) / 2;
            bmHeight = (int) (bitmap.getHeight() * getResources().getDisplayMetrics().density) / 2;
            markerCar = Bitmap.createScaledBitmap(bitmap, bmWidth, bmHeight, false);
        } else {
            bmWidth = bitmap.getWidth() / 2;
            bmHeight = bitmap.getHeight() / 2;
            markerCar = Bitmap.createScaledBitmap(bitmap, bmWidth, bmHeight, false);
        }

        // Without Play Services it goes straight to text search mode; startSearch returns at once
        // when Places search is on.
        if (!DevUtils.checkPlayServices(SearchActivity.this)) {
            startSearch();
        }

        // The Places client and its single session token exist only when Places search is enabled;
        // every autocomplete request and the destination screen reuse that token.
        if (Boolean.valueOf(getString(R.string.google_search))) {
            mPlacesClient = Places.createClient(this);
            mSessionToken = AutocompleteSessionToken.newInstance();
        }

        mFusedLocationClient = LocationServices
                .getFusedLocationProviderClient(this);

        // loadMap starts the waiting animations before any location is known, and bindView
        // subscribes the presenter last, after all views are ready.
        initUi();
        loadMap();

        setupDrawerLayout();
        setupSearchRightButton();
        setupSearchInput();
        bindView();
    }

    private void bindView() {
        mSubscriptions = new CompositeSubscription();
        // The zone repository runs its calls on the IO scheduler, while the show callbacks below
        // move their work onto the main thread.
        final ZoneRepositoryImpl zoneInfoFacade = new ZoneRepositoryImpl(
                ICabbiServiceProvider.createService(ZoneApi.class, this, true),
                Schedulers.io());
        final SearchPresenter presenter = new SearchPresenter(zoneInfoFacade);
        // The presenter receives this activity as its SearchView. The returned subscription goes
        // into mSubscriptions, which onDestroy unsubscribes.
        mSubscriptions.add(presenter.bind(this));
    }

    private void setupSearchInput() {
        mSearchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard search key runs the server search; in Places mode startSearchTask
                // only hides the keyboard.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    startSearchTask();
                    return true;
                }
                return false;
            }
        });
        mSearchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (Boolean.valueOf(getString(R.string.google_search))) {
                    // Autocomplete starts only after more than three characters, so typing the
                    // fourth character sends the first request; shorter text hides the list.
                    if (s.length() > 3) {
                        final FindAutocompletePredictionsRequest.Builder findAutocompletePredictionsRequestBuilder = FindAutocompletePredictionsRequest.builder()
                                // Call either setLocationBias() OR setLocationRestriction().
                                .setLocationBias(mBounds)
                                .setSessionToken(mSessionToken)
                                .setQuery(s.toString());
                        // With prepay enabled, only address predictions are requested.
                        if (Boolean.valueOf(getString(R.string.prepay_enabled))) {
                            findAutocompletePredictionsRequestBuilder.setTypeFilter(TypeFilter.ADDRESS);
                        }
                        final FindAutocompletePredictionsRequest request = findAutocompletePredictionsRequestBuilder.build();

                        Analytics.logKeystroke(s.toString());
                        final String query = s.toString();

                        final Task<FindAutocompletePredictionsResponse> predictionsResponse =
                                mPlacesClient.findAutocompletePredictions(request);

                        predictionsResponse.addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
                            @Override
                            public void onSuccess(FindAutocompletePredictionsResponse response) {
                                // A reply for text that has changed since is dropped.
                                if (!query.equals(mSearchField.getText().toString())) {
                                    return;
                                }
                                // Each reply gets a fresh adapter that replaces the previous list;
                                // onListItemClick reads the place id from this adapter.
                                mGooglePlacesAdapter = new GooglePlacesAdapter(SearchActivity.this);
                                mListView.setAdapter(mGooglePlacesAdapter);
                                mGooglePlacesAdapter.addPlaces(response.getAutocompletePredictions());
                                for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                    Log.i(TAG, prediction.getPlaceId());
                                    Log.i(TAG, prediction.getPrimaryText(null).toString());
                                }
                                if (mListView.getCount() > 0) {
                                    mListView.setVisibility(View.VISIBLE);
                                    mPickupLocationListCard.setVisibility(View.VISIBLE);
                                    mEmptyContainer.setVisibility(View.GONE);
                                } else {
                                    // s is the text that triggered the request, which still equals
                                    // the field because stale replies return above.
                                    if (s.length() > 0) {
                                        mEmptyContainer.setVisibility(View.VISIBLE);
                                        mTextViewNoResultsFound.setText(getString(R.string.search_no_results, s));
                                    } else {
                                        mPickupLocationListCard.setVisibility(View.GONE);
                                        mListView.setVisibility(View.GONE);
                                        mEmptyContainer.setVisibility(View.GONE);
                                    }
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                if (exception instanceof ApiException) {
                                    ApiException apiException = (ApiException) exception;
                                    Timber.e("Places query did not complete. %s %s", exception.getLocalizedMessage(), apiException.getStatusCode());
                                }
                            }
                        });
                    } else {
                        mPickupLocationListCard.setVisibility(View.GONE);
                        mListView.setVisibility(View.GONE);
                        mEmptyContainer.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text. searchActive is cleared on
                // every edit, so back after typing leaves the screen and does not just close
                // search.
                if (TextUtils.isEmpty(s)) {
                    mImageButtonClear.setVisibility(View.GONE);
                } else {
                    mImageButtonClear.setVisibility(View.VISIBLE);
                }
                searchActive = false;
            }
        });
    }

    private void setupSearchLeftButton() {
        // This runs on every resume. Without favourites the button opens the drawer; with
        // favourites it shows a back arrow that acts as back.
        if (!getIntent().getBooleanExtra(HAS_FAVOURITES, false)) {
            mSearchLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDrawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        } else {
            mSearchLeftButton.setImageDrawable(ContextCompat.getDrawable(SearchActivity.this,
                    R.drawable.ic_arrow_back_black_24dp));
            mSearchLeftButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
    }

    private void setupSearchRightButton() {
        mImageButtonClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEmptyContainer.setVisibility(View.GONE);
                DevUtils.hideKeyboard(R.id.search_inp, SearchActivity.this);
                // Clearing the field also hides the Places list, because the text watcher sees
                // fewer than four characters.
                deleteSearchResults();
            }
        });
    }

    private void setupDrawerLayout() {
        // Closing the drawer brings the map back, and opening it hides the keyboard.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                DevUtils.hideKeyboard(R.id.search_inp, SearchActivity.this);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                showMap();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        AmberLog.d("AMBER", "CONNECTING");
    }

    @Override
    protected void onResume() {
        super.onResume();
        setupSearchLeftButton();
        // Vehicle polling, stopped in onPause, starts again once a position is known.
        if (mPosition != null) {
            // Removing the callback first keeps a single pending refresh, so repeated resumes do
            // not start parallel polling loops.
            mHandlerCars.removeCallbacks(mTimerRefresh);
            mHandlerCars.post(mTimerRefresh);
        }
    }

    @Override
    protected void onStop() {
        mHandlerCars.removeCallbacks(mTimerRefresh);
        AmberLog.d("AMBER", "DISCONNECTING");
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mHandlerCars.removeCallbacks(mTimerRefresh);
    }

    @Override
    protected void onDestroy() {
        // Only the search and reverse-geocode tasks are cancelled here. All three handlers are
        // cleared so no runnable fires after destruction.
        if (mTask != null) {
            mTask.cancel(true);
        }
        if (mLocation != null) {
            mLocation.cancel(true);
        }
        mHandlerCars.removeCallbacks(mTimerRefresh);
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandlerWheel.removeCallbacks(mTimerAnimator);
        super.onDestroy();
        SubscriptionUtils.unsubscribe(mSubscriptions);
    }

    @Override
    public void onBackPressed() {
        // While search is active and the no-network panel is hidden, back only closes search and
        // returns to the map, restarting polling when a position and a location are known.
        if (searchActive) {
            searchActive = false;
            if (mNoNetwork.getVisibility() == View.INVISIBLE) {
                deleteSearchResults();
                showMap();
                if (mPosition == null)
                    return;
                if (noLocation)
                    return;
                mHandlerCars.removeCallbacks(mTimerRefresh);
                mHandlerCars.post(mTimerRefresh);
                return;
            }
        }
        // Without favourites, back closes this and every activity below it in the task. With
        // favourites it cancels work, sets isCancel so a late map settle is ignored, clears
        // running animations and slides the screen out.
        if (!getIntent().getBooleanExtra(HAS_FAVOURITES, false)) {
            finishAffinity();
        } else {
            isCancel = true;
            cancelAsyncTasks();
            mSearchBarCard.clearAnimation();
            mPicker.clearAnimation();
            super.onBackPressed();
            overridePendingTransition(R.anim.do_nothing, R.anim.pull_out_to_bottom);
        }
    }

    public void callUs(View v) {
        new CallHelper(this).callSupport();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        mListView.setVisibility(View.GONE);
        mPickupLocationListCard.setVisibility(View.GONE);
        // Clearing the field hides the list through the text watcher before the chosen item is
        // handled.
        mSearchField.setText(null);
        DevUtils.hideKeyboard(R.id.search_inp, SearchActivity.this);
        // Get the item clicked
        if (Boolean.valueOf(getString(R.string.google_search))) {
            // Requests only the id, name, position and address of the chosen prediction.
            FetchPlaceRequest request = FetchPlaceRequest.builder(mGooglePlacesAdapter.getItem(position).getPlaceId(),
                    Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS)).build();

            mPlacesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
                @Override
                public void onSuccess(FetchPlaceResponse response) {
                    Place place = response.getPlace();
                    // Set before the camera moves, so setAddress keeps the Places address as it is
                    // and the next onMapSettled skips reverse geocoding once.
                    isFromGooglePlaces = true;
                    Timber.i("Place: " + place.getName());
                    // The old parts are reset first, so a feature name or street from an earlier
                    // geocode cannot leak into this place's text.
                    clearAddress();
                    mBookingDetails.googleId = place.getId();
                    String featureName = place.getName();
                    if (place.getAddress() != null) {
                        String street = place.getAddress();
                        address = street;
                        // The place name is kept as a separate prefix only when the address does
                        // not already contain it. For the name "Station" and the address "Station,
                        // High St", nothing is prefixed.
                        if (!address.contains(featureName)) {
                            SearchActivity.this.featureName = featureName;
                        }
                        SearchActivity.this.street = street;
                    } else {
                        address = featureName;
                    }
                    mBookingDetails.longitude = place.getLatLng().longitude;
                    mBookingDetails.latitude = place.getLatLng().latitude;
                    mBookingDetails.house = SearchActivity.this.featureName;
                    setAddress();
                    // mPosition is set here because the camera animation that follows settles
                    // later.
                    mPosition = place.getLatLng();
                    animateMapToPosition(place.getLatLng());
                    Timber.i("Place details received: " + place.getName());
                }
            }).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception exception) {
                    Timber.e("Place query did not complete.", exception);
                }
            });
        } else {
            // In server search mode each list item is a LocationDetails built in onSearchSuccess,
            // so it goes straight to booking without moving the map.
            final LocationDetails bookingDetails = (LocationDetails) mListView.getAdapter().getItem(position);
            mPosition = new LatLng(bookingDetails.latitude, bookingDetails.longitude);

            goToBooking(bookingDetails);
            searchActive = false;
        }
    }

    private void loadMap() {
        // The flag stays set until a zone info callback clears it, so calls in the meantime do
        // nothing.
        if (loading)
            return;
        loading = true;
        mHandlerWheel.removeCallbacks(mTimerAnimator);
        mHandlerWheel.post(mTimerAnimator);
        // PROGRESS LOADING ANIMATION
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
        btnBook.setEnabled(false);
        txtTitle.setText(R.string.lb_find_location);
        // Starting on the third message makes mUpdateTimeTask show the first one on its next tick.
        txtAddress.setText(R.string.lb_please_wait_3);
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.post(mUpdateTimeTask);
    }

    private void initUi() {
        // Tapping the main layout returns from search to the map when the device is online and a
        // location is known. If no address has been resolved yet, it also starts reverse geocoding
        // and a zone lookup, and then restarts vehicle polling.
        mMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isOnline() && !noLocation) {
                    mMapContainer.setVisibility(View.VISIBLE);
                    deleteSearchResults();
                    mPicker.setVisibility(View.VISIBLE);
                    mPin.setVisibility(View.VISIBLE);
                    mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
                    if (mPosition == null)
                        return;
                    if (address.isEmpty()) {
                        startLocationTask();
                        startZoneInfoTask();
                    }
                    mHandlerCars.removeCallbacks(mTimerRefresh);
                    mHandlerCars.post(mTimerRefresh);
                } else {
                    onNoNetwork();
                }
            }
        });
    }

    private void startSearch() {
        // Text search mode exists only for the server search; in Places mode nothing changes.
        if (Boolean.valueOf(getString(R.string.google_search))) {
            return;
        }
        setSupportProgressBarIndeterminateVisibility(false);
        cancelAsyncTasks();
        searchActive = true;
        mHandlerCars.removeCallbacks(mTimerRefresh);
        mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
        // The list keeps any earlier results, so reopening search shows them again; with none, the
        // empty message appears.
        if (mListView.getCount() > 0) {
            mListView.setVisibility(View.VISIBLE);
            mPickupLocationListCard.setVisibility(View.VISIBLE);
            mEmptyContainer.setVisibility(View.GONE);
        } else {
            mEmptyContainer.setVisibility(View.VISIBLE);
            mTextViewNoResultsFound.setText(R.string.no_results_found);
        }
        UiUtils.showSoftKeyboard(mSearchField);
        mNoNetwork.setVisibility(View.INVISIBLE);
    }

    private void hideSearch() {
        //hide Search
        searchActive = false;
        mEmptyContainer.setVisibility(View.GONE);
        UiUtils.hideSoftKeyboard(mSearchField);
    }

    private void deleteSearchResults() {
        // Cancels the server search, clears the field and, in server search mode, replaces the
        // list with an empty adapter.
        if (mTask != null) {
            mTask.cancel(true);
        }
        setSupportProgressBarIndeterminateVisibility(false);
        // isOnline also switches to the no-network view when offline, so the hints are shown only
        // while connected.
        if (isOnline()) {
            mNoNetwork.setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_search_hint1).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_search_hint2).setVisibility(View.VISIBLE);
        }
        mSearchField.setText(null);
        if (locations != null && !Boolean.valueOf(getString(R.string.google_search))) {
            locations.clear();
            mListView.setAdapter(new LocationListAdapter(locations, SearchActivity.this));
        }
    }

    public void hideNoNetwork(boolean onLoad) {
        // true hides the no-network panel and makes the pin and picker visible, because
        // hideMapElements(true) shows them; false only shows the panel.
        if (onLoad) {
            mNoNetwork.setVisibility(View.INVISIBLE);
            mPin.setVisibility(View.VISIBLE);
            hideMapElements(true);
        } else {
            mNoNetwork.setVisibility(View.VISIBLE);
        }
    }

    public void showMap() {
        // With no known location, the map stays as it is and nothing else changes.
        if (noLocation)
            return;
        mMapContainer.setVisibility(View.VISIBLE);
        mSearchBarCard.setVisibility(View.VISIBLE);
        mPin.setVisibility(View.VISIBLE);
        mPicker.setVisibility(View.VISIBLE);
        mEmptyContainer.setVisibility(View.GONE);
        if (!isOnline()) {
            mNoNetwork.setVisibility(View.VISIBLE);
        } else {
            mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
        }
        if (mPosition == null)
            return;
        // An empty address means nothing has resolved for the current position yet, so it is
        // resolved again here.
        if (address.isEmpty()) {
            startLocationTask();
            startZoneInfoTask();
        }
    }

    public void onPositionClicked(View v) {
        getLastKnownLocation();
    }

    private void getLastKnownLocation() {
        try {
            // Either fine or coarse permission is enough. With neither, the permission request
            // runs, and showPermissionGranted calls back here once it is granted.
            if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            } else {

                Task<Location> task = mFusedLocationClient.getLastLocation();
                task.addOnCompleteListener(new OnCompleteListener<Location>() {
                    @Override
                    public void onComplete(@NonNull Task<Location> task) {
                        if (task.isSuccessful()) {
                            Location lastLocation = task.getResult();
                            // With no last location, noLocation is set and the camera goes to the
                            // fallback centre, which the next settle then treats as mPosition.
                            if (lastLocation != null) {
                                double latitude = lastLocation.getLatitude();
                                double longitude = lastLocation.getLongitude();
                                // A real fix replaces the fallback centre as well, so later server
                                // searches are centred on it.
                                DEFAULT_POSITION = new LatLng(latitude, longitude);
                                noLocation = false;
                                mPosition = DEFAULT_POSITION;
                                Analytics.logLocationTask();
                                animateMapToPosition(DEFAULT_POSITION);
                            } else {
                                noLocation = true;
                                animateMapToPosition(DEFAULT_POSITION);
                            }
                        } else {
                            Exception exception = task.getException();
                            Timber.e(exception);
                            if (exception instanceof ResolvableApiException) {
                                // Location settings are not satisfied, but this can be fixed
                                // by showing the user a dialog.
                                try {
                                    // Show the dialog by calling startResolutionForResult().
                                    ResolvableApiException resolvable = (ResolvableApiException) exception;
                                    resolvable.startResolutionForResult(SearchActivity.this, RESOLVABLE_API_RESULT);
                                } catch (IntentSender.SendIntentException sendEx) {
                                    // Ignore the error.
                                }
                            } else {
                                // location not found
                                noLocation = true;
                                animateMapToPosition(DEFAULT_POSITION);
                                // OK opens the system location settings, and Cancel switches to
                                // text search.
                                showDialog(R.string.lb_gps_title, R.string.lb_gps);
                            }
                        }
                    }
                });
            }
        } catch (SecurityException e) {
            Timber.e(e);
        }
    }

    private void animateMapToPosition(LatLng loc) {
        // Keeps any zoom closer than 16 and otherwise sets 16: at zoom 18 only the centre moves,
        // while at zoom 12 the camera also zooms in to 16.
        if (mMap.getCameraPosition().zoom > DEFAULT_ZOOM) {
            mMap.animateCamera(CameraUpdateFactory.newLatLng(loc));
        } else {
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(loc, DEFAULT_ZOOM));
        }
    }

    private void startSearchTask() {
        DevUtils.hideKeyboard(R.id.search_inp, SearchActivity.this);
        // In Places mode results come from the text watcher, so this only hides the keyboard.
        if (Boolean.valueOf(getString(R.string.google_search))) {
            return;
        }
        final String search = mSearchField.getText().toString();

        if (TextUtils.isEmpty(search)) {
            // Empty search text shows the no-network panel and stops polling through onNoNetwork.
            lySearching.setVisibility(View.INVISIBLE);
            onNoNetwork();
            return;
        }

        final HashMap<String, String> map = new HashMap<>();
        // The search is centred on DEFAULT_POSITION and not on the current pin position.
        map.put("latitude", String.valueOf(DEFAULT_POSITION.latitude));
        map.put("longitude", String.valueOf(DEFAULT_POSITION.longitude));
        map.put("findPickup", search);
        map.put("uuid", AmberApp.getSettings().obtainUuid());
        map.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        map.put("type", PICKUP_TYPE);

        mTask = new SearchTask().execute(map);
    }

    private void startCarsMapTask() {
        // Polling is skipped while searching, after the server has set a non-zero disabled flag,
        // or before any position is known.
        if (searchActive || disabled != 0 || mPosition == null) {
            return;
        }

        final HashMap<String, String> map = new HashMap<>();
        map.put("uuid", AmberApp.getSettings().obtainUuid());
        map.put("longitude", String.valueOf(mPosition.longitude));
        map.put("latitude", String.valueOf(mPosition.latitude));
        map.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        mCars = new CarsMap().execute(map);
    }

    private void startLocationTask() {
        if (searchActive) {
            return;
        }
        if (mPosition == null) {
            return;
        }
        // Only ids are put in the map; the task reads the coordinates from mPosition in the
        // background.
        final HashMap<String, String> map = new HashMap<>();
        map.put("uuid", AmberApp.getSettings().obtainUuid());
        map.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        mLocation = new GetLocationTask().execute(map);
        Analytics.logReverseGeo();
    }

    private void startZoneInfoTask() {
        if (searchActive) {
            return;
        }
        // Falls back to the default centre when no position is known yet, so a lookup can still be
        // made.
        LatLng pos = mPosition == null ? DEFAULT_POSITION : mPosition;
        mLoadZoneInfoSubject.onNext(new Pair<>(pos.latitude, pos.longitude));
    }

    public void onBookClick(View v) {
        // Booking needs a resolved address; the button is also disabled while an address or zone
        // lookup is pending.
        if (address.equals("")) {
            return;
        }
        mBookingDetails.description = address;
        mBookingDetails.getTitle();
        mBookingDetails.getSubTitle();

        // The pin position overrides any coordinates stored earlier by a place lookup.
        mBookingDetails.latitude = mPosition.latitude;
        mBookingDetails.longitude = mPosition.longitude;
        goToBooking(mBookingDetails);
    }

    private void goToBooking(LocationDetails location) {
        // In destination mode this screen finishes after the hand-off, and the session token
        // passed on is null when Places search is off.
        if (Boolean.valueOf(getString(R.string.book_with_destination))) {
            DestinationActivity.show(SearchActivity.this, location, true, mSessionToken);
            finish();
        } else {
            BookingActivity.show(this, location);
        }

    }

    public void onSearchSuccess(JSONArray findAdress) {
        mNoNetwork.setVisibility(View.INVISIBLE);
        // Results put the screen into search mode, which pauses polling and geocoding until search
        // is closed.
        searchActive = true;

        if (locations != null) {
            locations.clear();
        }

        // An entry that fails to parse is logged and skipped, so the list can be shorter than the
        // reply.
        for (int x = 0; x < findAdress.length(); x++) {
            try {
                JSONObject jsonObject = findAdress.getJSONObject(x);
                LocationDetails location = new LocationDetails();

                location.longitude = jsonObject.getDouble("longitude");
                location.latitude = jsonObject.getDouble("latitude");
                location.description = extractStringValue(jsonObject, "description");
                // Only the exact text "1" marks a house number as required; a missing value
                // becomes null and counts as false.
                location.houseRequired = "1".equals(extractStringValue(jsonObject, "houseRequired"));
                locations.add(location);
            } catch (JSONException e) {
                Timber.e(e);
            }
        }

        // An empty result leaves the list and empty container as they were.
        mListView.setAdapter(new LocationListAdapter(locations, SearchActivity.this));
        if (mListView.getCount() > 0) {
            mEmptyContainer.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            mPickupLocationListCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Turns empty text and the literal text of JSON null into Java null. A missing key throws
     * JSONException, which makes onSearchSuccess skip that entry.
     */
    private String extractStringValue(JSONObject object, String key) throws JSONException {
        String value = object.getString(key);
        if (TextUtils.isEmpty(value) || value.equalsIgnoreCase(JSONObject.NULL.toString())) {
            value = null;
        }
        return value;
    }

    public void onNoResults() {
        // A null adapter empties the list, so a later startSearch shows the no-results text.
        mListView.setAdapter(null);
        mEmptyContainer.setVisibility(View.VISIBLE);
        mTextViewNoResultsFound.setText(getString(R.string.no_results_found));
        Analytics.logEvent("NO_SEARCH_RESULTS_FOUND");
    }

    public void tryAgain(View v) {
        lySearching.setVisibility(View.VISIBLE);

        // Shows the searching layout for one second before retrying.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isOnline()) {
                    hideNoNetwork(true);
                }
                mPin.setVisibility(View.VISIBLE);
                final String text = mSearchField.getText().toString();
                // With no location, or with text in the field, it retries the server search over a
                // hidden map; otherwise it leaves search mode and resolves the address and zone
                // for the current position.
                if (noLocation || !TextUtils.isEmpty(text)) {
                    mMapContainer.setVisibility(View.INVISIBLE);
                    startSearchTask();
                } else {
                    searchActive = false;
                    if (mPosition != null) {
                        startLocationTask();
                        startZoneInfoTask();
                    }
                }
            }
        }, 1000);
    }

    private void updateVehiclesMap() {


        // A disabled reply clears all car markers and stops the polling loop.
        if (disabled == 1) {
            mMap.clear();
            mHandlerCars.removeCallbacks(mTimerRefresh);

        } else if (success == 1) {

            mMap.clear();

            HashMap<Integer, Vehicle> polledVehicles = new HashMap<>();

            for (int x = 0; x < vehicles.length(); x++) {
                try {
                    JSONObject jsonObject = vehicles.getJSONObject(x);
                    Vehicle vehicle = new Vehicle();

                    vehicle.longitude = jsonObject.getDouble("longitude");
                    vehicle.latitude = jsonObject.getDouble("latitude");
                    vehicle.id_vehicle = jsonObject.getInt("id");
                    try {
                        // A vehicle not seen in the last poll gives a null old entry, and the
                        // NullPointerException from reading it sends it to the catch branch below.
                        Vehicle oldVehicle = allvehicles.get(vehicle.id_vehicle);

                        float bearing = DevUtils.bearingBetweenLatLngs(oldVehicle.longitude,
                                oldVehicle.latitude, vehicle.longitude, vehicle.latitude);
                        // A bearing of -1 from the helper keeps the previous heading.
                        if (bearing == -1)
                            vehicle.bearing = oldVehicle.bearing;
                        else
                            vehicle.bearing = bearing;

                        polledVehicles.put(vehicle.id_vehicle, vehicle);

                        // The marker starts at the previous position and heading and then glides
                        // to the new ones over one polling period.
                        Marker car = mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(oldVehicle.latitude, oldVehicle.longitude))
                                .rotation(oldVehicle.bearing)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(markerCar)));
                        animateMarker(car, new LatLng(vehicle.latitude,
                                        vehicle.longitude), false, vehicle.bearing,
                                oldVehicle.bearing);
                    } catch (Exception e) {
                        // On first sighting the heading is random and a multiple of 45 degrees,
                        // from 0 to 315, and the marker is drawn at the new position without
                        // animation.
                        vehicle.bearing = new Random().nextInt(8);
                        vehicle.bearing = vehicle.bearing * 45;
                        polledVehicles.put(vehicle.id_vehicle, vehicle);

                        mMap.addMarker(new MarkerOptions()
                                .position(new LatLng(vehicle.latitude, vehicle.longitude))
                                .rotation(vehicle.bearing)
                                .anchor(0.5f, 0.5f)
                                .icon(BitmapDescriptorFactory.fromBitmap(markerCar)));
                    }
                } catch (Exception e) {
                    // An entry that fails to parse is left out of polledVehicles, so its history
                    // is dropped.
                    e.printStackTrace();
                }
            }
            // Only vehicles from this poll are kept for the next bearing and animation step.
            allvehicles = polledVehicles;
        }
    }

    /**
     * Moves and turns a marker in 16 ms steps by linear interpolation over REFRESH_TIME.
     * hideMarker decides whether it is hidden or shown at the end.
     */
    public void animateMarker(final Marker car, final LatLng toPosition, final boolean hideMarker, final float final_rotation, final float starting_rotation) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(car.getPosition());
        // The start is converted through screen coordinates and back, so it is the on-screen point
        // of the marker's current position.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = REFRESH_TIME;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                float fRotation=final_rotation;
                float sRotation=starting_rotation;

                // Turns the short way round. From 350 to 10 the difference is 340, and because the
                // target is smaller it becomes 370, so the marker turns 20 degrees clockwise and
                // not 340 the other way.
                if(Math.abs(fRotation - sRotation) > 180){
                    if(fRotation > sRotation){
                        sRotation =((sRotation +360));
                    }else{
                        fRotation =((fRotation +360));
                    }
                }

                long elapsed = SystemClock.uptimeMillis() - start;
                // After 2500 of 10000 ms, t is 0.25, so the marker is a quarter of the way from
                // its start.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                car.setPosition(new LatLng(lat, lng));
                car.setRotation(sRotation+(fRotation-sRotation)*t);

                // Frames repost every 16 ms until t reaches 1; the last frame sets the visibility.
                if (t <1) {// t < 1.0
                    handler.postDelayed(this, 16);
                } else if (hideMarker) {
                    car.setVisible(false);
                } else {
                    car.setVisible(true);
                }
            }
        });
    }

    private void cancelAsyncTasks() {
        // Cancels the vehicle, reverse-geocode and zone tasks; the server search task is cancelled
        // separately in deleteSearchResults and onDestroy.
        if (mCars != null) {
            mCars.cancel(true);
        }
        if (mLocation != null) {
            mLocation.cancel(true);
        }
        if (mZoneInfoTask != null) {
            mZoneInfoTask.cancel(true);
        }
    }

    private void initMap() {
        mPicker.setVisibility(View.VISIBLE);
        mPin.setVisibility(View.VISIBLE);
        // The 150 dp top padding shifts the point the camera target maps to, and it is that target
        // that onMapSettled reads as the pickup position.
        mMap.setPadding(0, UiUtils.dipToPixels(150, this), 0, 0);
        mMap.getUiSettings().setZoomControlsEnabled(false);
        new MapStateListener(mMap, mTouchableMap, SearchActivity.this) {
            @Override
            public void onMapTouched() {
                // A drag makes any running lookup stale, so lookups are cancelled and search
                // closes.
                cancelAsyncTasks();
                setSupportProgressBarIndeterminateVisibility(false);
                hideSearch();
                // The elements are hidden only on the first touch after a settle, so repeated
                // touches do not replay the animation.
                if (isSettled) {
                    hideMapElementsWithAnimation();
                }
                searchVisible = false;
                isSettled = false;
            }

            @Override
            public void onMapReleased() {
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);
            }

            @Override
            public void onMapUnsettled() {

            }

            @Override
            public void onMapSettled() {
                // After back has begun leaving in favourites mode, the final settle is ignored.
                if (isCancel)
                    return;
                isSettled = true;
                // The camera target becomes the new pickup position, which all later tasks read.
                mPosition = getPosition().target;
                if (!searchVisible) {
                    showMapElementsWithAnimation();
                }
                mPicker.setVisibility(View.VISIBLE);
                startZoneInfoTask();

                mHandlerCars.removeCallbacks(mTimerRefresh);
                mHandlerCars.post(mTimerRefresh);
                // After a Places selection the address is already set, so reverse geocoding is
                // skipped once and the flag is reset.
                if (!searchActive && !isFromGooglePlaces) {
                    startLocationTask();
                } else {
                    isFromGooglePlaces = false;
                }
            }
        };
    }

    private void showMapElementsWithAnimation() {
        // The card is made visible along with the slide-in, because the fade-out listener left it
        // invisible.
        mSearchBarCard.startAnimation(slideDown);
        mPicker.startAnimation(fadeIn);
        mSearchBarCard.setVisibility(View.VISIBLE);
        mSearchField.setHint(getString(R.string.lb_search_for_pickup_location));
    }

    private void hideMapElementsWithAnimation() {
        mSearchBarCard.startAnimation(slideUp);
        mPicker.startAnimation(fadeOut);
        // The picker is hidden at once and again by the fade-out listener when the animation ends.
        mPicker.setVisibility(View.INVISIBLE);
        mPickupLocationListCard.setVisibility(View.GONE);
    }

    private boolean isOnline() {
        boolean online = true;
        // This check has side effects: going offline also runs onNoNetwork, which cancels tasks
        // and changes the UI. It is called from background threads in doInBackground, so
        // onNoNetwork is run on the main thread.
        if (!ServerFacade.isOnline(this)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onNoNetwork();
                }
            });
            online = false;
        }
        return online;
    }

    private void hideMapElements(boolean show) {
        // true makes the pin and picker visible, and false makes them invisible while keeping
        // their space.
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mPin.setVisibility(visibility);
        mPicker.setVisibility(visibility);
    }

    private void onNoNetwork() {
        // Stops every lookup and polling and shows the no-network panel in place of the pin and
        // picker.
        cancelAsyncTasks();
        setSupportProgressBarIndeterminateVisibility(false);
        lySearching.setVisibility(View.INVISIBLE);
        mHandlerCars.removeCallbacks(mTimerRefresh);
        mMapContainer.setVisibility(View.VISIBLE);
        mEmptyContainer.setVisibility(View.GONE);
        mPin.setVisibility(View.INVISIBLE);
        mPicker.setVisibility(View.INVISIBLE);
        mNoNetwork.setVisibility(View.VISIBLE);
        UiUtils.hideSoftKeyboard(mSearchField);
    }

    /**
     * Runs the server pickup search. It returns the raw reply or an error message, and
     * isErrorHappened tells the two apart.
     */
    class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {
        private String mSearchText = null;

        protected void onPreExecute() {
            // The progress dialog is shown only when online; onPostExecute dismisses it either
            // way.
            if (ServerFacade.isOnline(SearchActivity.this)) {
                UiUtils.hideSoftKeyboard(mSearchField);
                pd.show();
                lySearching.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        @Nullable
        protected String doInBackground(HashMap<String, String>... param) {
            // This isOnline call runs off the main thread; offline it posts onNoNetwork to the
            // main thread.
            if (!isOnline())
                return null;

            try {
                // Kept for the analytics events logged in onPostExecute.
                mSearchText = param[0].get("findPickup");
                final String data = ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/findv1", param[0]);
                while (data == null && !isCancelled()) {
                }
                return data;
            } catch (IOException e) {
                // The exception text is returned in place of the reply and shown only in debug
                // mode.
                isErrorHappened = true;
                return e.getMessage();
            } catch (HttpFailException e) {
                isErrorHappened = true;
                return e.getMessage();
            }
        }

        @Override
        protected void onPostExecute(String response) {
            pd.dismiss();
            // A null result means offline or no reply. Whether no results or the no-network view
            // is shown depends on a fresh connectivity check.
            if (isErrorHappened || response == null) {
                if (isDebugModeOn && response != null)
                    Toast.makeText(SearchActivity.this, response, Toast.LENGTH_LONG).show();
                isErrorHappened = false;
                if (isOnline()) {
                    onNoResults();
                } else {
                    onNoNetwork();
                }
                return;
            }

            try {
                JSONObject json = new JSONObject(response);
                // success 1 fills the list from findAddresses; any other value counts as no
                // results.
                if (json.getInt("success") == 1) {
                    onSearchSuccess(json.getJSONArray("findAddresses"));
                    Analytics.logEventSearchAdress(mSearchText);
                } else {
                    onNoResults();
                    Analytics.logEventNoSearchFound(mSearchText);
                }
            } catch (JSONException e) {
                // A malformed reply is logged and shown as a toast with the parser message.
                Timber.e(e);
                Toast.makeText(SearchActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Resolves mPosition to an address, first with the platform Geocoder and, if that throws
     * IOException, with the geocoding web service, and then writes the parts into the address
     * fields.
     */
    class GetLocationTask extends AsyncTask<HashMap<String, String>, Void, List<Address>> {

        @Override
        protected void onPreExecute() {
            // Old parts are cleared first so setAddress builds only from this result.
            clearAddress();
            noText = true;
            if (isOnline()) {
                loadMap();
            }
        }

        @Override
        protected List<Address> doInBackground(HashMap<String, String>... param) {
            if (!isOnline() || mPosition == null) {
                return null;
            }
            try {
                // English names, at most one result.
                List<Address> data = new Geocoder(getApplicationContext(), Locale.ENGLISH)
                        .getFromLocation(mPosition.latitude, mPosition.longitude, 1);
                while (data == null && !isCancelled()) {
                }
                return data;
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException from the Geocoder switches to the web geocoding request on the
                // same background thread.
                return getFromLocation(mPosition.latitude, mPosition.longitude);
            }
        }

        @Override
        protected void onPostExecute(List<Address> list) {
            setSupportProgressBarIndeterminateVisibility(false);
            if (list != null && !list.isEmpty()) {
                noText = false;
                Address addresses = list.get(0);
                if (addresses != null) {
                    // A full address line is used as it is; because the parts were cleared in
                    // onPreExecute, setAddress leaves it unchanged.
                    if (addresses.getAddressLine(0) != null) {
                        address = addresses.getAddressLine(0);
                    } else {
                        street = TextUtils.isEmpty(addresses
                                .getThoroughfare()) ? "" : addresses.getThoroughfare();
                        // Locality falls back to the configured city name, then is replaced by the
                        // locality or sub-locality if either is present.
                        locality = getString(R.string.city_name);
                        if (addresses.getLocality() != null) {
                            locality = addresses.getLocality();
                        } else if (addresses.getSubLocality() != null) {
                            locality = addresses.getSubLocality();
                        }
                        // The feature name falls back to the house number when absent, and becomes
                        // the house of the booking details.
                        if (addresses.getFeatureName() == null) {
                            if (addresses.getSubThoroughfare() != null)
                                featureName = addresses.getSubThoroughfare();
                        } else {
                            featureName = addresses.getFeatureName();
                        }
                        mBookingDetails.house = featureName;
                        postalCode = addresses.getPostalCode() == null ? "" : addresses.getPostalCode();
                    }
                    setAddress();
                }
            } else {
                // With no result the waiting text starts cycling again, and the address stays
                // empty.
                mHandler.removeCallbacks(mUpdateTimeTask);
                mHandler.post(mUpdateTimeTask);
            }
        }


        /**
         * Parses the first result of a geocoding web request into a single Address whose first
         * line is the formatted address. It returns an empty list on a non-OK status or no
         * results, and null on network or JSON errors; onPostExecute treats both the same.
         */
        public List<Address> getFromLocation(double latitude, double longitude) {
            final OkHttpClient client = OkHttpClientWrapper.getInstance();
            // %f gives six decimal places, so 51.5 becomes 51.500000.
            String url = String.format(Locale.ENGLISH, "https://maps.googleapis.com/maps/api/geocode/json?language=en&latlng=%1$f,%2$f",
                    latitude, longitude);
            Request request = new Request.Builder().url(url).build();
            StringBuilder stringBuilder = new StringBuilder();
            List<Address> retList = new ArrayList<>();
            InputStream is = null;

            try (Response httpResponse = client.newCall(request).execute()) {
                is = httpResponse.body().byteStream();
                InputStreamReader reader = new InputStreamReader(is, "UTF-8");

                int b;
                // The reply is read as UTF-8 text, so accented names come through intact.
                while ((b = reader.read()) != -1) {
                    stringBuilder.append((char) b);
                }

                JSONObject jsonObject = new JSONObject(stringBuilder.toString());
                retList = new ArrayList<>();
                String status = jsonObject.getString("status");
                if ("OK".equalsIgnoreCase(status)) {
                    JSONArray results = jsonObject.getJSONArray("results");
                    if (results.length() > 0) {
                        JSONObject result = results.getJSONObject(0); // first result
                        String formattedAddr = result.getString("formatted_address");

                        String address = "";
                        String city = "";
                        String postCode = "";
                        JSONArray address_components = result.getJSONArray("address_components");
                        // Within one component the first matching type decides the field; a later
                        // component with the same type overwrites it.
                        for (int i = 0; i < address_components.length(); i++) {
                            JSONObject addressComponent = (JSONObject) address_components.get(i);
                            JSONArray mtypes = addressComponent.getJSONArray("types");

                            for (int j = 0; j < mtypes.length(); j++) {
                                if (mtypes.getString(j).equals("route")) {
                                    address = addressComponent.getString("long_name");
                                    break;
                                } else if (mtypes.getString(j).equals("postal_code")) {
                                    postCode = addressComponent.getString("long_name");
                                    break;
                                } else if (mtypes.getString(j).equals("locality")) {
                                    city = addressComponent.getString("long_name");
                                    break;
                                }
                            }
                        }

                        // build an address
                        Address addr = new Address(Locale.ENGLISH);
                        // Because the address line is set, onPostExecute uses this formatted text
                        // directly and ignores the other parts.
                        addr.setAddressLine(0, formattedAddr);
                        addr.setThoroughfare(address);
                        addr.setPostalCode(postCode);
                        addr.setLocality(city);

                        // return results
                        retList.add(addr);
                    }
                }
                return retList;

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Outside Places mode it joins the non-empty parts with commas, for example street "High St",
     * locality "Town" and postcode "AB1 2CD" give "High St, Town, AB1 2CD". It then shows the
     * result, ends the waiting text and enables booking.
     */
    public void setAddress() {
        if (!isFromGooglePlaces) {
            if (!street.isEmpty()) {
                // With an empty street, address keeps its earlier value, and the locality and
                // postcode are appended to it.
                address = String.format("%1$s", street);
            }
            if (!locality.isEmpty()) {
                if (!address.isEmpty()) {
                    address = address.concat(", ");
                }
                address = address.concat(locality);
            }
            if (!postalCode.isEmpty()) {
                if (!address.isEmpty()) {
                    address = address.concat(", ");
                }
                address = address.concat(postalCode);
            }
        }

        // The feature name is shown as a prefix only when it is non-empty and differs from the
        // street.
        if (featureName.equals(street) || featureName.isEmpty()) {
            txtAddress.setText(String.format("%1$s", address));
        } else {
            txtAddress.setText(String.format("%1$s, %2$s", featureName, address));
        }
        if (defaultAddress.equals("")) {
            // The first resolved address also fixes DEFAULT_POSITION, which centres later server
            // searches.
            defaultAddress = address;
            DEFAULT_POSITION = mPosition;
        }
        txtTitle.setText("PICKUP FROM");
        mHandler.removeCallbacks(mUpdateTimeTask);
        btnBook.setEnabled(true);
    }

    /**
     * Fetches vehicle positions for mPosition and stores the reply fields before redrawing the
     * markers.
     */
    class CarsMap extends AsyncTask<HashMap<String, String>, String, JSONObject> {

        protected void onPreExecute() {

        }

        @Override
        @Nullable
        protected JSONObject doInBackground(HashMap<String, String>... args) {

            if (!isOnline())
                return null;

            if (mPosition == null) {
                return null;
            }
            try {
                // GET request with the user id, company id and current coordinates.
                final JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/locateallvehicles", args[0]);
                while (json == null && !isCancelled()) {
                }
                return json;
            } catch (IOException e) {

            } catch (HttpFailException e) {
                Timber.e(e);
            } catch (JSONException e) {
                Timber.e(e);
            }
            return null;
        }


        @Override
        protected void onPostExecute(JSONObject json) {
            try {
                // A null reply throws here and is silently ignored, so the markers stay. A missing
                // key stops the update part way, after the earlier fields are written.
                success = json.getInt("success");
                vehicles = json.getJSONArray("mobileAppLocateVehicles");
                disabled = json.getInt("disabled");

                updateVehiclesMap();
            } catch (Exception e) {
            }

        }

    }

    private void startAnimation() {
        Animation loadAnimation = AnimationUtils.loadAnimation(this, R.anim.beating_hard);
        // Plays the beating animation on the timer area while a zone lookup runs.
        lyPickerTimer.startAnimation(loadAnimation);
    }

    /**
     * Both branches disable booking; showZoneInfo enables it again after hiding the dialog.
     * Showing the dialog also clears isOutOfAreaActive, so it appears only once.
     */
    public void shouldShowDialogOutOfArea(boolean show) {
        if(show)
        {
            btnBook.setEnabled(false);
            try {
                mOutOfAreaDialog.show();
            } catch (Exception e) {
                AmberLog.e("OUT OF AREA DIALOG",
                        "SearchActivity.showDialogOutOfArea " + e.getMessage(), e);
            }
            isOutOfAreaActive = false;
        } else {
            btnBook.setEnabled(false);
            if(mOutOfAreaDialog != null) {
                mOutOfAreaDialog.dismiss();
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // mMap must be set before initMap and any camera move, which is why it comes first here.
        mMap = googleMap;
        initMap();
        getLastKnownLocation();
    }

    @Override
    public Observable<Pair<Double, Double>> loadZoneInfo() {
        // Each pair pushed by startZoneInfoTask arrives on this observable.
        return mLoadZoneInfoSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> showLoadZoneInfoStarted() {
        // Disables booking when a zone lookup starts. When online it shows the wait wheel,
        // restarts its spin from zero unless loadMap already started it, and plays the beating
        // animation.
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                btnBook.setEnabled(false);
                if (isOnline()) {
                    displayWaitBarHint(true);
                    if (!loading) {
                        mHandlerWheel.removeCallbacks(mTimerAnimator);
                        mHandlerWheel.post(mTimerAnimator);
                        pgWheel.setProgress(0);
                    }
                    startAnimation();
                }
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> showLoadZoneInfoError() {
        // On a failed lookup booking is enabled again and the wheel gives way to the ASAP label;
        // clearing loading lets the next loadMap run.
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                loading = false;
                mHandlerWheel.removeCallbacks(mTimerAnimator);
                btnBook.setEnabled(true);
                setSupportProgressBarIndeterminateVisibility(false);
                displayWaitBarHint(false);
                pgWheel.setProgress(0);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<ZoneInfo>, Subscription> showNoZoneInfo() {
        // With no zone info the screen ends waiting the same way as after an error.
        return RxUi.ui(new Action1<ZoneInfo>() {
            @Override
            public void call(ZoneInfo zoneInfo) {
                loading = false;
                mHandlerWheel.removeCallbacks(mTimerAnimator);
                btnBook.setEnabled(true);
                setSupportProgressBarIndeterminateVisibility(false);
                displayWaitBarHint(false);
                pgWheel.setProgress(0);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<ZoneInfo>, Subscription> showZoneInfo() {
        // Ends waiting and shows the result. A wait time of -1 shows the ASAP label. A zero wait
        // or zone "-1" counts as out of area. Any other value is shown in minutes on a full wheel.
        return RxUi.ui(new Action1<ZoneInfo>() {
            @Override
            public void call(ZoneInfo zoneInfo) {
                loading = false;
                mHandlerWheel.removeCallbacks(mTimerAnimator);
                btnBook.setEnabled(true);
                setSupportProgressBarIndeterminateVisibility(false);
                if (zoneInfo.getWaitTime() != -1) {
                    if (zoneInfo.getWaitTime() == 0 || "-1".equalsIgnoreCase(zoneInfo.getZone())) {
                        if (isOutOfAreaActive) {
                            shouldShowDialogOutOfArea(true);
                        }
                        // This resource flag stays as set in init, unlike isOutOfAreaActive, so
                        // the out label and disabled booking repeat for every out-of-area position
                        // even after the dialog has been shown.
                        if (Boolean.valueOf(getString(R.string.out_of_area_active))) {
                            pgWheel.setVisibility(View.INVISIBLE);
                            txtMins.setVisibility(View.INVISIBLE);
                            txtOut.setVisibility(View.VISIBLE);
                            btnBook.setEnabled(false);
                        }

                    } else {
                        shouldShowDialogOutOfArea(false);
                        btnBook.setEnabled(true);
                        displayWaitBarHint(true);
                        // Minutes below 10 are zero-padded, so 7 shows as "07" while 12 stays
                        // "12".
                        if (zoneInfo.getWaitTime() < 10) {
                            pgWheel.setText("0" + String.valueOf(zoneInfo.getWaitTime()));
                        } else {
                            pgWheel.setText(String.valueOf(zoneInfo.getWaitTime()));
                        }
                        // 360 fills the whole wheel.
                        pgWheel.setProgress(360);
                    }
                } else {
                    displayWaitBarHint(false);
                    pgWheel.setProgress(0);
                }

                // A zone that is fully booked at the current time hides the wait estimate,
                // whatever was shown above.
                if (zoneInfo.isInFlullyBookedZone(Calendar.getInstance().getTimeInMillis())) {
                    displayWaitBarHint(false);
                    pgWheel.setProgress(0);
                }
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * true shows the wheel and minutes label in place of ASAP, and false does the reverse. The out
     * label is always hidden here, so callers must show it afterwards.
     */
    private void displayWaitBarHint(boolean state) {
        int waitVisibility;
        int asapVisibility;
        if (state) {
            waitVisibility = View.VISIBLE;
            asapVisibility = View.INVISIBLE;
        } else {
            waitVisibility = View.INVISIBLE;
            asapVisibility = View.VISIBLE;
        }
        pgWheel.setVisibility(waitVisibility);
        txtMins.setVisibility(waitVisibility);
        txtAsap.setVisibility(asapVisibility);
        txtOut.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showPermissionGranted(String permission) {
        // Permission names such as ACCESS_FINE_LOCATION contain the text LOCATION, so either
        // location permission triggers a new location read.
        if (permission.contains(LOCATION))
            getLastKnownLocation();
    }

    @Override
    public void onPermissionDenied(String permission) {
        if (permission.contains(LOCATION))
            Toast.makeText(this,
                    String.format(getString(R.string.permission_missing_toast_msg), LOCATION),
                    Toast.LENGTH_LONG).show();
    }

    /**
     * Builds a cancelable dialog; showing it is wrapped in a try block so a failure is logged and
     * not thrown.
     */
    private void showDialog(int title, int message){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true);
            builder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the system location settings.
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(intent);
                        }
                    });
            builder.setNegativeButton(android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Falls back to text search, which does nothing in Places mode.
                            startSearch();
                            dialog.dismiss();
                        }
                    });
            AlertDialog alertDialog = builder.create();
            try {
                alertDialog.show();
            } catch (Exception e) {
                AmberLog.e("SearchActivity.showDialog", e.getMessage(), e);
            }
    }

    /**
     * Resets the address and all its parts to empty. address then counts as unresolved, so booking
     * returns early and showMap resolves it again.
     */
    public void clearAddress() {
        address = "";
        street = "";
        postalCode = "";
        locality = "";
        featureName = "";
    }
}
