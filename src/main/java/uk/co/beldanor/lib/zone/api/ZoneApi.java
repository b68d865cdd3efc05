/*
 * Retrofit declaration of the zone lookup: a GET with company id and coordinates as query
 * parameters, emitting the full Response rather than only the body.
 */
package uk.co.beldanor.lib.zone.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.zone.api.model.ZoneInfoResponse;

public interface ZoneApi {

    @GET("mobileapp/zoneinfov1")
    Observable<Response<ZoneInfoResponse>> getZoneInfo(@Query("taxiCompanyId") String taxiCompanyId,
                                                 @Query("latitude") double latitude,
                                                 @Query("longitude") double longitude);

}
