/*
 * Gson-mapped wrapper for the "vehicles" array of the multiquote reply.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public final class VehicleTypesResponse {

    @SerializedName("vehicles")
    private final List<Vehicle> mVehicleList;

    public VehicleTypesResponse(@Nullable List<Vehicle> vehicleList) {
        mVehicleList = vehicleList;
    }

    @NonNull
    public List<Vehicle> getVehicleList() {
        // A missing or null "vehicles" key gives an immutable empty list, so callers can loop
        // without a null check. Otherwise the stored list is returned directly, not copied.
        return mVehicleList == null ? Collections.<Vehicle>emptyList() : mVehicleList;
    }
}
