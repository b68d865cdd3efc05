/*
 * Lets the user choose a passenger count and a vehicle type, and returns both to the launching
 * screen as the activity result. The activity acts as the view for a presenter: user actions go
 * into PublishSubjects, which are exposed as observables. The presenter drives the screen through
 * Func1 callbacks that are built with the main-thread scheduler and switch layout state, fill the
 * list or configure the seek bar. Order matters: bindView subscribes the presenter before firing
 * the first load, because a PublishSubject delivers only to current subscribers. Done or the "no"
 * warning button ends the screen with RESULT_OK and the extras; the close icon ends it with
 * RESULT_CANCELED.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.xw.repo.BubbleSeekBar;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.BuildConfig;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.view.DividerItemDecoration;
import uk.co.beldanor.lib.widget.OverlayErrorLayout;

import static uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorConstants.PASSENGER_NUMBER;
import static uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorConstants.VEHICLE_MODEL;
import static uk.co.beldanor.lib.activities.vehicleselector.VehicleSelectorConstants.VEHICLE_TYPES_REQUEST;

public class VehicleSelectorActivity extends AppCompatActivity implements VehicleSelectorView {

    /**
     * Threshold for the separate-vehicle warning: a passenger count or a vehicle's seat count
     * above it can trigger the dialog, for example 5 passengers.
     */
    private static final int MAX_PASSENGER_NUMBER = 4;
    /**
     * The four layout states handled by setState; the IntDef at the bottom of the class limits
     * callers to these values.
     */
    private static final int STATE_HAS_CONTENT = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_ITEMS = 3;

    /**
     * Emits null to ask for the vehicle types. It fires once at the end of bindView and again on
     * each click of the error layout's subtitle.
     */
    private final PublishSubject<Void> mLoadVehicleTypesSubject = PublishSubject.create();
    /**
     * Receives the initial count from setupSeekBar, then one value each time the user releases the
     * seek bar.
     */
    private final PublishSubject<Integer> mPassengerNumberSubject = PublishSubject.create();
    /**
     * Receives row clicks from the adapter and, once per setupSeekBar call, the previously booked
     * vehicle from the launch intent.
     */
    private final PublishSubject<VehicleSelectorViewModel> mVehicleSelectedSubject = PublishSubject.create();
    private final PublishSubject<Void> mDoneClickedSubject = PublishSubject.create();

    /**
     * The adapter reads this list directly, so its contents are replaced in place rather than the
     * field being reassigned.
     */
    private final List<VehicleSelectorViewModel> mAvailableVehicleList = new ArrayList<>();

    private Toolbar mTbVehicleSelector;
    private TextView mTvPassengerNumber;
    private TextView mOptionalCaption;
    private BubbleSeekBar mSbPassengerNumber;
    private RecyclerView mRvVehicleType;
    private ProgressBar mProgressBar;
    private OverlayErrorLayout mErrorLayout;
    private VehicleSelectorRecyclerViewAdapter mAdapter;
    private CompositeSubscription mSubscriptions;
    /**
     * Read by onCreateOptionsMenu. setState changes it and then calls invalidateOptionsMenu so the
     * menu is rebuilt with the new value.
     */
    private boolean mShowDoneButton;

    /**
     * Builds the launch intent with the current passenger count and the earlier chosen vehicle,
     * which setupSeekBar reads back. The vehicle may be null; setupSeekBar then skips the
     * preselection.
     */
    public static Intent getVehicleSelectorInstance(Context context, int passengerNumber, VehicleSelectorViewModel vehicleSelectorViewModel) {
        Intent intent = new Intent(context, VehicleSelectorActivity.class);
        intent.putExtra(PASSENGER_NUMBER, passengerNumber);
        intent.putExtra(VEHICLE_MODEL, vehicleSelectorViewModel);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Views must be found before they are configured. bindView runs last because the first
        // load calls setState, which needs the views and the adapter.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_selector);
        initViews();
        setupRecyclerView();
        setupToolbar();
        setupCaption();
        bindView();
    }

    private void initViews() {
        mTbVehicleSelector = (Toolbar) findViewById(R.id.tbVehicleSelector);
        mTvPassengerNumber = (TextView) findViewById(R.id.tvPassengerNumber);
        mOptionalCaption = (TextView) findViewById(R.id.optional_caption);
        mSbPassengerNumber = (BubbleSeekBar) findViewById(R.id.sbPassengerNumber);
        mRvVehicleType = (RecyclerView) findViewById(R.id.rvVehicleType);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorLayout = (OverlayErrorLayout) findViewById(R.id.errorLayout);
    }

    private void setupCaption() {
        // The caption is made visible only when the hint_optional resource has text; otherwise its
        // visibility stays as the layout sets it.
        if(!getString(R.string.hint_optional).isEmpty()){
            mOptionalCaption.setVisibility(View.VISIBLE);
        }
    }

    private void setupRecyclerView() {
        // The adapter is an inner class that renders mAvailableVehicleList, so it needs no list of
        // its own.
        mAdapter = new VehicleSelectorRecyclerViewAdapter();
        mRvVehicleType.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvVehicleType.addItemDecoration(new DividerItemDecoration(
                ContextCompat.getDrawable(this, R.drawable.list_divider_mat), true, true));
        mRvVehicleType.setAdapter(mAdapter);
    }

    private void setupToolbar() {
        // The close icon takes the place of the back arrow; tapping it reaches
        // onSupportNavigateUp, which cancels.
        mTbVehicleSelector.setNavigationIcon(ContextCompat.getDrawable(this, R.drawable.ic_close));
        setSupportActionBar(mTbVehicleSelector);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
    }

    /**
     * This method initializes the BubbleSeekBar and also setup its changing listeners.
     */
    private void setupSeekBar(int maxPassengersAvailable) {
        // Shows the label for one passenger while the seek bar is configured; the label is
        // overwritten below with the real count.
        mTvPassengerNumber.setText(getResources().getQuantityString(
                R.plurals.vehicle_selector_passenger_number, 1, 1));
        // With min 1 and sectionCount max - 1, each integer gets its own mark. For example, max 8
        // gives 7 sections with marks 1 to 8.
        mSbPassengerNumber.getConfigBuilder()
                .min(1)
                .max(maxPassengersAvailable)
                .sectionCount(maxPassengersAvailable - 1)
                .touchToSeek()
                .showSectionMark()
                .showSectionText()
                .build();
        // Falls back to 1 when the extra is missing and also maps 0 to 1, because the seek bar's
        // minimum is 1.
        int passengerNumber = getIntent().getIntExtra(PASSENGER_NUMBER, 1);
        if (passengerNumber == 0){
            passengerNumber = 1;
        }
        mSbPassengerNumber.setProgress(passengerNumber);
        // Gives the presenter a starting count before the user touches the bar.
        mPassengerNumberSubject.onNext(passengerNumber);
        mTvPassengerNumber.setText(getResources().getQuantityString(
                R.plurals.vehicle_selector_passenger_number, passengerNumber, passengerNumber));
        // Preselects the vehicle passed in the launch intent by sending it down the same path as a
        // row click.
        VehicleSelectorViewModel bookedVehicle = (VehicleSelectorViewModel) getIntent().getSerializableExtra(VEHICLE_MODEL);
        if (bookedVehicle != null){
            mVehicleSelectedSubject.onNext(bookedVehicle);
        }
        // The label follows the bar on every move, but the presenter is told only on release, so a
        // whole drag sends one value.
        mSbPassengerNumber.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(int progress, float progressFloat) {
                mTvPassengerNumber.setText(getResources().getQuantityString(
                        R.plurals.vehicle_selector_passenger_number, progress, progress));
            }

            @Override
            public void getProgressOnActionUp(int progress, float progressFloat) {
                mPassengerNumberSubject.onNext(progress);
            }

            @Override
            public void getProgressOnFinally(int progress, float progressFloat) {
            }
        });
    }

    private void bindView() {
        // Each subscription is added here and released in onDestroy.
        mSubscriptions = new CompositeSubscription();
        // The service is given Schedulers.io(), which is the scheduler passed for its work.
        VehicleSelectorPresenter presenter = new VehicleSelectorPresenter(new VehicleSelectorServiceImpl(
                ICabbiServiceProvider.createService(VehicleSelectorAPI.class, this, false), Schedulers.io()));

        VehicleTypesRequest vehicleTypesRequest = getIntent().getParcelableExtra(VEHICLE_TYPES_REQUEST);
        // Must come before the onNext at the end of this method, or the first load request would
        // reach no subscriber and be lost.
        mSubscriptions.add(presenter.bind(this, vehicleTypesRequest));
        // Clicking the error subtitle retries the load by firing the same subject used for the
        // first load.
        mSubscriptions.add(mErrorLayout.getSubtitleClicksObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mLoadVehicleTypesSubject.onNext(null);
            }
        }));
        mLoadVehicleTypesSubject.onNext(null);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing counts as cancel: no extras are returned.
        setResult(RESULT_CANCELED);
        finish();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vehicle_selector_menu, menu);
        // The menu is rebuilt after each setState; Done is hidden during loading and errors.
        menu.findItem(R.id.action_done).setVisible(mShowDoneButton);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_done) {
            // The presenter decides what the Done click means. It answers through
            // executeNoSelectedVehicle or executeHasSelectedVehicle.
            mDoneClickedSubject.onNext(null);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the presenter binding and the retry subscription added in bindView.
        SubscriptionUtils.unsubscribe(mSubscriptions);
    }

    @Override
    public Func1<Observable<Integer>, Subscription> populateSeekBarMaxPassengers() {
        return RxUi.ui(new Action1<Integer>() {
            @Override
            public void call(Integer maxPassenger) {
                setupSeekBar(maxPassenger);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<String[]> retrievedPassengerArray() {
        // Wraps the passengers_array resource in an observable that emits once and completes.
        return Observable.just(getResources().getStringArray(R.array.passengers_array));
    }

    @Override
    public Observable<Void> loadVehicleTypes() {
        return mLoadVehicleTypesSubject.asObservable();
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> loadVehicleTypesStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                setState(STATE_PROGRESS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> loadVehicleTypesError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                setState(STATE_ERROR);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showNoAvailableVehicles() {
        return RxUi.ui(new Action1<List<VehicleSelectorViewModel>>() {
            @Override
            public void call(List<VehicleSelectorViewModel> list) {
                setState(STATE_NO_ITEMS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showVehicleTypeList() {
        return RxUi.ui(new Action1<List<VehicleSelectorViewModel>>() {
            @Override
            public void call(List<VehicleSelectorViewModel> list) {
                mAvailableVehicleList.clear();
                mAvailableVehicleList.addAll(list);
                mAdapter.notifyDataSetChanged();
                setState(STATE_HAS_CONTENT);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<Integer> passengerNumberChanged() {
        return mPassengerNumberSubject.asObservable();
    }

    @Override
    public Observable<VehicleSelectorViewModel> vehicleSelected() {
        return mVehicleSelectedSubject.asObservable();
    }

    @Override
    public Observable<Void> doneClicked() {
        return mDoneClickedSubject.asObservable();
    }

    @Override
    public Func1<Observable<VehicleSelectorViewModel>, Subscription> executeNoSelectedVehicle() {
        return RxUi.ui(new Action1<VehicleSelectorViewModel>() {
            @Override
            public void call(VehicleSelectorViewModel vehicle) {
                showSeparateVehicleWarningOrFinishActivity(mSbPassengerNumber.getProgress(), null);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<VehicleSelectorViewModel>, Subscription> executeHasSelectedVehicle() {
        return RxUi.ui(new Action1<VehicleSelectorViewModel>() {
            @Override
            public void call(VehicleSelectorViewModel vehicle) {
                showSeparateVehicleWarningOrFinishActivity(mSbPassengerNumber.getProgress(), vehicle);
            }
        }, AndroidSchedulers.mainThread());
    }

    /**
     * The user can select a passenger number that needs an additional vehicle, so this method
     * will check if a different vehicle is needed and show a pop up warning. If no warning is
     * needed, or the user picks the "no" option of the warning, this activity will finish
     * with the selection.
     *
     * @param passengerNumber number of passenger the user wants to book.
     * @param viewModel selected by the user.
     */
    private void showSeparateVehicleWarningOrFinishActivity(int passengerNumber, @Nullable final VehicleSelectorViewModel viewModel) {
        boolean needSeparateVehicle;
        // A missing vehicle counts as 0 seats, so only the passenger count can trigger the
        // warning.
        int selectedMaxPassengerNumber = viewModel != null ?
                viewModel.getMaxPassengerNumber() :
                0;
        // For example, a vehicle with 6 seats is above 4, so the warning can show even for 2
        // passengers.
        needSeparateVehicle = selectedMaxPassengerNumber > MAX_PASSENGER_NUMBER;
        // The flag is a string resource read with Boolean.valueOf, which is true only for "true"
        // in any letter case; any other text skips the warning.
        boolean showSeparateVehicleWarning = Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_separate_vehicles_warning));

        // Example: flag true, 5 passengers and a 4-seat car shows the dialog, while 3 passengers
        // and a 4-seat car finish at once.
        if (showSeparateVehicleWarning &&
                (passengerNumber > MAX_PASSENGER_NUMBER || needSeparateVehicle)) {
            // The buttons are looked up after show(), once the dialog's custom layout has been
            // inflated. The window background is made transparent so only that layout is drawn.
            final AlertDialog dialog = new AlertDialog.Builder(this, R.style.CustomLayoutAlertDialogTheme)
                    .setView(R.layout.dialog_more_passengers).show();
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            // "Yes" only closes the dialog and leaves the user on this screen to change the
            // choice.
            Button yes = (Button) dialog.findViewById(R.id.btn_yes);
            if (yes != null) {
                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
            // "No" accepts the current choice and ends the activity with it.
            Button no = (Button) dialog.findViewById(R.id.btn_no);
            if (no != null) {
                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishActivityWithExtras(passengerNumber, viewModel);
                    }
                });
            }
        } else {
            // No warning is needed, so the screen ends straight away.
            finishActivityWithExtras(passengerNumber, viewModel);
        }

    }

    private void finishActivityWithExtras(int passengerNumber, @Nullable VehicleSelectorViewModel viewModel) {
        // The vehicle extra is left out when there is none, so the caller reads null for
        // VEHICLE_MODEL.
        Intent intent = new Intent();
        intent.putExtra(PASSENGER_NUMBER, passengerNumber);
        if (viewModel != null) {
            intent.putExtra(VEHICLE_MODEL, viewModel);
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    private void setState(@VehicleSelectorLayoutState int state) {
        // Each state sets the spinner, error layout, list, seek bar and Done flag.
        // invalidateOptionsMenu then makes onCreateOptionsMenu apply the flag. Any value outside
        // the IntDef throws.
        switch (state) {
            default:
                throw new IllegalArgumentException("Illegal argument, use IntDef values.");
            case STATE_HAS_CONTENT:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                mRvVehicleType.setVisibility(View.VISIBLE);
                mSbPassengerNumber.setEnabled(true);
                mShowDoneButton = true;
                invalidateOptionsMenu();
                break;
            case STATE_PROGRESS:
                mProgressBar.setVisibility(View.VISIBLE);
                // The list stays visible during loading, so earlier results remain under the
                // spinner.
                mRvVehicleType.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                mSbPassengerNumber.setEnabled(false);
                mShowDoneButton = false;
                invalidateOptionsMenu();
                break;
            case STATE_ERROR:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorLayout.setTitleMessage(R.string.oops_something_went_wrong);
                mErrorLayout.setSubtitleVisible(true);
                mRvVehicleType.setVisibility(View.GONE);
                mSbPassengerNumber.setEnabled(false);
                mShowDoneButton = false;
                invalidateOptionsMenu();
                break;
            case STATE_NO_ITEMS:
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorLayout.setTitleMessage(R.string.no_available_vehicles);
                // This state hides the retry subtitle; STATE_ERROR shows it again.
                mErrorLayout.setSubtitleVisible(false);
                mRvVehicleType.setVisibility(View.GONE);
                mSbPassengerNumber.setEnabled(true);
                mShowDoneButton = true;
                invalidateOptionsMenu();
                break;
        }
    }

    /**
     * Source-retention IntDef, so lint flags calls to setState with other ints; it leaves nothing
     * at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_HAS_CONTENT, STATE_PROGRESS, STATE_ERROR, STATE_NO_ITEMS})
    @interface VehicleSelectorLayoutState {
    }

    /**
     * Renders mAvailableVehicleList rows; a row click sends that vehicle into
     * mVehicleSelectedSubject.
     */
    private class VehicleSelectorRecyclerViewAdapter extends RecyclerView.Adapter<VehicleSelectorRecyclerViewAdapter.VehicleTypeViewHolder> {

        /**
         * The flavor is compared ignoring case, while the vehicle titles are matched exactly in a
         * String switch.
         */
        private static final String WAVTAXI_FLAVOR = "wavtaxi";
        private static final String WAVTAXI_NISSAN_NV200 = "Nissan Nv200";
        private static final String WAVTAXI_TOYOTA_SIENNA = "Toyota Sienna";

        @Override
        public VehicleTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_vehicle_type, parent, false);
            return new VehicleTypeViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final VehicleTypeViewHolder holder, int position) {
            final VehicleSelectorViewModel vehicle = mAvailableVehicleList.get(position);
            // The listener is set again on each bind because holders are recycled across
            // positions.
            holder.mLayoutAvailableVehicle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mVehicleSelectedSubject.onNext(vehicle);
                }
            });
            showVehicleTypeImage(vehicle, holder);
            holder.mTvCarType.setText(vehicle.getTitle());
            holder.mTvSeatNumber.setText(getResources().getQuantityString(
                    R.plurals.vehicle_selector_passenger_number, vehicle.getMaxPassengerNumber(), vehicle.getMaxPassengerNumber()));

            String vehicleFareEstimated = vehicle.getFare(getApplicationContext());
            // The fare is shown only when it is non-null and the fare_estimate resource reads as
            // "true". INVISIBLE keeps the row layout steady.
            if ( vehicleFareEstimated != null &&
                    Boolean.valueOf(getString(R.string.fare_estimate))) {
                holder.mTvFareEstimate.setVisibility(View.VISIBLE);
                holder.mTvFareEstimate.setText(getString(R.string.vehicle_selector_list_fare_estimate, vehicle.getFare(getApplicationContext())));
            }else{
                holder.mTvFareEstimate.setVisibility(View.INVISIBLE);
            }
            // The check mark follows the model's own flag, not the row that was clicked.
            holder.mIvCheck.setVisibility(vehicle.isVehicleSelected() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        public int getItemCount() {
            return mAvailableVehicleList.size();
        }

        private void showVehicleTypeImage(VehicleSelectorViewModel vehicle, VehicleTypeViewHolder holder) {
            // When we have an APP-WAVTAXI, the wheelchair image should be different (that's why
            // this construction is made).
            boolean isWavTaxiFlavor = BuildConfig.FLAVOR.equalsIgnoreCase(WAVTAXI_FLAVOR);
            if (isWavTaxiFlavor) {
                switch (vehicle.getTitle()) {
                    case WAVTAXI_NISSAN_NV200:
                        holder.mIvCar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_nissan_nc200));
                        // For this title the wheelchair view is always shown, with the hearing-aid
                        // drawable, whatever isWheelchair returns.
                        holder.mIvWheelchair.setVisibility(View.VISIBLE);
                        holder.mIvWheelchair.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_hearing_aid));
                        break;
                    case WAVTAXI_TOYOTA_SIENNA:
                        holder.mIvCar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_toyota_sienna));
                        break;
                    default:
                        holder.mIvCar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_car));
                        holder.mIvWheelchair.setVisibility(vehicle.isWheelchair() ? View.VISIBLE : View.INVISIBLE);
                }
            } else {
                // Outside the flavor, every row gets the generic car image, and the wheelchair
                // icon follows isWheelchair.
                holder.mIvCar.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_car));
                holder.mIvWheelchair.setVisibility(vehicle.isWheelchair() ? View.VISIBLE : View.INVISIBLE);
            }
        }

        /**
         * Caches the row's child views once, so binding does no lookups.
         */
        class VehicleTypeViewHolder extends RecyclerView.ViewHolder {

            private final ImageView mIvCar;
            private final ImageView mIvWheelchair;
            private final TextView mTvCarType;
            private final TextView mTvSeatNumber;
            private final TextView mTvFareEstimate;
            private final ImageView mIvCheck;
            private final View mLayoutAvailableVehicle;

            VehicleTypeViewHolder(View itemView) {
                super(itemView);
                mIvCar = (ImageView) itemView.findViewById(R.id.ivCar);
                mIvWheelchair = (ImageView) itemView.findViewById(R.id.ivWheelchair);
                mTvCarType = (TextView) itemView.findViewById(R.id.tvCarType);
                mTvSeatNumber = (TextView) itemView.findViewById(R.id.tvSeatNumber);
                mTvFareEstimate = (TextView) itemView.findViewById(R.id.tvFareEstimate);
                mIvCheck = (ImageView) itemView.findViewById(R.id.ivCheck);
                mLayoutAvailableVehicle = itemView.findViewById(R.id.layoutAvailableVehicle);
            }
        }
    }
}
