package uk.co.beldanor.lib.activities.vehicleselector;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;

/**
 * This is VehicleSelector's Reactive View.
 */
interface VehicleSelectorView {

    /**
     * An {@link Observable} of upon execution of which an attempt at retrieving vehicle types take place.
     */
    Observable<Void> loadVehicleTypes();

    /**
     * A {@link Func1} that reacts when one attempts to retrieve vehicle types.
     */
    Func1<Observable<FetchingStart>, Subscription> loadVehicleTypesStarted();

    /**
     * A {@link Func1} that displays error when vehicle types failed to retrieve.
     */
    Func1<Observable<FetchingError>, Subscription> loadVehicleTypesError();

    /**
     * An {@link Observable} that returns passenger details from view.
     */
    Observable<String[]> retrievedPassengerArray();

    /**
     * A {@link Func1} that populates max number of passengers for seek bar listener from string array.
     */
    Func1<Observable<Integer>, Subscription> populateSeekBarMaxPassengers();

    /**
     * A {@link Func1} that shows vehicle list when it is available
     */
    Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showVehicleTypeList();

    /**
     * A {@link Func1} that shows an indication that vehicles are not available.
     */
    Func1<Observable<List<VehicleSelectorViewModel>>, Subscription> showNoAvailableVehicles();

    /**
     * An {@link Observable} that returns new number of passengers from passenger seekbar listener.
     */
    Observable<Integer> passengerNumberChanged();

    /**
     * An {@link Observable} that updates selected vehicle when new vehicle is selected.
     */
    Observable<VehicleSelectorViewModel> vehicleSelected();

    /**
     * An {@link Observable} of when the 'done' button is clicked.
     */
    Observable<Void> doneClicked();

    /**
     * A {@link Func1} that handles the currently selected vehicle when done.
     */
    Func1<Observable<VehicleSelectorViewModel>,Subscription> executeHasSelectedVehicle();

    /**
     * A {@link Func1} that shows an indication that no vehicle is selected.
     */
    Func1<Observable<VehicleSelectorViewModel>,Subscription> executeNoSelectedVehicle();

}
