package uk.co.beldanor.lib.activities.vehicleselector;

import android.support.annotation.NonNull;

import java.util.List;

import rx.Observable;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesRequest;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

/**
 * Represents a service for VehicleSelector.
 */
interface VehicleSelectorService {

    /**
     * Loads Vehicle Types
     *
     * @param request    api details for retrieving Vehicle Types
     */
    Observable<State> loadGetVehicleType(@NonNull VehicleTypesRequest request);

    /**
     * Get vehicle list available for population in view
     */
    Observable<List<VehicleSelectorViewModel>> getVehicleTypesListIfAvailable();

    /**
     * @param maxPassenger max passenger number required to be filtered with
     */
    Observable<List<VehicleSelectorViewModel>> getFilteredVehiclesIfAvailable(@NonNull Integer maxPassenger);

    /**
     * @param selectedVehicle the selected VehicleSelectorViewModel
     */
    Observable<List<VehicleSelectorViewModel>> setVehicleSelected(@NonNull VehicleSelectorViewModel selectedVehicle);

    /**
     * Gets the selected VehicleSelectorViewModel
     */
    Observable<VehicleSelectorViewModel> getSelectedVehicle();
}
