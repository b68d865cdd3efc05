/*
 * Extra keys shared by the selector's launch intent and its result intent; the private constructor
 * blocks instantiation.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

public final class VehicleSelectorConstants {

    public static final String PASSENGER_NUMBER = "PassengerNumber";
    public static final String VEHICLE_MODEL = "VehicleModel";
    public static final String VEHICLE_TYPES_REQUEST = "vehicleTypesRequest";

    private VehicleSelectorConstants() {
        throw new AssertionError("Instantiating utility class.");
    }
}
