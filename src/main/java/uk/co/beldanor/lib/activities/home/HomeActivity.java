/*
 * Drives the home screen: a list of saved pickup locations and a wait-time panel for the user's
 * current zone. On create it backfills coordinates for saved rows that lack them, builds a
 * location client and binds a HomePresenter. Once the client connects, a one-minute loop pushes
 * the last known latitude and longitude into a subject that the presenter turns into zone
 * requests. The presenter calls back through the HomeView methods, which run a countdown while
 * loading and then show the zone's wait time or fall back to the waiting message. Long-pressing
 * rows starts an action mode that deletes the selected locations.
 */
package uk.co.beldanor.lib.activities.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.service.MarketService;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.todddavies.components.progressbar.ProgressWheel;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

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

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.DestinationActivity;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.search.SearchActivity;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.Event;
import uk.co.beldanor.lib.utils.ZoneInfo;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;
import uk.co.beldanor.lib.zone.ZoneRepositoryImpl;
import uk.co.beldanor.lib.zone.api.ZoneApi;
import uk.me.jstott.jcoord.LatLng;
import uk.me.jstott.jcoord.OSRef;

public class HomeActivity extends AmberListActivity implements AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, HomeView {

    /**
     * Delay in milliseconds between zone requests made by TimerRefreshRunnable, so one request a
     * minute.
     */
    private static final long REFRESH_TIME = 60000L;
    private static final int MESSAGE_LIST_LOADER_ID = 1235;
    /**
     * Divisor that turns the server's latitude and longitude strings into degrees, e.g.
     * "187200000" gives 187200000 / 3,600,000 = 52.0.
     */
    private static final double MOBITEXI_LAT_LNG_TRANSFORM = 3.6E06;

    /**
     * Next number shown by the countdown; being static, it carries on from where it stopped across
     * instances, and updateTimeTask wraps it from 1 back to 99.
     */
    private static int sMinCounter = 99;


    private LocationCursorAdapter mAdapter;
    private Cursor mCursor;
    /**
     * Row ids picked by long-press; handed to the adapter and emptied when the action mode ends.
     */
    private Set<Long> mSelected = new HashSet<Long>();
    private ListView mListView;
    /**
     * mHandler drives the 10 ms countdown and mHandlerTimer drives the one-minute refresh.
     */
    private Handler mHandler = new Handler();
    private Handler mHandlerTimer = new Handler();
    /**
     * Set while the deletion action mode is shown and reset to null in onDestroyActionMode.
     */
    ActionMode mMode;

    private ProgressWheel mTimer;
    private Context context;
    private Location location;
    protected GoogleApiClient mGoogleApiClient;
    protected Location mLastLocation;
    private TextView lyWait;
    private RelativeLayout lyAnc;
    private ViewGroup rootView;
    private ZoneInfo mZoneInfo;
    /**
     * Holds the coordinates read in onConnected; TimerRefreshRunnable reads them, so they must be
     * set before that loop is posted.
     */
    private LocationDetails mLocationDetails;
    private CompositeSubscription mSubscriptions;

    /**
     * Carries each coordinate pair to HomePresenter through loadZoneInfo; a PublishSubject keeps
     * no value, so a pair sent before bindView subscribes would be lost.
     */
    private final PublishSubject<Pair<Double, Double>> mLoadZoneInfoSubject = PublishSubject.create();

    /**
     * Only builds the client; onStart calls connect, and the outcome arrives in onConnected or
     * onConnectionFailed.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, rootView, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    /**
     * Opens the home screen with a fade and finishes the caller, except when the caller is a home
     * or search screen, which stays on the back stack.
     */
    public static void show(Activity activity) {
        activity.startActivity(new Intent(activity, HomeActivity.class));
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        if((activity instanceof HomeActivity) || (activity instanceof SearchActivity)){
            return;
        } else {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.logUserAtCrashlytics();

        setContentView(R.layout.actv_home);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        new DrawerHelper(this,getSupportActionBar(),toolbar).setTitle(R.string.navigation_title);


        mTimer = (ProgressWheel) findViewById(R.id.timer_average_wait);
        context = getApplicationContext();
        mListView = getListView();
        lyAnc = (RelativeLayout) findViewById(R.id.ly_picker_bar);
        lyWait = (TextView) findViewById(R.id.ly_wait);

        Animation beatingAnimation = AnimationUtils.loadAnimation(this, R.anim.beating);
        mTimer.startAnimation(beatingAnimation);
        rootView = (ViewGroup) findViewById(R.id.rootView);

        // With Play services, saved rows are backfilled and the location client is built; without
        // them no position will ever arrive, so the waiting message is shown at once.
        if(DevUtils.checkPlayServices(this)){
            updateLocations();
            buildGoogleApiClient();
        }else {
            taxiASAP();
        }

        new MarketService(this).level(0).checkVersion();

        // Binding here, before onStart connects the client, means the presenter is subscribed
        // before the first coordinates are pushed.
        bindView();

    }

    private void bindView() {
        // Holds the presenter binding so that onDestroy can drop every subscription in one call.
        mSubscriptions = new CompositeSubscription();

        mSubscriptions.add(
                new HomePresenter(new ZoneRepositoryImpl(ICabbiServiceProvider.createService(ZoneApi.class, this, true), Schedulers.io())).bind(this)
        );

    }

    @Override
    protected void onStop() {
        super.onStop();
        // onPause has usually disconnected the client already, so the isConnected check skips the
        // second call.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The list is rebuilt on every start so newly saved or reordered locations appear; the
        // client is null when Play services were unavailable.
        initListView();
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Hides the wait-time picker bar and shows the plain waiting message; clearing mZoneInfo lets
     * the next onConnected start the refresh loop again.
     */
    private void taxiASAP() {
        mZoneInfo = null;
        lyAnc.setVisibility(View.GONE);
        lyWait.setVisibility(View.VISIBLE);
    }


    private void startTimerAnimation(){
        lyAnc.setVisibility(View.VISIBLE);
        lyWait.setVisibility(View.GONE);
        // Starts the 10 ms countdown, which runs until a result or an error stops it.
        mHandler.post(updateTimeTask);
        Animation beatingAnimation = AnimationUtils.loadAnimation(this, R.anim.beating);
        if (beatingAnimation != null)
            mTimer.startAnimation(beatingAnimation);
    }

    private void stopTimerAnimation(boolean nodata){
        // Removing updateTimeTask freezes the countdown at its current number; the one-minute
        // refresh keeps running.
        mHandler.removeCallbacks(updateTimeTask);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Uses the last cached fix rather than requesting updates, so it is null when no fix is
        // available.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        if (mLastLocation != null) {
            location = mLastLocation;
            mLocationDetails = new LocationDetails();
            mLocationDetails.latitude = location.getLatitude();
            mLocationDetails.longitude = location.getLongitude();
            // The refresh loop is started only while no zone info is held, and a loop already
            // running is removed first, so reconnecting never leaves two loops.
            if (mZoneInfo == null) {
                mHandlerTimer.removeCallbacks(mTimerRefresh);
                mHandlerTimer.post(mTimerRefresh);
            }
        } else {
            taxiASAP();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Reconnects immediately, after which onConnected runs again.
        mGoogleApiClient.connect();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop left the client disconnected; a new one is built here and onStart, which follows
        // onRestart, connects it.
        if(DevUtils.checkPlayServices(this)) {
            buildGoogleApiClient();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
        // Stops the countdown while hidden; the refresh loop is only removed in onDestroy.
        stopTimerAnimation(true);
    }

    private void finishAnimation(){
        // Pads to two digits: a wait of 7 shows "07" and 12 shows "12"; only reached from
        // showZoneInfo when the wait is above 0.
        if (mZoneInfo.getWaitTime() < 10) {
            mTimer.setText("0" + String.valueOf(mZoneInfo.getWaitTime()));
        } else {
            mTimer.setText(String.valueOf(mZoneInfo.getWaitTime()));
        }

        // A progress of 360 fills the wheel to mark the loading as finished.
        mTimer.setProgress(360);
        stopTimerAnimation(false);
    }

    @Override
    protected void onDestroy() {
        GCMRegistrar.onDestroy(getApplicationContext());
        mTimer.setText("0");
        mTimer.setProgress(0);
        // The refresh loop is removed here, before the presenter binding is dropped after
        // super.onDestroy.
        mHandlerTimer.removeCallbacks(mTimerRefresh);
        super.onDestroy();
        SubscriptionUtils.unsubscribe(mSubscriptions);
    }

    private void initListView() {
        // The previous cursor is released once a new one has replaced it in the list.
        Cursor previous = mCursor;
        // Nearest saved locations first when a position is known, otherwise the most used ones
        if (location != null) {
            // Orders by the sum of latitude and longitude differences, e.g. from 51.5, -0.1 a row
            // at 51.6, -0.2 scores 0.1 + 0.1 = 0.2; location is only set once onConnected gets a
            // fix.
            mCursor = DataBaseHelper.getDB().query("location", null, null, null, null, null, "ABS(" + location.getLatitude() + "- latitude) + ABS(" + location.getLongitude() + "-longitude) ASC");
        } else {
            mCursor = DataBaseHelper.getDB().query("location", null, null, null, null, null, "count DESC");
        }
        // With no saved locations the list is skipped and the search screen is opened instead.
        if (mCursor.getCount() > 0) {
            mListView.setOnItemLongClickListener(this);
            mListView.setOnItemClickListener(this);
            mAdapter = new LocationCursorAdapter(this, mCursor, true, mSelected);
            mListView.setAdapter(mAdapter);
            // The new cursor is put under managed-cursor handling before the old one is detached
            // and closed, so the list never points at a closed cursor.
            startManagingCursor(mCursor);
            if (previous != null) {
                stopManagingCursor(previous);
                previous.close();
            }
        } else {
            SearchActivity.show(this, false);
        }
    }

    /**
     * Click handler from the layout; opens search for a new booking with a slide-up transition.
     */
    public void startBooking(View view){
        SearchActivity.show(this, true);
        overridePendingTransition(R.anim.pull_up_from_bottom, R.anim.do_nothing);
    }



    private Runnable updateTimeTask = new Runnable() {
        @Override
        public void run() {
            // Reading sMinCounter and then decrementing shows 99, 98 ... 1; on reaching 0 it is
            // reset to 99 before being shown, so 0 never appears.
            if(sMinCounter <= 0){
                sMinCounter = 99;
            }
            int counter = sMinCounter--;
            mTimer.setText(String.valueOf(counter));
            mTimer.incrementProgress();
            // Reposts itself every 10 ms until stopTimerAnimation removes it.
            mHandler.postDelayed(this, 10L);
        }
    };

    private Runnable mTimerRefresh =  new TimerRefreshRunnable();

    /**
     * Emits the stored coordinates to the presenter and reposts itself, so one posting keeps a
     * request going out every REFRESH_TIME until it is removed in onConnected before a repost or
     * in onDestroy.
     */
    public class TimerRefreshRunnable implements Runnable {

        @Override
        public void run() {
            mLoadZoneInfoSubject.onNext(new Pair<Double, Double>(mLocationDetails.latitude, mLocationDetails.longitude));
            mHandlerTimer.postDelayed(this, REFRESH_TIME);
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Toggles the row: a second long-press on a selected id deselects it and restores the
        // normal background.
        if (mSelected.contains(id)) {
            view.setBackgroundResource(R.drawable.bg_list_item);
            mSelected.remove(id);
        } else {
            mSelected.add(id);
            view.setBackgroundResource(R.drawable.lv_item_selected);
        }

        // An empty set ends the action mode, any other change refreshes its title through
        // onPrepareActionMode, and the first selection starts it.
        if (mSelected.size() == 0) {
            mMode.finish();
        } else if (mMode != null) {
            mMode.invalidate();
        } else {
            mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
        }
        return true;
    }

    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The title "Delete" is also the key that onActionItemClicked compares against, so
            // both strings must match.
            menu.add("Delete").setIcon(R.drawable.ic_delete)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Shows the current count, e.g. "3 Selected"; mMode.invalidate in onItemLongClick
            // calls this again after each toggle.
            mode.setTitle(mSelected.size() + " Selected");
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getTitle().equals("Delete")) {
                // Deletion and the count in the toast come before mode.finish, because finishing
                // clears mSelected through onDestroyActionMode.
                for (Long id : mSelected) {
                    AmberDataHelper.deleteLocationFromDataBase(id);
                }
                // Suffix for the message: one location gives "", two give "s".
                String plural = (mSelected.size()>1) ? "s" : "";
                Toast.makeText(HomeActivity.this, String.format(getString(R.string.msg_deleted_location), mSelected.size(), plural), Toast.LENGTH_SHORT).show();

                mCursor.requery();
                // initListView builds a new cursor and adapter and closes the old cursor, so
                // deleted rows disappear; if none are left it opens search.
                initListView();

            } else {
                Toast.makeText(HomeActivity.this, "Got click: " + item,
                        Toast.LENGTH_SHORT).show();
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clears the selection and redraws rows to drop their highlight, and nulls mMode so
            // the next long-press starts a fresh mode.
            mSelected.clear();
            mListView.invalidateViews();
            mMode = null;
        }
    }

    @Override
    public Observable<Pair<Double, Double>> loadZoneInfo() {
        // Exposes the subject read-only, so the presenter can subscribe but cannot push values.
        return mLoadZoneInfoSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> showLoadZoneInfoStarted() {
        // Runs on the main thread because it touches views; starts the countdown while the zone
        // request is in flight.
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                startTimerAnimation();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> showLoadZoneInfoError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                // A failed request ends on the waiting message, just as a missing zone does in
                // showNoZoneInfo.
                stopTimerAnimation(false);
                taxiASAP();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<ZoneInfo>, Subscription> showNoZoneInfo() {
        return RxUi.ui(new Action1<ZoneInfo>() {
            @Override
            public void call(ZoneInfo zoneInfo) {
                stopTimerAnimation(false);
                taxiASAP();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<ZoneInfo>, Subscription> showZoneInfo() {
        return RxUi.ui(new Action1<ZoneInfo>() {
            @Override
            public void call(ZoneInfo zoneInfo) {
                // A wait of -1 means no taxi and shows the waiting message, and a wait above 0
                // shows the number; any other value, such as 0, takes neither branch and leaves
                // the picker bar with the countdown stopped.
                boolean noTaxi = false;
                stopTimerAnimation(false);
                mZoneInfo = zoneInfo;
                if(mZoneInfo.getWaitTime() == -1) {
                    noTaxi = true;
                }
                if(mZoneInfo.getWaitTime() > 0) {
                    finishAnimation();
                    noTaxi = false;
                }
                if(noTaxi){
                    taxiASAP();
                }
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        LocationDetails location = AmberDataHelper.getPlaceFromDatabase(id);
        Analytics.logFavouriteClick(Event.FAVOURITE_PICKUP);
        // The flag comes from a string resource; Boolean.valueOf is true only for "true" in any
        // letter case, so any other text books without a destination.
        Boolean useDestination = Boolean.valueOf(AmberApp.getInstance().getString(R.string.book_with_destination));
        if(useDestination){
            DestinationActivity.show(this, location, true,null);
        } else {
            BookingActivity.show(this, location);
        }
    }

    /**
     * Backfills saved rows whose latitude and longitude are both exactly 0 by asking the server
     * for their coordinates, one background task per row.
     */
    private void updateLocations(){
        Cursor cursor = AmberDataHelper.getOldLocations();
        while (cursor.moveToNext()){
            double latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
            double longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
            if(latitude == 0 && longitude == 0){
                long pickupId = cursor.getLong(cursor.getColumnIndex("bookPickupId"));
                long teleAtlasId = cursor.getLong(cursor.getColumnIndex("teleAtlasId"));
                long bookPostCodeTaxiCompanyId = cursor.getLong(cursor.getColumnIndex("bookPostCodeTaxiCompanyId"));
                int id = cursor.getInt(cursor.getColumnIndex("_id"));
                // The local _id goes into the task field for the database update, while the three
                // server ids are the request arguments, in the order doInBackground reads them.
                UpdateLocationTask updateLocationTask = new UpdateLocationTask();
                updateLocationTask.pickupId = id;
                updateLocationTask.execute(pickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
            }
        }
        // Each task already holds its ids, so the cursor can close before the tasks finish.
        cursor.close();
    }

    private HashMap<String, String> prepareParamsForPickupCoordinatesRequest(long bookPickupId, long teleAtlasId, long bookPostCodeTaxiCompanyId) {
        // Adds the device uuid to the common pickup parameters.
        HashMap<String, String> params = LocationDetails.prepareCommonParams(bookPickupId, teleAtlasId, bookPostCodeTaxiCompanyId);
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        return params;
    }

    private class UpdateLocationTask extends AsyncTask<Long, String, JSONObject> {
        private boolean isNetworkAvailable = false;
        private int pickupId;

        @Override
        protected void onPreExecute() {
            // Checked on the UI thread before the background work; when offline a toast appears
            // and doInBackground returns null without making a request.
            if (!ServerFacade.isOnline(HomeActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(HomeActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                isNetworkAvailable = true;
            }
        }

        @Override
        protected JSONObject doInBackground(Long... params) {
            if (!isNetworkAvailable) {
                return null;
            }

            try {
                // Arguments are bookPickupId, teleAtlasId and bookPostCodeTaxiCompanyId; any of
                // the three caught failures is logged and yields null.
                return ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/pickupcoordinates", prepareParamsForPickupCoordinatesRequest(params[0], params[1], params[2]));
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpFailException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONObject responseJson) {
            if (APIURL.isResponseSuccessful(responseJson)) {
                try {
                    final Double latitude;
                    final Double longitude;
                    // A null or empty latitude means the response carries an Ordnance Survey grid
                    // easting and northing instead, which jcoord converts to latitude and
                    // longitude.
                    if (responseJson.isNull("latitude") || TextUtils.isEmpty(responseJson.optString("latitude"))) {
                        double eastingDbl = responseJson.getDouble("easting");
                        double northingDbl = responseJson.getDouble("northing");
                        OSRef osRef = new OSRef(eastingDbl, northingDbl);
                        LatLng latLng = osRef.toLatLng();
                        latitude = latLng.getLat();
                        longitude = latLng.getLng();
                    } else {
                        String latString = responseJson.optString("latitude");
                        String lngString = responseJson.optString("longitude");
                        // Otherwise the strings are scaled by MOBITEXI_LAT_LNG_TRANSFORM, e.g.
                        // "-360000" becomes -0.1.
                        latitude =  Double.parseDouble(latString) / MOBITEXI_LAT_LNG_TRANSFORM;
                        longitude = Double.parseDouble(lngString) / MOBITEXI_LAT_LNG_TRANSFORM;
                    }

                    AmberDataHelper.updateLocationCoordinates(pickupId, latitude, longitude);
                }catch (Exception e)
                {
                    // A missing field or an unparsable number skips the database update and shows
                    // the exception message.
                    Toast.makeText(HomeActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
                }

            }

        }
    }

    /**
     * Builds a cancelable dialog from resource ids; OK opens the system location settings and
     * Cancel only dismisses it.
     */
    private void showDialog(int title,int msg){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(msg)
                .setCancelable(true);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);

                    }
                });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }
}
