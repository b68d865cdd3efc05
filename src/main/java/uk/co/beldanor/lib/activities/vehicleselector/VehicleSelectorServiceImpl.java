/*
 * Loads vehicle types from the API and turns the response into lists of view models that can be
 * filtered by passenger count and that carry a selected vehicle. The methods share state through
 * three stored observables. loadGetVehicleType stores a replaying response stream, and
 * getVehicleTypesListIfAvailable builds the full list from it. getFilteredVehiclesIfAvailable and
 * setVehicleSelected derive the filtered stream that getSelectedVehicle reads. The calls must come
 * in that order, each guarded by checkNotNull on the field set before it. The list chains create
 * new view models on every subscription, so a selection is kept by composing transformers onto the
 * stored streams rather than on objects.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.vehicleselector.api.VehicleSelectorAPI;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.Vehicle;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesResponse;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

/**
 * Implementation for VehicleSelectorService.
 */
class VehicleSelectorServiceImpl
        implements VehicleSelectorService {

    private final VehicleSelectorAPI mVehicleSelectorAPI;
    private final Scheduler mIoScheduler;
    /**
     * Set by each loadGetVehicleType call; a later call replaces it, and lists built afterwards
     * read the new load.
     */
    private Observable<State> mVehicleTypesResponseObservable;
    /**
     * The full list of view models, or null when none are usable; setVehicleSelected reassigns it
     * with a selection transformer layered on.
     */
    private Observable<List<VehicleSelectorViewModel>> mVehicleViewModelListObservable;
    /**
     * The stream getSelectedVehicle reads: first the full list, then the latest passenger-filtered
     * list, either possibly wrapped by selection transformers.
     */
    private Observable<List<VehicleSelectorViewModel>> mFilteredVehicleViewModelListObservable;


    VehicleSelectorServiceImpl(@NonNull final VehicleSelectorAPI vehicleSelectorAPI,
                               @NonNull final Scheduler ioScheduler) {
        this.mVehicleSelectorAPI = checkNotNull(vehicleSelectorAPI, "vehicleSelectorAPI");
        this.mIoScheduler = checkNotNull(ioScheduler, "ioScheduler");
    }

    @Override
    public Observable<State> loadGetVehicleType(@NonNull final VehicleTypesRequest request) {
        checkNotNull(request, "request");

        final Observable<Response<VehicleTypesResponse>> api;
        // The destination is optional. The six-argument call is used only when both destination
        // coordinates are present; otherwise the request carries pickup, uuid and company id only.
        if (request.getDestinationLatitude() != null && request.getDestinationLongitude() != null) {
            api = mVehicleSelectorAPI.getVehicleTypes(
                    request.getPickupLatitude(),
                    request.getPickupLongitude(),
                    request.getDestinationLatitude(),
                    request.getDestinationLongitude(),
                    request.getUuid(),
                    request.getCompanyId()
            );
        } else {
            api = mVehicleSelectorAPI.getVehicleTypes(
                    request.getPickupLatitude(),
                    request.getPickupLongitude(),
                    request.getUuid(),
                    request.getCompanyId()
            );
        }

        // The function given to the transformer maps a response to a FetchingError holding a bare
        // Exception, and RxStatefulLoadingTransformer decides which responses reach it.
        // subscribeOn moves the request onto the I/O scheduler.
        mVehicleTypesResponseObservable = api.compose(
                new RxStatefulLoadingTransformer<>(new Func1<Response<VehicleTypesResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<VehicleTypesResponse> vehicleTypesResponse) {
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                //replay any received content to new subscribers
                .replay()
                //replay to current/new subscribers on first subscription
                .autoConnect();

        // The request runs once, on the first subscription. Because the states are replayed,
        // getVehicleTypesListIfAvailable can subscribe later and still see FetchingComplete
        // without a second request.
        return mVehicleTypesResponseObservable;
    }

    @Override
    public Observable<List<VehicleSelectorViewModel>> getVehicleTypesListIfAvailable() {
        // Calling this before any load has been started is rejected here.
        checkNotNull(mVehicleTypesResponseObservable, "Error - need to retrieve api first");

        mVehicleViewModelListObservable = mVehicleTypesResponseObservable
                .ofType(FetchingComplete.class)
                .map(new Func1<FetchingComplete, VehicleTypesResponse>() {
                    @Override
                    public VehicleTypesResponse call(FetchingComplete fetchingComplete) {
                        // The cast is unchecked, so a FetchingComplete from this stream is
                        // expected to carry a VehicleTypesResponse.
                        return (VehicleTypesResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull())
                .filter(new Func1<VehicleTypesResponse, Boolean>() {
                    @Override
                    public Boolean call(VehicleTypesResponse vehicleTypesResponse) {
                        return !vehicleTypesResponse.getVehicleList().isEmpty();
                    }
                })
                .flatMap(new Func1<VehicleTypesResponse, Observable<Vehicle>>() {
                    @Override
                    public Observable<Vehicle> call(VehicleTypesResponse vehicleTypesResponse) {
                        return Observable.from(vehicleTypesResponse.getVehicleList());
                    }
                })
                .filter(new Func1<Vehicle, Boolean>() {
                    @Override
                    public Boolean call(Vehicle vehicle) {
                        // Vehicles without an id are dropped, since the view model constructor
                        // checks the id and selection matches vehicles by id.
                        return vehicle.getId() != null;
                    }
                })
                .map(new Func1<Vehicle, VehicleSelectorViewModel>() {
                    @Override
                    public VehicleSelectorViewModel call(Vehicle vehicle) {
                        // A vehicle without a quote keeps 0 for both prices, which getFare reports
                        // as no fare.
                        float minPrice = 0.00f;
                        float maxPrice = 0.00f;
                        if (vehicle.getQuote() != null) {
                            minPrice = vehicle.getQuote().getMinimumPrice();
                            maxPrice = vehicle.getQuote().getMaximumPrice();
                        }

                        // A new view model is built each time this chain is subscribed, so flags
                        // set on objects from an earlier subscription do not carry over.
                        return new VehicleSelectorViewModel(
                                vehicle.getId(),
                                vehicle.getTitle(),
                                vehicle.getKey(),
                                minPrice,
                                maxPrice,
                                vehicle.getSeats(),
                                vehicle.getExecutive(),
                                vehicle.getSaloon(),
                                vehicle.getWheelChair()
                        );
                    }
                })
                .toList()
                .filter(new Func1<List<VehicleSelectorViewModel>, Boolean>() {
                    // toList emits an empty list when every vehicle was dropped. Removing it here
                    // lets defaultIfEmpty turn that case, a missing response and an empty vehicle
                    // list into the same single null.
                    @Override
                    public Boolean call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return !vehicleSelectorViewModels.isEmpty();
                    }
                })
                // emits null if empty list
                .defaultIfEmpty(null);

        // The filtered stream starts as the full list, so setVehicleSelected and
        // getSelectedVehicle work before any passenger filter is applied.
        mFilteredVehicleViewModelListObservable = mVehicleViewModelListObservable;
        return mFilteredVehicleViewModelListObservable;
    }

    @Override
    public Observable<List<VehicleSelectorViewModel>> getFilteredVehiclesIfAvailable(@NonNull final Integer passengerNumber) {
        checkNotNull(mVehicleViewModelListObservable, "Error - need to populate view model list first");
        checkNotNull(passengerNumber, "passengerNumber");

        // The filtered list is rebuilt from the full list, not from the previous filtered one, so
        // raising and then lowering the passenger number brings vehicles back.
        mFilteredVehicleViewModelListObservable = mVehicleViewModelListObservable
                .map(new Func1<List<VehicleSelectorViewModel>, List<VehicleSelectorViewModel>>() {
                    @Override
                    public List<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        // sets all vehicleSelectedBoolean to false
                        // reset each time this function call is observed
                        for (final VehicleSelectorViewModel vehicleSelectorViewModel : vehicleSelectorViewModels) {
                            // Clears flags left by selection layers on the full list, so only the
                            // vehicle chosen further down ends up flagged.
                            vehicleSelectorViewModel.setVehicleSelected(false);
                        }
                        return vehicleSelectorViewModels;
                    }
                })
                .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return Observable.from(vehicleSelectorViewModels);
                    }
                })
                .filter(new Func1<VehicleSelectorViewModel, Boolean>() {
                    @Override
                    public Boolean call(VehicleSelectorViewModel vehicleSelectorViewModel) {
                        // Keeps vehicles that seat at least passengerNumber; with seats 4, 6 and 8
                        // and 5 passengers, the 6 and 8 seaters remain.
                        return vehicleSelectorViewModel.getMaxPassengerNumber() >= passengerNumber;
                    }
                })
                .toList()
                // set the first vehicle as selected
                .map(new Func1<List<VehicleSelectorViewModel>, List<VehicleSelectorViewModel>>() {
                    @Override
                    public List<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        if (!vehicleSelectorViewModels.isEmpty()) {
                            // The first remaining vehicle in list order becomes the default
                            // choice, which is the 6 seater in that example.
                            vehicleSelectorViewModels.get(0).setVehicleSelected(true);
                        }
                        return vehicleSelectorViewModels;
                    }
                })
                .filter(new Func1<List<VehicleSelectorViewModel>, Boolean>() {
                    @Override
                    public Boolean call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        // A count that no vehicle can seat leaves an empty list, and it becomes
                        // null below.
                        return !vehicleSelectorViewModels.isEmpty();
                    }
                })
                .defaultIfEmpty(null);
        return mFilteredVehicleViewModelListObservable;
    }

    @Override
    public Observable<List<VehicleSelectorViewModel>> setVehicleSelected(@NonNull final VehicleSelectorViewModel selectedVehicle) {
        checkNotNull(mFilteredVehicleViewModelListObservable, "Error - need to populate view model list first");
        checkNotNull(selectedVehicle, "selectedVehicle");

        // Each call stacks one more transformer on both streams, and the outermost one runs last
        // and wins. Selecting A and then B: A's layer flags only A, then B's layer flags B and
        // clears A, so B is selected. A later getFilteredVehiclesIfAvailable call resets the flags
        // and falls back to the first vehicle that fits.
        mVehicleViewModelListObservable = mVehicleViewModelListObservable.compose(new SetSelectedTransformer(selectedVehicle));
        mFilteredVehicleViewModelListObservable = mFilteredVehicleViewModelListObservable.compose(new SetSelectedTransformer(selectedVehicle));

        return mFilteredVehicleViewModelListObservable;
    }

    @Override
    public Observable<VehicleSelectorViewModel> getSelectedVehicle() {
        // Reads whichever filtered stream was stored last, so the result reflects the latest
        // passenger filter and selection layers.
        checkNotNull(mFilteredVehicleViewModelListObservable, "Error - need to populate view model list first");

        return mFilteredVehicleViewModelListObservable
                .filter(new FilterNotNull())
                .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                    @Override
                    public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                        return Observable.from(vehicleSelectorViewModels);
                    }
                })
                .filter(new Func1<VehicleSelectorViewModel, Boolean>() {
                    @Override
                    public Boolean call(VehicleSelectorViewModel vehicleSelectorViewModel) {
                        // Emits every flagged vehicle. A list with none flagged, or a null list,
                        // ends in the null default.
                        return vehicleSelectorViewModel.isVehicleSelected();
                    }
                })
                // emits null if no vehicles are highlighted
                .defaultIfEmpty(null);
    }

    /**
     * Re-applies one selection to each list it sees: the vehicle whose id equals the chosen one's
     * id is flagged, and all others are cleared. Matching is by id rather than equals because each
     * subscription builds new view model objects, and equals also compares the selected flag.
     */
    private static class SetSelectedTransformer implements Observable.Transformer<List<VehicleSelectorViewModel>, List<VehicleSelectorViewModel>> {

        private final VehicleSelectorViewModel mSelectedVehicle;

        private SetSelectedTransformer(@NonNull final VehicleSelectorViewModel selectedVehicle) {
            mSelectedVehicle = checkNotNull(selectedVehicle, "selectedVehicle");
        }

        @Override
        public Observable<List<VehicleSelectorViewModel>> call(final Observable<List<VehicleSelectorViewModel>> listObservable) {
            // Null lists are dropped before flattening, so after toList a null list comes out as
            // an empty list. toList gathers everything until the source completes into one list.
            return listObservable
                    .filter(new FilterNotNull())
                    .flatMap(new Func1<List<VehicleSelectorViewModel>, Observable<VehicleSelectorViewModel>>() {
                        @Override
                        public Observable<VehicleSelectorViewModel> call(List<VehicleSelectorViewModel> vehicleSelectorViewModels) {
                            return Observable.from(vehicleSelectorViewModels);
                        }
                    })
                    .map(new Func1<VehicleSelectorViewModel, VehicleSelectorViewModel>() {
                        @Override
                        public VehicleSelectorViewModel call(VehicleSelectorViewModel vehicleSelectorViewModel) {
                            // set VehicleSelected to selected vehicle
                            if (mSelectedVehicle.getId().equals(vehicleSelectorViewModel.getId())) {
                                if (!vehicleSelectorViewModel.isVehicleSelected()) {
                                    vehicleSelectorViewModel.setVehicleSelected(true);
                                }
                            } else {
                                // all other vehicles set to false
                                vehicleSelectorViewModel.setVehicleSelected(false);
                            }
                            return vehicleSelectorViewModel;
                        }
                    })
                    .toList();
        }
    }
}
