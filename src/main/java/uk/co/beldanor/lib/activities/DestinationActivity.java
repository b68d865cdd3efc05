/*
 * Lets the user choose a trip destination, either from saved rows of the local "location" table or
 * from search results, then asks the server for a fare quote and passes both locations and the
 * prices to the booking screen. The google_search string resource picks the search path. When it
 * is true, each text change longer than three characters asks the Places client for autocomplete
 * predictions, and a tapped prediction is fetched for its name, address and coordinates. When it
 * is false, pressing Enter posts the text to the server search endpoint through SearchTask. Every
 * chosen destination lands in destinationLocation and goes through callFareEstimateTask and
 * FareTask to moveToBooking, while a Play services client supplies the last known position that
 * reorders the saved list nearest-first.
 */
package uk.co.beldanor.lib.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.libraries.places.api.Places;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.adapters.GooglePlacesAdapter;
import uk.co.beldanor.lib.adapters.LocationCursorAdapter;
import uk.co.beldanor.lib.adapters.LocationListAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.networking.APIURL;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.DevUtils;
import uk.co.beldanor.lib.utils.Event;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

/**
 * Holds the pickup passed in by show, the current destination choice and the latest AsyncTask in
 * mTask, which startSearchTask, deleteSearchResults and onListItemClick cancel before going on.
 */
@SuppressWarnings("SameParameterValue")
public class DestinationActivity extends AmberListActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Keys under which moveToBooking puts the quoted prices on the intent it builds.
	 */
	public static final String					EXTRA_MIN_PRICE				= "extraMinPrice";
	public static final String					EXTRA_MAX_PRICE				= "extraMaxPrice";
	public static final String					EXTRA_PRICE_AFTER_DISCOUNT	= "extraPriceAfterDiscount";
	/**
	 * Sent as the "type" parameter of the server address search.
	 */
	private static final String DEST_TYPE = "1";
	/**
	 * JSON key of the optional discounted price, read only from the first entry of the quote's
	 * prices array.
	 */
	private static final String PRICE_AFTER_DISCOUNT = "priceAfterDiscount";
	private RelativeLayout						mRootView;
	private TextView							mTextViewNoFavourites;
	private LocationDetails						destinationLocation;
	private LocationDetails						pickupLocation;
	private LocationDetails						mLocationDetails;
	private ArrayList<LocationDetails>			mLocations;
	private ListView							mListView;
	private ListView							mListViewPlaces;
	/**
	 * The same set instance is handed to every LocationCursorAdapter that initListViews builds, so
	 * it outlives each rebuild of the saved list.
	 */
	private Set<Long>							mSelected					= new HashSet<>();

	private SearchEditText						mSearchField;
	private ImageButton							mImageButtonClear;
	private ImageView							mImageViewGoogleIcon;

	private View								mEmptyContainer;
	private TextView							mTextViewNoResultsFound;
	/**
	 * One dialog is shared by both tasks; each task sets its own message in onPreExecute before
	 * showing it.
	 */
	private ProgressDialog						pd;
	/**
	 * Written on the UI thread in onPreExecute and read in doInBackground, where false skips the
	 * request and yields a null result.
	 */
	private boolean								isNetworkAvailable;
	private AsyncTask<HashMap<String, String>, Void, String>	mTask;
	/**
	 * The cursor behind the saved list; initListViews closes it before it queries again.
	 */
	private Cursor								mCursor;
	private LocationCursorAdapter				mLocationCursorAdapter;
	private GooglePlacesAdapter mGooglePlacesAdapter;
	/**
	 * Stays 0.0 unless a quote carried a discounted price, and is put on every booking intent
	 * either way.
	 */
	private double								mPriceAfterDiscount;
	/**
	 * Once set by onConnected, initListViews sorts saved locations by distance instead of by use
	 * count.
	 */
	private Location							location;
	protected GoogleApiClient					mGoogleApiClient;
	protected Location							mLastLocation;
	/**
	 * Decides whether moveToBooking starts the booking screen itself or returns the intent as a
	 * result to the caller.
	 */
	private boolean								fromHouse;
	private Activity							mActivity;
	private PlacesClient mPlacesClient;
	/**
	 * Rectangle built in onCreate from four string resources and used to bias autocomplete
	 * predictions.
	 */
	private LocationBias mBounds;
	/**
	 * Comes from the caller when one was passed, otherwise onCreate creates a new one; every
	 * prediction request in this screen carries it.
	 */
	protected AutocompleteSessionToken mSessionToken;

	/**
	 * Opens this screen with the pickup, the fromHouse flag and an optional Places session token;
	 * passing null makes onCreate create a fresh token when Places search is on.
	 */
	public static void show(Activity activity, LocationDetails locationDetails, boolean fromHouse,
							@Nullable AutocompleteSessionToken placesToken) {
		Intent intent = new Intent(activity, DestinationActivity.class);
		intent.putExtra("pickupLocation", locationDetails);
		intent.putExtra("fromHouse", fromHouse);
		intent.putExtra("placesSessionToken", placesToken);
		activity.startActivity(intent);
		activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected())
			mGoogleApiClient.disconnect();
	}

	/**
	 * Connecting here leads to onConnected, which reads the last known position and rebuilds the
	 * saved list.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mGoogleApiClient != null)
			mGoogleApiClient.connect();
	}

	/**
	 * Asks for a reconnection straight away after the connection is suspended.
	 */
	@Override
	public void onConnectionSuspended(int arg0) {
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult arg0) {

	}

	/**
	 * onRestart runs before onStart, so a fresh client is built here and onStart then connects
	 * that one.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (DevUtils.checkPlayServices(this)) {
			buildGoogleApiClient();
		}
	}

	/**
	 * Disconnecting already on pause means the isConnected check in onStop usually finds nothing
	 * left to do.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	/**
	 * Adds only the location services API; building does not connect, onStart does that.
	 */
	protected synchronized void buildGoogleApiClient() {
		mGoogleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
	}

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.actv_destination);
		mActivity = this;
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);
		((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_destination);
		Drawable upArrow = ContextCompat.getDrawable(this , R.drawable.abc_ic_ab_back_material);
		// The back arrow drawable is tinted with the navbar text colour before it becomes the up
		// indicator.
		upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
		getSupportActionBar().setHomeAsUpIndicator(upArrow);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		UiUtils.setBackArrowId(toolbar);
		mListView = getListView();
		mTextViewNoFavourites = (TextView) findViewById(R.id.noFavourites);
		mTextViewNoFavourites.setText(Html.fromHtml(getString(R.string.favourites_empty_state)));
		mRootView = (RelativeLayout) findViewById(R.id.main_layout);

		// Must be read before initListViews below, which leaves this pickup out of the list by its
		// _id.
		pickupLocation = getIntent().getParcelableExtra("pickupLocation");
		fromHouse = getIntent().getBooleanExtra("fromHouse", false);

		mSearchField = (SearchEditText) findViewById(R.id.etxt_searchField);
		mImageViewGoogleIcon = (ImageView) findViewById(R.id.imageViewPoweredByGoogle);
		// Boolean.valueOf counts only the text "true", in any case, as true; any other value of
		// the resource leaves the icon hidden.
		if (Boolean.valueOf(getString(R.string.google_search))) {
			mImageViewGoogleIcon.setVisibility(View.VISIBLE);
		}
		mEmptyContainer = findViewById(R.id.ly_empty_container);
		mTextViewNoResultsFound = (TextView) findViewById(R.id.textViewNoResultsFound);

		mImageButtonClear = (ImageButton) findViewById(R.id.imageButtonClear);
		mListViewPlaces = (ListView) findViewById(R.id.listViewPlaces);

		setupSearchInput();

		pd = new ProgressDialog(this);

		//Play services
		if (DevUtils.checkPlayServices(this)) {
			buildGoogleApiClient();
		}

		// The first build has no position yet, so it sorts by count; onConnected rebuilds it
		// nearest-first once a location arrives.
		initListViews();

		mLocations = new ArrayList<>();

		// The two LatLng values are opposite corners of the bias rectangle, each parsed from a
		// string resource.
		mBounds = RectangularBounds.newInstance(
				new LatLng(Double.valueOf(getString(R.string.bound1_latitude)),
						Double.valueOf(getString(R.string.bound1_longitude))),
				new LatLng(Double.valueOf(getString(R.string.bound2_latitude)),
						Double.valueOf(getString(R.string.bound2_longitude))));

		if (Boolean.valueOf(getString(R.string.google_search))) {
			mSessionToken =
					getIntent().getParcelableExtra("placesSessionToken");
			if (mSessionToken == null) {
				mSessionToken = AutocompleteSessionToken.newInstance();
			}

			// The Places client is only created in Places mode, and only that mode's code paths
			// use it.
			mPlacesClient = Places.createClient(this);
		}
	}

	private void setupSearchInput() {
		Drawable drawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_search_small, R.color.orange);
		drawable.setBounds(0, 0, 60, 60);
		mSearchField.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(final CharSequence cs, int arg1, int arg2, int arg3) {
				// Only Places mode reacts to typing; server mode searches only when Enter is
				// pressed.
				if (Boolean.valueOf(getString(R.string.google_search))) {
					// For example, "abcd" sends a query, while "abc" falls to the else branch and
					// shows the saved list again.
					if (cs.length() > 3) {
						FindAutocompletePredictionsRequest.Builder requestBuilder =
								FindAutocompletePredictionsRequest.builder()
										.setLocationBias(mBounds)
										.setSessionToken(mSessionToken)
										.setQuery(cs.toString());

						// With prepay_enabled set, predictions are limited to street addresses.
						if (Boolean.valueOf(getString(R.string.prepay_enabled)))
							requestBuilder.setTypeFilter(TypeFilter.ADDRESS);

						FindAutocompletePredictionsRequest request = requestBuilder.build();

						Analytics.logKeystroke(cs.toString());
						// Captured now so the reply handler can compare it with whatever text the
						// field holds when the reply arrives.
						final String query = cs.toString();

						mPlacesClient.findAutocompletePredictions(request).addOnSuccessListener(new OnSuccessListener<FindAutocompletePredictionsResponse>() {
							@Override
							public void onSuccess(final FindAutocompletePredictionsResponse response) {
								// A reply for text that has changed since is dropped, so a late
								// answer cannot replace newer predictions or the saved list.
								if (!query.equals(mSearchField.getText().toString()))
									return;
								try {
									// A new adapter for each reply replaces any earlier
									// predictions instead of adding to them.
									mGooglePlacesAdapter = new GooglePlacesAdapter(DestinationActivity.this);
									mListViewPlaces.setAdapter(mGooglePlacesAdapter);
									mGooglePlacesAdapter.addPlaces(response.getAutocompletePredictions());
									mListView.setVisibility(View.GONE);
								} catch (RuntimeRemoteException | RuntimeExecutionException e) {
									Timber.e("Place query did not complete.", e);
								}

								// Several text changes can each start a request; only the reply
								// for the text still in the field gets here.
								if (mListViewPlaces.getCount() > 0) {
									mListViewPlaces.setVisibility(View.VISIBLE);
									mEmptyContainer.setVisibility(View.GONE);
									mTextViewNoFavourites.setVisibility(View.GONE);
									findViewById(R.id.separator).setVisibility(View.VISIBLE);
								} else if (cs.length() > 0) {
									mEmptyContainer.setVisibility(View.VISIBLE);
									findViewById(R.id.separator).setVisibility(View.VISIBLE);
									mTextViewNoResultsFound.setText(getString(R.string.search_no_results, cs));
								} else {
									mListViewPlaces.setVisibility(View.GONE);
									mEmptyContainer.setVisibility(View.GONE);
									initListViews();
								}
							}
						}).addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
								// Only ApiException failures are logged, with their status code;
								// other failures pass silently.
								if (e instanceof ApiException) {
									ApiException apiException = (ApiException) e;
									Timber.e("Places query did not complete. %s %s", e.getLocalizedMessage(), apiException.getStatusCode());
								}
							}
						});
					} else {
						// Shortening the text to three characters or fewer drops the predictions
						// and restores the saved list.
						mListViewPlaces.setVisibility(View.GONE);
						mEmptyContainer.setVisibility(View.GONE);
						initListViews();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// In server mode, onTextChanged does nothing, so emptying the field must restore
				// the saved list here.
				if (TextUtils.isEmpty(arg0)) {
					mImageButtonClear.setVisibility(View.GONE);
					if (!Boolean.valueOf(getString(R.string.google_search)))
						initListViews();
				} else {
					mImageButtonClear.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s,
					int start,
					int count,
					int after) {
			}
		});

		// Clearing cancels any search, empties the field and reopens the keyboard for a new query.
		mImageButtonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.separator).setVisibility(View.GONE);
				mEmptyContainer.setVisibility(View.GONE);
				deleteSearchResults();
				DevUtils.showKeyboard(R.id.etxt_searchField, mActivity);
			}
		});

		mSearchField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Matching only ACTION_DOWN makes one Enter press start one search; returning true
				// keeps the key from reaching the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN
						&& keyCode == KeyEvent.KEYCODE_ENTER) {
					startSearchTask();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Setting the text to null fires the text watchers above, which hide the clear button and
	 * bring back the saved list.
	 */
	private void deleteSearchResults() {
		findViewById(R.id.separator).setVisibility(View.GONE);
		if (mTask != null) {
			mTask.cancel(true);
		}
		setSupportProgressBarIndeterminateVisibility(false);
		mSearchField.setText(null);
	}

	/**
	 * In Places mode this only cancels the task and hides the keyboard, because predictions come
	 * from typing.
	 */
	private void startSearchTask() {
		if (mTask != null) {
			mTask.cancel(true);
		}
		DevUtils.hideKeyboard(R.id.etxt_searchField, this);
		if (!Boolean.valueOf(getString(R.string.google_search))) {
			String streetAddress = mSearchField.getText().toString();
			HashMap<String, String> params = new HashMap<>();
			params.put("findPickup", streetAddress);
			params.put("uuid", AmberApp.getSettings().obtainUuid());
			params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
			params.put("type", DEST_TYPE);
			mTask = new SearchTask().execute(params);
		}
	}

	@Override
	public void onConnected(Bundle bundle) {
		// Without either location permission it returns early, and the list keeps its count order.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			return;
		}
		mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

		if (mLastLocation != null) {
			location = mLastLocation;
			mLocationDetails = new LocationDetails();
			mLocationDetails.latitude = location.getLatitude();
			mLocationDetails.longitude = location.getLongitude();
		}
		initListViews();
	}

	/**
	 * Rebuilds the saved-location list, leaving out the pickup by its _id. The location table is
	 * queried on every call, so the list always shows what is saved now; the previous call's
	 * cursor is closed first.
	 */
	private void initListViews() {
		// stopManagingCursor comes before close so the activity no longer tracks a cursor that is
		// already closed.
		if (mCursor != null) {
			stopManagingCursor(mCursor);
			mCursor.close();
		}
		// The sort sums the absolute latitude and longitude differences; from 51.5, -0.1 a row at
		// 51.6, -0.3 scores 0.1 + 0.2 = 0.3 and lists before a row scoring 0.5.
		if (location != null) {
			// Nearest saved locations first
			mCursor = DataBaseHelper.getDB().query("location", null, "_id <> ?",
					new String[] { String.valueOf(pickupLocation._id) },
					null, null,
					"ABS(" + location.getLatitude() + "- latitude) + ABS(" +
							location.getLongitude() + "-longitude) ASC");
		} else {
			// Without a position, the most-used saved locations come first.
			mCursor = DataBaseHelper.getDB().query("location", null, "_id <> ?",
					new String[] { String.valueOf(pickupLocation._id) },
					null, null,
					"count DESC");
		}

		mLocationCursorAdapter = new LocationCursorAdapter(this, mCursor, true, mSelected);
		mListView.setAdapter(mLocationCursorAdapter);
		if (mLocationCursorAdapter.getCount() > 0) {
			findViewById(R.id.separator).setVisibility(View.VISIBLE);
			mTextViewNoFavourites.setVisibility(View.GONE);
		} else {
			findViewById(R.id.separator).setVisibility(View.GONE);
			mTextViewNoFavourites.setVisibility(View.VISIBLE);
		}

		// Each rebuild shows the saved list and hides the prediction list, whatever was showing
		// before.
		mListView.setVisibility(View.VISIBLE);
		mListViewPlaces.setVisibility(View.GONE);
		mListViewPlaces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DevUtils.hideKeyboard(R.id.etxt_searchField, DestinationActivity.this);
				if (Boolean.valueOf(getString(R.string.google_search))) {
					// The position indexes mGooglePlacesAdapter, the adapter that the latest
					// prediction reply set on this list.
					String placeId = mGooglePlacesAdapter.getItem(position).getPlaceId();

					// Only ID, name, coordinates and address are requested, which are exactly the
					// fields read in onSuccess.
					List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS);

					FetchPlaceRequest request = FetchPlaceRequest.builder(placeId, placeFields).build();
					mPlacesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
						@Override
						public void onSuccess(final FetchPlaceResponse response) {
							final Place item = response.getPlace();
							destinationLocation = new LocationDetails();
							destinationLocation.googleId = item.getId();

							final String primaryText = item.getName().toString();
							if (item.getAddress() != null) {
								final String address = item.getAddress().toString();

								// With name "10 High St" and address "10 High St, Town", the
								// address alone is used; when the name is absent from the address,
								// both are joined by the places_full_address format.
								if (address.contains(primaryText)) {
									destinationLocation.description = address;
								} else {
									destinationLocation.description = getString(R.string.places_full_address, primaryText, address);
								}
							} else {
								destinationLocation.description = primaryText;
							}

							destinationLocation.longitude = item.getLatLng().longitude;
							destinationLocation.latitude = item.getLatLng().latitude;

							callFareEstimateTask();

							Timber.i("Place details received: " + item.getName());
						}
					}).addOnFailureListener(new OnFailureListener() {
						@Override
						public void onFailure(@NonNull Exception e) {
							Timber.e("Place query did not complete.", e);
						}
					});
				}
			}
		});

		// Handing the cursor to the activity ties it to the activity's lifecycle until the next
		// rebuild releases it.
		startManagingCursor(mCursor);
	}

	/**
	 * Serves the main list, which holds either saved rows or server search results.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		if (mTask != null) {
			mTask.cancel(true);
		}
		Analytics.logFavouriteClick(Event.FAVOURITE_DESTINATION);
		DevUtils.hideKeyboard(R.id.etxt_searchField, this);
		try {
			// Server results are LocationDetails items; when the adapter's item is anything else
			// the cast throws, and the destination is loaded from the database by the row id
			// instead.
			destinationLocation = ((LocationDetails) ((getListView().getAdapter())).getItem(position));
		} catch (Exception e) {
			destinationLocation = AmberDataHelper.getPlaceFromDatabase(id);
		}

		callFareEstimateTask();
	}

	/**
	 * Needs pickupLocation and destinationLocation set; sends both coordinate pairs as strings
	 * together with the passenger count, uuid and company id.
	 */
	private void callFareEstimateTask() {
		HashMap<String, String> params = new HashMap<>();
		params.put("pickupLatitude", String.valueOf(pickupLocation.latitude));
		params.put("pickupLongitude", String.valueOf(pickupLocation.longitude));
		params.put("destLatitude", String.valueOf(destinationLocation.latitude));
		params.put("destLongitude", String.valueOf(destinationLocation.longitude));
		params.put("numberOfPassengers", String.valueOf(destinationLocation.numberOfPassengers));
		params.put("uuid", AmberApp.getSettings().obtainUuid());
		params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
		mTask = new FareTask().execute(params);
	}

	class SearchTask extends AsyncTask<HashMap<String, String>, Void, String> {
		/**
		 * Set in doInBackground and read in onPostExecute for analytics and the no-results
		 * message.
		 */
		private String		mSearchText	= null;

		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.lb_searching_location));

			// When offline the dialog is not shown, doInBackground returns null and onPostExecute
			// opens the error screen.
			if (!ServerFacade.isOnline(DestinationActivity.this)) {
				isNetworkAvailable = false;
			} else {
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard(mSearchField);
				pd.show();
			}
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			String response = null;
			if (!isNetworkAvailable) {
				return null;
			}

			try {
				mSearchText = params[0].get("findPickup");
				response = ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/findv1", params[0]);
			} catch (IOException e) {
				response = e.getMessage();
			} catch (HttpFailException e) {
				isNetworkAvailable = false;
				response = e.getMessage();
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Called in every case, including when the offline path never showed the dialog.
			pd.dismiss();
			if (result == null) {
				ErrorActivity.show(DestinationActivity.this,
						getString(R.string.smth_wrong_booking),
						true, false);
				return;
			}

			try {
				JSONObject response = new JSONObject(result);
				if (APIURL.isResponseSuccessful(response)) {
					onSearchSuccess(response.getJSONArray("findAddresses"));
					Analytics.logEventSearchAdress(mSearchText);
				} else {
					// A failed response that has a description shows it on the error screen; one
					// without a description falls back to the saved list plus a no-results
					// message.
					if (response.has("description") && response.getString("description") != null) {
						ErrorActivity.show(DestinationActivity.this,
								response.getString("description"),
								true,
								true);
					} else {
						initListViews();
						findViewById(R.id.separator).setVisibility(View.VISIBLE);
						mEmptyContainer.setVisibility(View.VISIBLE);
						mTextViewNoResultsFound.setText(getString(R.string.search_no_results, mSearchText));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				ErrorActivity.show(DestinationActivity.this,
						getString(R.string.lb_no_location),
						true, false);
			}

		}
	}

	class FareTask extends AsyncTask<HashMap<String, String>, Void, String> {
		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.booking_processing_booking));

			if (!ServerFacade.isOnline(DestinationActivity.this)) {
				isNetworkAvailable = false;
			} else {
				isNetworkAvailable = true;
				UiUtils.hideSoftKeyboard(mSearchField);
				// The fare_estimate resource decides whether the quote shows progress;
				// onPostExecute dismisses only under the same flag.
				if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
					pd.show();
				}
			}
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			String response = null;

			if (!isNetworkAvailable) {
				return null;
			}

			try {
				response = ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/quotev1", params[0]);
			} catch (IOException e) {
				response = e.getMessage();
			} catch (HttpFailException e) {
				isNetworkAvailable = false;
				response = e.getMessage();
			}

			return response;
		}

		@Override
		protected void onPostExecute(String result) {

			if (Boolean.valueOf(AmberApp.getInstance().getString(R.string.fare_estimate))) {
				pd.dismiss();
			}

			// With no response the booking still goes ahead, with -1 for both prices.
			if (result == null) {
				moveToBooking(-1, -1);
				return;
			}

			try {
				JSONObject response = new JSONObject(result);
				if (APIURL.isResponseSuccessful(response)) {
					JSONArray prices = response.getJSONArray("prices");
					// Prices default to the first entry, so they are used when no entry matches
					// the passenger count.
					double minPrice = prices.getJSONObject(0).getDouble("minimumPrice");
					double maxPrice = prices.getJSONObject(0).getDouble("maximumPrice");

					try {
						if (prices.getJSONObject(0).has(PRICE_AFTER_DISCOUNT)) {
							mPriceAfterDiscount = prices.getJSONObject(0).getDouble(PRICE_AFTER_DISCOUNT);
						}
					} catch (JSONException e) {
						Timber.w(e, "Couldn't extract promo fields from JSON");
					}

					// An entry whose description equals the pickup passenger count plus " Seater",
					// such as "4 Seater" for 4, overrides the defaults; if several match, the last
					// one wins.
					for (int i = 0; i < prices.length(); i++) {
						JSONObject item = prices.getJSONObject(i);
						if (item.getString("description")
								.equals(pickupLocation.numberOfPassengers + " Seater")) {
							minPrice = item.getDouble("minimumPrice");
							maxPrice = item.getDouble("maximumPrice");
						}
					}
					moveToBooking(minPrice, maxPrice);
				} else {
					moveToBooking(-1, -1);
				}

			} catch (JSONException e) {
				moveToBooking(-1, -1);
			}

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The toolbar's up arrow behaves like the back key.
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Puts both locations and the prices on one intent; prices above zero are formatted, others
	 * are sent as plain text, so -1 becomes "-1.0".
	 */
	public void moveToBooking(double minPrice, double maxPrice) {
		Intent intent = new Intent(this, BookingActivity.class);
		intent.putExtra(EXTRA_PRICE_AFTER_DISCOUNT, mPriceAfterDiscount);
		intent.putExtra(EXTRA_MIN_PRICE, minPrice);
		intent.putExtra(EXTRA_MAX_PRICE, maxPrice);
		intent.putExtra("destination", destinationLocation);
		intent.putExtra("location_item", pickupLocation);
		if (minPrice > 0 && maxPrice > 0) {
			intent.putExtra("minimumPrice", UiUtils.formatAmount(minPrice));
			intent.putExtra("maximumPrice", UiUtils.formatAmount(maxPrice));
		} else {
			intent.putExtra("minimumPrice", String.valueOf(minPrice));
			intent.putExtra("maximumPrice", String.valueOf(maxPrice));
		}
		// From the house flow the booking screen is started here; otherwise the caller receives
		// the intent with result code 999. The screen finishes in both cases.
		if (fromHouse) {
			startActivity(intent);
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		} else {
			setResult(999, intent);
		}
		finish();
	}

	/**
	 * Turns server results into LocationDetails and shows them in the main list in place of the
	 * saved rows.
	 */
	public void onSearchSuccess(JSONArray json) {
		if ((mLocations != null)) {
			mLocations.clear();
		}

		for (int i = 0; i < json.length(); i++) {
			// An entry missing a key or holding a bad number is logged and skipped, and the rest
			// still load.
			try {
				JSONObject object = json.getJSONObject(i);
				LocationDetails l = new LocationDetails();
				l.longitude = object.getDouble("longitude");
				l.latitude = object.getDouble("latitude");
				l.description = extractStringValue(object, "description");
				// Only the exact text "1" marks a house number as required.
				l.houseRequired = "1".equals(extractStringValue(object, "houseRequired"));
				mLocations.add(l);
			} catch (JSONException e) {
				Timber.e(e);
			}

		}

		if (!mLocations.isEmpty()) {
			findViewById(R.id.separator).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.separator).setVisibility(View.GONE);
		}

		mListView.setAdapter(new LocationListAdapter(mLocations, this));

		findViewById(R.id.separator).setVisibility(View.VISIBLE);
		// With no usable results the saved list comes back together with the no-results panel.
		if (mListView.getCount() > 0) {
			mListView.setVisibility(View.VISIBLE);
			mEmptyContainer.setVisibility(View.GONE);
			mTextViewNoFavourites.setVisibility(View.GONE);
		} else {
			initListViews();
			mEmptyContainer.setVisibility(View.VISIBLE);
			mTextViewNoResultsFound.setText(R.string.no_results_found);
		}
	}

	/**
	 * Returns null for an empty value or the text "null", which is what getString gives for a JSON
	 * null; a missing key still throws JSONException.
	 */
	@Nullable
	private static String extractStringValue(JSONObject object, String name) throws JSONException {
		String value = object.getString(name);
		if (TextUtils.isEmpty(value) || value.equalsIgnoreCase(JSONObject.NULL.toString())) {
			return null;
		}
		return value;
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
	}

	/**
	 * A denied permission leads to no action on this screen.
	 */
	@Override
	public void onPermissionDenied(String permission) {
	}
}
