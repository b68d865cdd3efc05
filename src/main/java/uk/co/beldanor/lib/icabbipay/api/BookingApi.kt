/*
 * Retrofit endpoints for booking, vehicle types and payment options. Each call returns an RxJava
 * Observable of the raw Response, so callers read the HTTP status themselves rather than getting
 * an error for non-2xx replies.
 */
package uk.co.beldanor.lib.icabbipay.api

import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable
import uk.co.beldanor.lib.activities.booking.api.model.BookingResponse
import uk.co.beldanor.lib.activities.booking.api.model.ICabbiPaymentsResponse
import uk.co.beldanor.lib.activities.booking.api.model.VehicleTypeListResponse

interface BookingApi {

    /**
     * Form-encoded, so each map entry is sent as one name=value field of the POST body.
     */
    @FormUrlEncoded
    @POST("mobileapp/auth/v2/bookV2")
    fun postBook(@FieldMap params: Map<String, @JvmSuppressWildcards Any>): Observable<Response<BookingResponse>>


    /**
     * Both identifiers go in the query string; no body is sent.
     */
    @POST("mobileapp/vehicle")
    fun postVehicleTypeList(
            @Query("taxiCompanyId") taxiCompanyId: String,
            @Query("uuid") uuid: String): Observable<Response<VehicleTypeListResponse>>

    @GET("mobileapp/auth/v2/icabbipayments")
    fun getICabbiPayments(@Query("taxiCompanyId") taxiCompanyId: String): Observable<Response<ICabbiPaymentsResponse>>

}
