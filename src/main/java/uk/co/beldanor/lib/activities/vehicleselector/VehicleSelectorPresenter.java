/*
 * Wires a vehicle-choosing screen to its service: it turns the view's event streams into service
 * calls and feeds the results back to the view's consumer functions. A single bind call builds
 * every pipeline and gathers their subscriptions in one CompositeSubscription, so one unsubscribe
 * tears them all down. Loading states from the service drive the start and error callbacks, and a
 * completed load pulls the vehicle list. Passenger changes, vehicle picks and the done click each
 * query the service again, the first two only once that list exists. Results the service reports
 * as null go to the no-vehicles or no-selection callbacks, and all others go to the list or
 * selected-vehicle callbacks.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.subscriptions.CompositeSubscription;

import timber.log.Timber;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.filters.FilterNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.common.rx.ui.RxUi;

import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

/**
 * Presenter for VehicleSelector
 */
class VehicleSelectorPresenter {

    /**
     * The presenter keeps no vehicle state of its own; every list and selection comes back from
     * this service.
     */
    private final VehicleSelectorService mVehicleSelectorService;

    VehicleSelectorPresenter(@NonNull final VehicleSelectorService vehicleSelectorService) {
        this.mVehicleSelectorService = checkNotNull(vehicleSelectorService, "vehicleSelectorService");
    }

    /**
     * Connect the presenter to the view.
     *
     * @param view           view to be bound
     * @param vehicleRequest api details for retrieving Vehicle Types
     * @return subscription allowing binding to be unsubscribed
     */
    Subscription bind(@NonNull final VehicleSelectorView view, @NonNull final VehicleTypesRequest vehicleRequest) {
        // Both arguments are captured by the anonymous functions below, so they are checked once
        // up front rather than when the first event arrives.
        checkNotNull(view, "view");
        checkNotNull(vehicleRequest, "request");
        // create a CompositeSubscription to hold multiple Subscriptions
        final CompositeSubscription result = new CompositeSubscription();

        // populate max passenger number based on passengerArray
        result.add(RxUi.bind(
                view.retrievedPassengerArray()
                        .map(new Func1<String[], Integer>() {
                            @Override
                            public Integer call(String[] passengerArray) {
                                // Each passenger array the view emits is reduced to one integer,
                                // which becomes the seek bar maximum.
                                return getMaxPassengerNumber(passengerArray);
                            }
                        }),
                view.populateSeekBarMaxPassengers()
        ));

        // get vehicle types from service based on request
        final Observable<State> getVehicleTypeState = view.loadVehicleTypes()
                .flatMap(new Func1<Void, Observable<State>>() {
                    // The share below lets the start, error and completion branches subscribe to
                    // one service stream instead of each starting its own load.
                    @Override
                    public Observable<State> call(Void aVoid) {
                        // Every load trigger starts a fresh request, and the service replaces its
                        // stored response stream with it, so later list calls work against the
                        // latest load.
                        return mVehicleSelectorService.loadGetVehicleType(vehicleRequest);
                    }
                })
                .share();

        // notify the view when the loading starts
        // notify the view when the loading is unsuccessful
        result.add(RxUi.bind(
                getVehicleTypeState
                        .ofType(FetchingStart.class),
                view.loadVehicleTypesStarted()
        ));
        // Failures get their own view handler; completions are handled by the list pipeline below.
        result.add(RxUi.bind(
                getVehicleTypeState
                        .ofType(FetchingError.class)
                , view.loadVehicleTypesError()
        ));

        // get vehicle list from service and populate to the view if available
        final Observable<List<VehicleSelectorViewModel>> populateVehicleListObservable = getVehicleTypeState
                .ofType(FetchingComplete.class)
                .switchMap(new Func1<FetchingComplete, Observable<List<VehicleSelectorViewModel>>>() {
                    @Override
                    public Observable<List<VehicleSelectorViewModel>> call(FetchingComplete fetchingComplete) {
                        // switchMap drops the previous list stream when a new completion arrives,
                        // so a reload replaces the list shown rather than merging with it.
                        return mVehicleSelectorService.getVehicleTypesListIfAvailable();
                    }
                })
                .share();

        // The service emits null when no usable vehicles came back, and this branch and the next
        // route that case apart from a real list. populateVehicleListObservable is shared, so
        // these branches and both combineLatest pipelines reuse one list subscription.
        final Observable<List<VehicleSelectorViewModel>> vehicleListNull = populateVehicleListObservable
                .filter(new FilterNull());

        final Observable<List<VehicleSelectorViewModel>> vehicleListNotNull = populateVehicleListObservable
                .filter(new FilterNotNull());

        result.add(RxUi.bind(
                vehicleListNull,
                view.showNoAvailableVehicles()));
        result.add(RxUi.bind(
                vehicleListNotNull,
                view.showVehicleTypeList()));

        // populate filtered vehicle list after passengerNumberChanged
        final Observable<List<VehicleSelectorViewModel>> updateVehicleListObservable =
                Observable.combineLatest(
                        view.passengerNumberChanged(),
                        populateVehicleListObservable,
                        new Func2<Integer, List<VehicleSelectorViewModel>, Integer>() {
                            @Override
                            public Integer call(Integer passengerNumber,
                                                List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                                // The list value is ignored; combineLatest only holds passenger
                                // numbers back until a list has been populated, because
                                // getFilteredVehiclesIfAvailable rejects calls made before
                                // getVehicleTypesListIfAvailable. It also re-emits the latest
                                // passenger number each time the list is repopulated.
                                return passengerNumber;
                            }
                        })
                        .flatMap(new Func1<Integer, Observable<List<VehicleSelectorViewModel>>>() {
                            @Override
                            public Observable<List<VehicleSelectorViewModel>> call(Integer passengerNumber) {
                                // Example: with vehicles seating 4, 6 and 8 and a passenger number
                                // of 5, the service returns the 6 and 8 seaters with the 6 seater
                                // flagged; with 9 it returns null.
                                return mVehicleSelectorService.getFilteredVehiclesIfAvailable(passengerNumber);
                            }
                        })
                        .share();

        // Filtered results use the same null split, so a passenger count that no vehicle can seat
        // shows the no-vehicles state.
        final Observable<List<VehicleSelectorViewModel>> updatedVehicleListNull = updateVehicleListObservable
                .filter(new FilterNull());

        final Observable<List<VehicleSelectorViewModel>> updatedVehicleListNotNull = updateVehicleListObservable
                .filter(new FilterNotNull());

        result.add(RxUi.bind(
                updatedVehicleListNull,
                view.showNoAvailableVehicles()));
        result.add(RxUi.bind(
                updatedVehicleListNotNull,
                view.showVehicleTypeList()));

        // update the selected vehicle after vehicleSelected
        result.add(RxUi.bind(
                Observable.combineLatest(
                        view.vehicleSelected(),
                        populateVehicleListObservable,
                        new Func2<VehicleSelectorViewModel, List<VehicleSelectorViewModel>,
                                VehicleSelectorViewModel>() {
                            @Override
                            public VehicleSelectorViewModel call(VehicleSelectorViewModel vehicleSelectorViewModel,
                                                                 List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                                // As above, the list only gates the event: a selection is
                                // forwarded once a list exists, since setVehicleSelected needs the
                                // filtered stream that the service builds along with the list.
                                return vehicleSelectorViewModel;
                            }
                        })
                        .flatMap(new Func1<VehicleSelectorViewModel, Observable<List<VehicleSelectorViewModel>>>() {
                            @Override
                            public Observable<List<VehicleSelectorViewModel>> call(VehicleSelectorViewModel vehicleSelectorViewModel) {
                                // The service returns the filtered list with the picked vehicle
                                // flagged and the others cleared, and it is redrawn through
                                // showVehicleTypeList.
                                return mVehicleSelectorService.setVehicleSelected(vehicleSelectorViewModel);
                            }
                        }),
                view.showVehicleTypeList())
        );

        // populate the selected vehicle view model to the view
        final Observable<VehicleSelectorViewModel> selectedVehicleObservable = view.doneClicked()
                .flatMap(new Func1<Void, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(Void aVoid) {
                        // Each done click reads the current selection; null means no vehicle in
                        // the latest filtered list is flagged.
                        return mVehicleSelectorService.getSelectedVehicle();
                    }
                })
                .share();

        final Observable<VehicleSelectorViewModel> selectedVehicleNull = selectedVehicleObservable
                .filter(new FilterNull());

        final Observable<VehicleSelectorViewModel> selectedVehicleNotNull = selectedVehicleObservable
                .filter(new FilterNotNull());

        // The two outcomes go to separate view handlers, so the view does not have to test for
        // null itself.
        result.add(RxUi.bind(selectedVehicleNull, view.executeNoSelectedVehicle()));
        result.add(RxUi.bind(selectedVehicleNotNull, view.executeHasSelectedVehicle()));

        // Unsubscribing this releases every binding made above at once.
        return result;
    }

    /**
     * Reads the last array entry as the largest option. With a dash, the digits between the dash
     * and the first space are used, so "3-6 seats" gives substring(2, 3) = "6", which is 6.
     * Without a dash, the text before the first space is used, so "4 seats" gives 4.
     */
    private static int getMaxPassengerNumber(String[] passengerArray) {
        // gets max passengers from Passenger number array
        // returns 4 as default if number format exception occurs
        int maxPassengerNumber;

        try {
            // Only the last entry is read, so the array is expected to be in ascending order.
            final String maxString = passengerArray[passengerArray.length - 1];

            if (maxString.contains("-")) {
                maxPassengerNumber = Integer.parseInt(
                        maxString.substring(maxString.indexOf("-") + 1, maxString.indexOf(" ")));
            } else {
                maxPassengerNumber = Integer.parseInt(
                        maxString.substring(0, maxString.indexOf(" ")));
            }

        } catch (final NumberFormatException e) {
            // Only text that fails to parse as a number falls back to 4, after the failure is
            // logged.
            Timber.e(e);
            maxPassengerNumber = 4;
        }

        return maxPassengerNumber;
    }
}
