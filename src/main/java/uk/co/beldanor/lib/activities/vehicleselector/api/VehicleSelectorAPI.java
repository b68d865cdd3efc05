/*
 * Declares the Retrofit endpoint that asks the server for the vehicle types and quotes available
 * at a pickup point, with an optional destination. Each call returns an RxJava Observable of the
 * whole Retrofit Response, so the HTTP status and error body can be read as well as the
 * VehicleTypesResponse body.
 */
package uk.co.beldanor.lib.activities.vehicleselector.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.activities.vehicleselector.api.model.VehicleTypesResponse;

public interface VehicleSelectorAPI {

    /**
     * Both overloads call the same path. This one sends no destination, so the server gets only
     * the pickup point, uuid and company id.
     */
    @GET("mobileapp/multiquote")
    Observable<Response<VehicleTypesResponse>> getVehicleTypes(
            @Query("pickupLatitude") String pickupLatitude,
            @Query("pickupLongitude") String pickupLongitude,
            @Query("uuid") String uuid,
            @Query("taxiCompanyId") String taxiCompanyId
    );

    /**
     * Adds destLatitude and destLongitude to the query. Coordinates travel as strings exactly as
     * passed, and Retrofit leaves out any query parameter whose value is null.
     */
    @GET("mobileapp/multiquote")
    Observable<Response<VehicleTypesResponse>> getVehicleTypes(
            @Query("pickupLatitude") String pickupLatitude,
            @Query("pickupLongitude") String pickupLongitude,
            @Query("destLatitude") String destinationLatitude,
            @Query("destLongitude") String destinationLongitude,
            @Query("uuid") String uuid,
            @Query("taxiCompanyId") String taxiCompanyId
    );


}
