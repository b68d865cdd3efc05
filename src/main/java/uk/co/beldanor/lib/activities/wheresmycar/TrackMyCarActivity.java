/*
 * Shows the taxis for the user's active bookings on a Google map, reloading them every ten seconds
 * while any booking is active. A TaxiLocationLoader reads active bookings from the local database
 * on a background thread, asks the server where each vehicle and its pickup are, and hands a list
 * of DescriptionLocation to onLoadFinished. onLoadFinished redraws taxi and pickup markers, fits
 * the camera to them and fills the distance and due-time labels from the first entry. A
 * GoogleApiClient, rebuilt in onStart and disconnected in onPause and onStop, supplies the
 * device's last location to centre the map once connected. The map arrives asynchronously through
 * onMapReady, so marker and camera code depends on mMap having been set first. The shared marker
 * lists and the two boolean flags tie loader results, map and location callbacks together.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.EOFException;
import java.math.BigDecimal;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermission;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.patterns.DexterCallback;
import uk.co.beldanor.lib.activities.patterns.DexterWrapper;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.SpannableStringBuilder;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;
import uk.me.jstott.jcoord.OSRef;

/**
 * An activity to show vehicle movement in real time in map
 */

public class TrackMyCarActivity extends AmberActivity implements
        LoaderManager.LoaderCallbacks<List<DescriptionLocation>>,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener,
        OnMapReadyCallback {

    /**
     * Tag used for Log and AmberLog output, including from the static nested loader.
     */
    private static final String LOG_CAT = "TrackMyCarActivity";
    /**
     * Static but not final: it is assigned on every onCreate from the latitude and longitude
     * string resources, and initMap reads it for the hidden taxi marker and the first camera
     * position.
     */
    private static LatLng DEFAULT_POSITION;
    private static final int DEFAULT_ZOOM = 15;
    /**
     * Milliseconds between automatic reloads, passed to Handler.postDelayed in mTimerRefresh.
     */
    private static final long REFRESH_TIME = 10000;

    /**
     * Divisor that turns the server's coordinate values into the degrees LatLng expects; for
     * example 193500000 / 3600000 gives 53.75.
     */
    private static final double MOBITEXI_LAT_LNG_TRANSFORM = 3600000d;

    private Context applicationContext;
    /**
     * Handler on the main looper, so mTimerRefresh runs on the UI thread, where loader restarts
     * and view updates are allowed.
     */
    private Handler mHandler = new Handler();

    /**
     * Replaced on every onStart by buildGoogleApiClient, so each start connects a new instance
     * that reports back to this activity.
     */
    protected GoogleApiClient mGoogleApiClient;
    private GoogleMap mMap;
    private FusedLocationProviderClient mFusedLocationClient;

    private RelativeLayout content;

    /**
     * Markers currently on the map. Both lists are cleared together with mMap.clear() in
     * onLoadFinished, and until then mMarkersTaxi also holds the hidden placeholder marker added
     * by initMap.
     */
    private List<Marker> mMarkersTaxi = new ArrayList<>();
    private List<Marker> mMarkersPicUps = new ArrayList<>();
    /**
     * Latest device position, written by the last-location result in onConnected and by
     * onLocationChanged.
     */
    private Location mMyLocation;

    // Texts
    private TextView mTvDistance;
    private TextView mTvTime;

    /**
     * A single dialog reused for every message; see showDialog for why later messages can be
     * dropped while it is open.
     */
    private AlertDialog mDialog;

    // calculate distance and time
    private static final double METERS_TO_MILES = 0.000621371192;
    /**
     * convertMilesToTime divides miles by this value, so beyond 1.2 miles each mile counts as two
     * minutes; for example 3 miles gives 6 minutes.
     */
    private static final double TAXI_MINUTES_PER_MILE = 0.5;
    /**
     * Divisor for the metric display: 2500 m becomes 2.5 km.
     */
    private static final int METERS_IN_KILOMETER = 1000;

    // units of measurement
    private enum UnitLocaleType {
        IMPERIAL,
        METRIC
    }
    /**
     * Country codes compared against Locale.getCountry() in getLocaleUnit; any other country,
     * including an empty code, gets kilometres.
     */
    private static final String GREAT_BRITAIN = "GB";
    private static final String LIBERIA = "LR";
    private static final String MYANMAR = "MM";
    private static final String UNITED_STATES = "US";

    /**
     * Set on every load that reaches the marker or dialog branches. Together with
     * isMyLocationAvailable it gates the VIEWING_MAP_SUCCESS event, which is logged by whichever
     * of the loader or the location callbacks completes second.
     */
    private boolean isCarsDisplayed = false;
    private boolean isMyLocationAvailable = false;

    /**
     * Starts this screen with no extras; all booking data comes from the local database through
     * the loader.
     */
    public static void show(Context context) {
        Intent intent = new Intent(context, TrackMyCarActivity.class);
        context.startActivity(intent);
    }

    /**
     * Self-rescheduling timer: each run restarts the loader and posts itself again after
     * REFRESH_TIME, so it keeps firing until onPause or onStop removes it.
     */
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {
            refreshScreen();
            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    /**
     * Set the distance text
     *
     * @param newDistanceValue distance in meters.
     */
    private void setDistanceValue(double newDistanceValue) {
        double distanceValue;
        String unitDistance = "";

        // Units come from the device's default locale, not from the booking. For example 2345 m
        // shows as 2.3 km under a German locale; under a UK locale it shows as 1.5 miles, since
        // 2345 m is about 1.457 miles and rounds half-up to one place.
        if (getLocaleUnit(Locale.getDefault()) == UnitLocaleType.METRIC) {
            distanceValue = round(newDistanceValue / METERS_IN_KILOMETER, 1);
            unitDistance = getString(R.string.kilometers);
        } else {
            // show miles
            distanceValue = round(metersToMiles(newDistanceValue), 1);
            unitDistance = getString(R.string.miles);
        }

        // String.valueOf keeps the trailing .0 of whole values, so 2 km shows as 2.0 and the size
        // helpers count two digits.
        String strBuilderText = String.valueOf(distanceValue);
        // The value gets a bold span plus a size from getSizeSF, and the unit gets a smaller size
        // from getSizeSU; both sizes are chosen from the same digit count of the value.
        SpannableStringBuilder ssb = new SpannableStringBuilder(" ");

        ssb.appendWithSpans(strBuilderText, SpannableStringBuilder.BOLD_STYLE_SPAN,
                getSizeSF(strBuilderText));
        ssb.appendWithSpans(unitDistance.toUpperCase(), getSizeSU(strBuilderText));

        mTvDistance.setText(ssb);

    }

    /**
     * @param locale the locale to check.
     * @return the appropriate unit of measurement.
     */
    public static UnitLocaleType getLocaleUnit(Locale locale) {
        // getCountry() may return an empty string. Upper-casing makes the match case-insensitive,
        // and an empty or unlisted code falls through to METRIC.
        switch (locale.getCountry().toUpperCase()) {
            case GREAT_BRITAIN:
            case LIBERIA:
            case MYANMAR:
            case UNITED_STATES:
                return UnitLocaleType.IMPERIAL;
            default:
                return UnitLocaleType.METRIC;
        }
    }

    /**
     * Get the size for the unit displayed on the second portion
     * of the distance TextBox
     * @param str value text displayed before the unit
     * @return the size span for the unit
     */
    private AbsoluteSizeSpan getSizeSU(String str) {
        int sizeSU;
        // Digits are counted with the decimal point removed: "2.5" has 2 and gets 15, "12.5" has 3
        // and gets 13, "123.4" has 4 and gets 12. The sizes are in dip because the span's second
        // argument is true.
        int len = str.replace(".","").length();
        sizeSU = len == 3 ? 13 : len > 3 ? 12 : 15;
        return new AbsoluteSizeSpan(sizeSU, true);
    }

    /**
     * Get the size for the distance value displayed on the first portion
     * of the distance TextBox
     *
     * @param str text to be displayed
     */
    private AbsoluteSizeSpan getSizeSF(String str) {
        int sizeSF;
        // Uses the same digit count as getSizeSU and shrinks the value as it grows: 2 digits or
        // fewer give 28, 3 give 23, and 4 or more give 19 dip.
        int len = str.replace(".","").length();
        sizeSF = len == 3 ? 23 : len > 3 ? 19 : 28;
        return new AbsoluteSizeSpan(sizeSF, true);
    }

    /**
     * @param timeMinutes the dispatch time in minutes in the time label
     */
    private void setDueValue(double timeMinutes) {
        // Rounds to whole minutes half-up and zero-pads single digits, so 4.5 gives "05" and 12.2
        // gives "12". The value text therefore always has at least two digits for the size
        // helpers.
        int minutes = (int) round(timeMinutes, 0);
        String strBuilderText = minutes > 9 ? "" + minutes : "0" + minutes;

        SpannableStringBuilder ssb = new SpannableStringBuilder(" ");

        ssb.appendWithSpans(strBuilderText, SpannableStringBuilder.BOLD_STYLE_SPAN,
                getSizeSF(strBuilderText));
        ssb.appendWithSpans(getResources().getString(R.string.min).toUpperCase(), getSizeSU(strBuilderText));
        mTvTime.setText(ssb);
    }

    /**
     * @param value a number to round up or down.
     * @param places number of decimal places to keep.
     * @return the rounded number.
     */
    private static double round(double value, int places) {
        // Negative places are rejected before any BigDecimal work is done.
        if (places < 0)
            throw new IllegalArgumentException();

        // new BigDecimal(double) takes the exact binary value, so 1.25, which is exact in binary,
        // rounds to 1.3, while 1.15, stored slightly below itself, rounds to 1.1.
        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The progress feature has to be requested before content is added, so this comes before
        // super.onCreate and setContentView. The later
        // setSupportProgressBarIndeterminateVisibility calls depend on it.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_wheres_my_car);

        // Used only in onConnected to fetch the last known location.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        content = findViewById(R.id.content);

        applicationContext = getApplicationContext();

        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        setSupportProgressBarIndeterminateVisibility(false);

        mTvDistance = findViewById(R.id.distance);
        mTvTime = findViewById(R.id.time);
        // Parsing throws NumberFormatException if either resource is not a number. The static
        // field is set here, before getMapAsync further down, so initMap always finds a position.
        DEFAULT_POSITION = new LatLng(Double.parseDouble(getString(R.string.latitude)), Double.parseDouble(getString(R.string.longitude)));

        DrawerHelper drawerHelper = new DrawerHelper(this, getSupportActionBar(), toolbar);
        drawerHelper.setTitleWithIcon(R.string.nav_track_my_car);

        // No markers exist yet at this point, so this only hides the labels and shows dashes until
        // a load completes.
        resetTaxiLocation();

        // The spinner shows while the first load runs; onLoadFinished hides it again.
        startAnimation();
        // Loader id 0 is shared with restartLoader in refreshScreen and the refresh menu item, so
        // a restart replaces this loader and its cached list.
        getSupportLoaderManager().initLoader(0, null, this);

        if (AmberDataHelper.getActiveBookingAmount() == 0) {
            Analytics.logEvent("VIEWING_MAP_NO_ACTIVE_BOOKINGS");
        }
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then mMap is null.
        mapFragment.getMapAsync(this);
    }

    /**
     * Called by mTimerRefresh. Restarting creates a new TaxiLocationLoader with an empty cache, so
     * its onStartLoading always forces a fresh network load.
     */
    public void refreshScreen() {
        startAnimation();
        getSupportLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Drawable icon = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_refresh, R.color.navbar_icons);
        // android.R.id.content serves as the item id of the refresh action, and
        // onOptionsItemSelected matches on the same id.
        menu.add(Menu.NONE, android.R.id.content, Menu.NONE, R.string.mn_refresh)
                .setIcon(icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar home item opens HomeActivity and finishes this screen instead of relying
            // on the back stack.
            case android.R.id.home:
                HomeActivity.show(this);
                finish();
                return true;
            // Manual refresh, doing the same steps as refreshScreen.
            case android.R.id.content:
                startAnimation();
                getSupportLoaderManager().restartLoader(0, null, this);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // start GoogleApiClient
        try {
            // Connects the client built in onStart. A SecurityException means location permission
            // is missing, so the user is told and asked through Dexter, and the client reconnects
            // only if the permission is granted.
            mGoogleApiClient.connect();
        } catch (SecurityException e) {
            Toast.makeText(this, getString(R.string.locaton_permission_needed), Toast.LENGTH_LONG).show();
            AmberLog.e(LOG_CAT, "onStart", e);
            DexterWrapper.checkSinglePermission(this, DangerousPermission.ACCESS_FINE_LOCATION, new DexterCallback() {
                @Override
                public void onPermissionSuccess() {
                    mGoogleApiClient.connect();
                }

                @Override
                public void onPermissionDenied() {
                    Toast.makeText(applicationContext, getString(R.string.locaton_permission_needed), Toast.LENGTH_LONG).show();
                }
            });
        }

        // The automatic refresh starts only when at least one booking is active; post runs the
        // first refresh on the next message-loop pass, with no delay.
        if (AmberDataHelper.getActiveBookingAmount() > 0) {
            mHandler.post(mTimerRefresh);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // build and start GoogleApiClient
        buildGoogleApiClient();
        // A fresh client is built just before connecting, and the connect in onResume reaches this
        // same instance.
        try {
            mGoogleApiClient.connect();
        } catch (SecurityException e) {
            Toast.makeText(this, "Enable Location Permission for this feature to work", Toast.LENGTH_LONG).show();
            AmberLog.e(LOG_CAT, "onStart", e);
            DexterWrapper.checkSinglePermission(this, DangerousPermission.ACCESS_FINE_LOCATION, new DexterCallback() {
                @Override
                public void onPermissionSuccess() {
                    mGoogleApiClient.connect();
                }

                @Override
                public void onPermissionDenied() {
                    Toast.makeText(applicationContext, "Enable Location Permission for this feaature to work", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Removing the timer stops loader restarts while the activity is not visible.
        mHandler.removeCallbacks(mTimerRefresh);

        // Stop GoogleApiClient
        if (mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disconnects on every pause, so onResume has to reconnect; the timer is removed here only
        // when a client exists.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
            mHandler.removeCallbacks(mTimerRefresh);
        }
    }
    @SuppressWarnings("unused")
    public void callDriver(View button) {
        CallHelper callHelper = new CallHelper(this);
        callHelper.callDriver();
    }

    @Override
    public Loader<List<DescriptionLocation>> onCreateLoader(int id, Bundle args) {
        // Every create or restart yields a new loader that has no cached locations.
        return new TaxiLocationLoader(this);
    }

    @Override
    public void onLoadFinished(Loader<List<DescriptionLocation>> loader, List<DescriptionLocation> newLocations) {
        // Fails fast on a null list before any map state is touched.
        Preconditions.checkNotNull(newLocations, "newlocations");
        Log.d(LOG_CAT, "onLoadFinished");
        // Until the map arrives there is nothing to draw on; onMapReady asks for the result again.
        if (mMap == null) {
            return;
        }

        // Every finished load first removes all markers, including the hidden placeholder, so the
        // map shows only this load's results.
        stopAnimation();
        mMarkersTaxi.clear();
        mMarkersPicUps.clear();
        mMap.clear();

        TaxiLocationLoader tLoader = (TaxiLocationLoader) loader;
        // A recorded exception wins over the returned list: even if some bookings loaded, nothing
        // is drawn, the labels keep their previous text and only a dialog is shown. The class is
        // compared exactly, so a subclass of ConnectException gets the not-dispatched message.
        if (tLoader.getException() != null) {
            if (tLoader.getException().getClass().equals(ConnectException.class)
                    || tLoader.getException().getClass().equals(EOFException.class)) {
                showDialog(getString(R.string.connection_problem_title), getString(R.string.connection_problem_message));
            } else {
                showDialog(getString(R.string.app_name), getString(R.string.msg_taxi_not_dispatched_yet));
            }
            return;
        }
        // Each entry adds one taxi marker and one pickup marker, but distance and due time come
        // only from the first entry in cursor order.
        if (newLocations.size() > 0) {
            for (DescriptionLocation newLocation : newLocations) {
                setTaxiLocation(newLocation);
                setPickUpLocation(newLocation);
            }
            changeDistance(newLocations.get(0));

            // Runs only with a non-empty list, so the bounds builder always has at least two
            // points to work with.
            showAllPins();
            isCarsDisplayed = true;
        } else {
            // Empty result: if bookings are still active, no vehicle has been found yet; if there
            // are none, the user is told to contact the office. Both cases hide the taxi markers
            // and labels.
            if(AmberDataHelper.getActiveBookingAmount() > 0) {
                isCarsDisplayed = true;
                resetTaxiLocation();
                showDialog(getString(R.string.lb_waiting_for_dispatch), getString(R.string.msg_taxi_not_dispatched_yet));
            } else {
                isCarsDisplayed = true;
                resetTaxiLocation();
                showDialog(getString(R.string.msg_no_active_bookings), getString(R.string.msg_incorrect_contact_office));
            }
        }

        if (isMyLocationAvailable && isCarsDisplayed) {
            Analytics.logEvent("VIEWING_MAP_SUCCESS");
        }
    }

    @Override
    public void onLoaderReset(Loader<List<DescriptionLocation>> loader) {
    }

    /**
     * Fits the camera around every taxi and pickup marker, with padding taken from dimens; for a
     * single booking that means its taxi and its pickup.
     */
    private void showAllPins() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Marker marker : mMarkersTaxi) {
            builder.include(marker.getPosition());
        }
        for (Marker marker : mMarkersPicUps) {
            builder.include(marker.getPosition());
        }
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(builder.build(),
                getResources().getDimensionPixelSize(R.dimen.map_span_padding));
        mMap.animateCamera(cu);
    }
    @Override
    public void onLocationChanged(Location location) {
        // Only the first fix flips the flag and may log the success event; later fixes just update
        // mMyLocation.
        mMyLocation = location;

        if (!isMyLocationAvailable) {
            isMyLocationAvailable = true;
            if (isCarsDisplayed) {
                Analytics.logEvent("VIEWING_MAP_SUCCESS");
            }
        }

    }

    @SuppressWarnings("MissingPermission")
    @Override
    public void onConnected(Bundle bundle) {
        // Either fine or coarse permission is enough. Without both, the map stays where initMap
        // left it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                mMyLocation = location;
                                // Centres the map on the device; animateMapToPosition ignores this
                                // if the map has not arrived yet.
                                animateMapToPosition(new LatLng(location.getLatitude(),location.getLongitude()));
                                isMyLocationAvailable = true;
                                if (isCarsDisplayed) {
                                    Analytics.logEvent("VIEWING_MAP_SUCCESS");
                                }
                            } else {
                                // A null last location only counts as a map error for analytics;
                                // nothing on screen changes.
                                Analytics.logEvent("VIEWING_MAP_ERROR");
                            }
                        }
                    });
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only logged; the screen keeps running with the default position and the loader results.
        Analytics.logEvent("VIEWING_MAP_ERROR");
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects at once after a suspension.
        mGoogleApiClient.connect();
    }

    /**
     * Registers this activity for both connection callbacks; connecting is left to onStart and
     * onResume.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Adds a visible taxi icon at the vehicle position, titled with the reference text, and
     * records it so showAllPins includes it.
     */
    private void setTaxiLocation(DescriptionLocation location) {

        Marker myMarker = mMap.addMarker(new MarkerOptions()
                .position(location.vehicleLocation)
                .visible(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi)));
        myMarker.setVisible(true);
        myMarker.setTitle(location.vehicleTitle);

        mMarkersTaxi.add(myMarker);
    }

    /**
     * Pickup counterpart of setTaxiLocation, using the red pin and the address-and-postcode title.
     */
    private void setPickUpLocation(DescriptionLocation location) {

        Marker myMarker = mMap.addMarker(new MarkerOptions()
                .position(location.pickUpLocation)
                .visible(true)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_red_pin)));
        myMarker.setVisible(true);
        myMarker.setTitle(location.pickUpTitle);

        mMarkersPicUps.add(myMarker);
    }

    /**
     * Change distance between the taxi and the pickup location
     */
    private void changeDistance(DescriptionLocation newLocation) {
        // The Location objects exist only to use distanceTo; the provider string serves only as a
        // label.
        Location taxiLocation = new Location("reverseGeocoded");
        taxiLocation.setLatitude(newLocation.vehicleLocation.latitude);
        taxiLocation.setLongitude(newLocation.vehicleLocation.longitude);

        Location pickUpLocation = new Location("reverseGeocoded");
        pickUpLocation.setLatitude(newLocation.pickUpLocation.latitude);
        pickUpLocation.setLongitude(newLocation.pickUpLocation.longitude);

        // distanceTo returns metres between the two points along the earth's surface.
        double meters = pickUpLocation.distanceTo(taxiLocation);
        double kilometers = meters / METERS_IN_KILOMETER;

        // 1609 m gives 1.609 km and goes on to setDistanceAndTime, while anything above 500 km
        // shows dashes instead.
        if (kilometers > 500.0) {
            resetDistanceAndTime();
        } else {
            setDistanceAndTime(meters);
        }
    }

    /**
     * Hides taxi markers rather than removing them. Before the map is ready the list is empty, so
     * only the labels change.
     */
    private void resetTaxiLocation() {
        for (Marker curMarker : mMarkersTaxi) {
            curMarker.setVisible(false);
        }
        resetDistanceAndTime();
    }

    /**
     * Hides the label views and shows dashes in place of both values.
     */
    private void resetDistanceAndTime() {
        showLabels(false);
        mTvDistance.setText("-");
        mTvTime.setText("-");
    }

    /**
     * set distance and time between my taxi and the pickup location
     */
    private void setDistanceAndTime(double meters) {
        // Time is always computed from miles, whatever unit is displayed. For 1609 m, about 1.0
        // mile falls in the up-to-1.2 band and shows 06 MIN, while distance shows 1.6 km or 1.0
        // miles.
        double distance = metersToMiles(meters);
        double minutes = convertMilesToTime(distance);

        showLabels(true);

        setDistanceValue(meters);
        setDueValue(minutes);
    }

    /**
     * GONE rather than INVISIBLE, so hidden labels take up no layout space.
     */
    private void showLabels(boolean value) {
        if (value) {
            findViewById(R.id.anc_lbl1).setVisibility(View.VISIBLE);
            findViewById(R.id.anc_lbl2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.anc_lbl1).setVisibility(View.GONE);
            findViewById(R.id.anc_lbl2).setVisibility(View.GONE);
        }
    }

    private void showDialog(String title, String message) {
        // The dialog is built once, with the first title and message and an OK button that only
        // dismisses it.
        if (mDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(title)
                    .setMessage(message)
                    .setCancelable(true);

            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });

            mDialog = builder.create();
        }
        // If the dialog is already on screen, the new title and message are discarded rather than
        // replacing the visible ones. For example, a timer failure arriving while the user reads
        // the previous message shows nothing new.
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.setTitle(title);
            mDialog.setMessage(message);
            mDialog.show();
        }
    }

    private void startAnimation() {
        // Shows the indeterminate spinner in the window title area while a load runs.
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    private void stopAnimation() {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    private void animateMapToPosition(LatLng latLng) {
        // Guards against the location result arriving before onMapReady.
        if(mMap == null) {
            return;
        }
        // Jumps to the point instantly, then animates the zoom to DEFAULT_ZOOM.
        mMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
        mMap.animateCamera(CameraUpdateFactory.zoomTo(DEFAULT_ZOOM));

    }

    private void initMap() {

        // Without location permission the map is left unconfigured: no my-location layer, no
        // placeholder marker and no camera move.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setZoomControlsEnabled(false);

            // An invisible placeholder taxi marker is kept in mMarkersTaxi; the first finished
            // load clears it along with the map.
            Marker myMarker = mMap.addMarker(new MarkerOptions()
                    .position(DEFAULT_POSITION)
                    .visible(false)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_taxi)));

            mMarkersTaxi.add(myMarker);
            animateMapToPosition(DEFAULT_POSITION);
        }
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, HomeActivity is opened explicitly and this screen is
        // finished.
        super.onBackPressed();
        HomeActivity.show(this);
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // From here on mMap is set, which onLoadFinished, showAllPins and the marker setters all
        // rely on.
        mMap = googleMap;
        initMap();
        // A load that finished before the map arrived is delivered again now.
        getSupportLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void checkPermissions() {
        // Checks the whole location permission group, using content as the view for any permission
        // UI.
        _checkAllPermissions(this, content, DangerousPermissionGroup.LOCATION);
    }

    @Override
    public void onPermissionDenied(String permission) {
        // Only denials whose name contains LOCATION close the screen, after a toast naming the
        // permission; any other denial is ignored.
        if (permission.contains("LOCATION")) {
            Toast.makeText(this, String.format(getString(R.string.permission_missing_toast_msg), permission), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Convert miles to x number of minutes
     */
    private static double convertMilesToTime(double miles) {
        // Short trips use fixed bands: under 0.1 mile gives 0, up to 0.3 gives 2, up to 0.7 gives
        // 4 and up to 1.2 gives 6. Longer trips divide by TAXI_MINUTES_PER_MILE, so 5 miles gives
        // 10 minutes.
        double minutes = 0;
        if (miles < 0.1) {
            minutes = 0;
        } else if (miles <= 0.3) {
            minutes = 2;
        } else if (miles <= 0.7) {
            minutes = 4;
        } else if (miles <= 1.2) {
            minutes = 6;
        } else {
            minutes = miles / TAXI_MINUTES_PER_MILE;
        }
        return minutes;
    }

    /**
     * @param meters a number in meters to be converted in to miles.
     * @return the value in miles.
     */
    private static double metersToMiles(double meters) {
        // Plain scaling, for example 1000 m gives about 0.621 miles.
        return meters * METERS_TO_MILES;
    }

    /**
     * Loader that gathers one DescriptionLocation per active booking. It is static and passes the
     * activity only to the base loader; failures are reported through getException rather than
     * thrown.
     */
    private static class TaxiLocationLoader extends AsyncTaskLoader<List<DescriptionLocation>> {

        /**
         * The result list doubles as the cache: deliverResult stores the delivered list here,
         * onStartLoading redelivers it, and onReset sets it to null.
         */
        private List<DescriptionLocation> mLocations = new ArrayList<>();
        /**
         * Last failure seen during a load; cleared at the start of each load and read by
         * onLoadFinished.
         */
        private Throwable mException;
        /**
         * Endpoint path of the last failing request; it is not updated by failures outside the two
         * requests.
         */
        private String mUrlOfException;

        public TaxiLocationLoader(TrackMyCarActivity activity) {
            super(activity);
        }

        public Throwable getException() {
            return mException;
        }

        public String getExceptionUrl() {
            return mUrlOfException;
        }

        @Override
        public List<DescriptionLocation> loadInBackground() {
            Log.d(LOG_CAT, "background");
            // Both failure fields start empty, so an earlier load's failure is not reported again.
            mException = null;
            mUrlOfException = null;

            Cursor bookingCursor = AmberDataHelper.getActiveBookings();

            try {
                int pickupLatitudeIndex = bookingCursor.getColumnIndex("pickupLatitude");
                int pickupLongitudeIndex = bookingCursor.getColumnIndex("pickupLongitude");
                int bookPickupIdIndex = bookingCursor.getColumnIndex("bookPickupId");
                int teleAtlasIdIndex = bookingCursor.getColumnIndex("teleAtlasId");
                int bookPostCodeTaxiCompanyIdIndex = bookingCursor.getColumnIndex("bookPostCodeTaxiCompanyId");
                int referenceIndex = bookingCursor.getColumnIndex("reference");
                int addressIndex = bookingCursor.getColumnIndex("address");
                int postCodeIndex = bookingCursor.getColumnIndex("postCode");

                // An empty cursor skips the loop and returns with nothing added, which
                // onLoadFinished treats as no vehicles found.
                if (bookingCursor.moveToFirst()) {
                    do {
                        DescriptionLocation location = new DescriptionLocation();
                        try {
                            //mobileapp/locatevehicle
                            JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
                                    "mobileapp/locatevehicle",
                                    prepareParamsForVehicleRequest(bookingCursor.getString(referenceIndex)));
                            if (!APIURL.isResponseSuccessful(json)) {
                                // Inside a do-while, continue jumps to the moveToNext condition,
                                // so a booking with an unsuccessful vehicle response is skipped
                                // and the loop moves on.
                                continue;
                            }
                            String latStr = json.optString("latitude");
                            String lonStr = json.optString("longitude");
                            // parseInt accepts only whole-number strings; anything else throws and
                            // is recorded by the catch as this booking's failure. For example
                            // "-5400000" gives -1.5.
                            double latNum = Integer.parseInt(latStr) / MOBITEXI_LAT_LNG_TRANSFORM;
                            double lonNum = Integer.parseInt(lonStr) / MOBITEXI_LAT_LNG_TRANSFORM;
                            location.vehicleLocation = new LatLng(latNum, lonNum);
                            location.vehicleTitle = String.format(getContext().getString(R.string.msg_yout_taxi_ref_title),
                                    bookingCursor.getString(referenceIndex));
                        } catch (Exception e) {
                            // Only the last failing booking is kept; earlier failures are
                            // overwritten.
                            mException = e;
                            mUrlOfException = "mobileapp/locatevehicle";
                            continue;
                        }
                        // When the pickup id is "0", the coordinates stored with the booking are
                        // used directly and no second request is made.
                        if (bookingCursor.getString(bookPickupIdIndex).equals("0")) {
                            location.pickUpLocation = new LatLng(Double.parseDouble(bookingCursor.getString(pickupLatitudeIndex)), Double.parseDouble(bookingCursor.getString(pickupLongitudeIndex)));
                            location.pickUpTitle = bookingCursor.getString(addressIndex) + ", " + bookingCursor.getString(postCodeIndex);
                        } else {
                            try
                            {
                                //mobileapp/pickupcoordinates
                                JSONObject json = ServerFacade.requestJson(ServerFacade.StoreMethod.GET,
                                        "mobileapp/pickupcoordinates",
                                        prepareParamsForPickupCoordinatesRequest(bookingCursor.getLong(bookPickupIdIndex),
                                                bookingCursor.getLong(teleAtlasIdIndex), bookingCursor.getLong(bookPostCodeTaxiCompanyIdIndex)));

                                // An unsuccessful pickup response drops this booking and logs it
                                // as not dispatched, without recording an exception.
                                if (!APIURL.isResponseSuccessful(json)) {
                                    Analytics.logEvent("VIEWING_MAP_NOT_DISPATCHED");
                                    continue;
                                }
                                Double latitude;
                                Double longitude;
                                // Latitude and longitude are used when latitude is present and
                                // non-empty; longitude is read alongside it without its own check.
                                if (!json.isNull("latitude") && !TextUtils.isEmpty(json.optString("latitude"))) {
                                    String latitudeStr = json.optString("latitude");
                                    String longitudeStr = json.optString("longitude");
                                    latitude = Double.parseDouble(latitudeStr) / MOBITEXI_LAT_LNG_TRANSFORM; // miliseconds
                                    longitude = Double.parseDouble(longitudeStr) / MOBITEXI_LAT_LNG_TRANSFORM; // miliseconds

                                } else {
                                    // convert OS grid easting/northing to latitude/longitude
                                    double easting = json.getDouble("easting");
                                    double northing = json.getDouble("northing");
                                    // Otherwise the response's OS grid easting and northing are
                                    // converted with jcoord, and the resulting latitude and
                                    // longitude become the pickup point.
                                    OSRef osRef = new OSRef(easting, northing );
                                    uk.me.jstott.jcoord.LatLng pickupLatLng = osRef.toLatLng();
                                    latitude = pickupLatLng.getLat();
                                    longitude = pickupLatLng.getLng();
                                }

                                location.pickUpLocation = new LatLng(latitude, longitude);
                                location.pickUpTitle = bookingCursor.getString(addressIndex)
                                        + ", " + bookingCursor.getString(postCodeIndex);
                            }
                            catch (Exception e) {
                                mException = e;
                                mUrlOfException = "mobileapp/pickupcoordinates";
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // Reached only when both the vehicle and the pickup were resolved, so
                        // every entry has both positions and titles set.
                        mLocations.add(location);

                    } while (bookingCursor.moveToNext());
                }
            } catch (Throwable e) {
                // Anything thrown outside the per-row catches ends the whole loop. Rows added so
                // far are still returned, but onLoadFinished sees the exception and draws none of
                // them.
                mException = e;
                Analytics.logEvent("VIEWING_MAP_ERROR");
                e.printStackTrace();
                Log.e(LOG_CAT, "Not received server data", e);
            } finally {
                //close the cursor to avoid a resource leak
                bookingCursor.close();
            }
            return mLocations;
        }

        /**
         * The common pickup parameters plus the device uuid.
         */
        private HashMap<String, String> prepareParamsForPickupCoordinatesRequest(long bookPickupId, long teleAtlasId, long bookPostCodeTaxiCompanyId) {
            HashMap<String, String> params = LocationDetails.prepareCommonParams(bookPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
            params.put("uuid", AmberApp.getSettings().obtainUuid());
            return params;
        }

        /**
         * Vehicle lookup parameters: the booking reference, the configured taxi company id and the
         * device uuid.
         */
        private HashMap<String, String> prepareParamsForVehicleRequest(String reference) {
            HashMap<String, String> map = new HashMap<>();
            map.put("reference", reference);
            map.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            map.put("uuid", AmberApp.getSettings().obtainUuid());
            return map;
        }

        @Override
        public void deliverResult(List<DescriptionLocation> data) {
            // Results arriving after a reset are dropped.
            if (isReset()) {
                return;
            }

            // this is where we cache data
            if (isStarted()) {
                // Only a started loader caches and delivers; a stopped one discards the result.
                mLocations = data;
                super.deliverResult(mLocations);
            }
        }

        @Override
        protected void onStartLoading() {
            Log.d(LOG_CAT, "onStart");
            // A cached non-empty list is shown at once, before any reload runs.
            if (mLocations != null && !mLocations.isEmpty()) {
                deliverResult(mLocations);
            }

            // If the data has changed we need to get fresh data
            if (takeContentChanged() || mLocations == null || mLocations.isEmpty()) {
                // A fresh load runs when the content changed or nothing is cached. Since
                // restartLoader always starts with an empty cache, every refresh goes to the
                // network.
                forceLoad();
            }
        }

        @Override
        protected void onStopLoading() {
            Log.d(LOG_CAT, "onStop");
            // Stopping cancels any load still in flight.
            cancelLoad();
        }

        @Override
        protected void onReset() {
            onStopLoading();

            // Clearing the cache means the next start finds null and forces a load.
            mLocations = null;
        }
    }
}
