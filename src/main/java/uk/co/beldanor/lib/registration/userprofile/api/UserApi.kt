/*
 * Declares the Retrofit calls for registering, updating and reading favourite addresses; each
 * returns an RxJava Observable of the whole Response, so callers see HTTP status as well as the
 * parsed body.
 */
package uk.co.beldanor.lib.registration.userprofile.api

import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable
import uk.co.beldanor.lib.registration.userprofile.api.model.AddressesResponse
import uk.co.beldanor.lib.registration.userprofile.api.model.UserResponse

interface UserApi {
    /**
     * Each map entry becomes one form field.
     */
    @POST( "mobileapp/auth/v2/register")
    @FormUrlEncoded
    fun postRegister(@FieldMap params: Map<String, String>): Observable<Response<UserResponse>>

    @POST( "mobileapp/auth/v2/update")
    @FormUrlEncoded
    fun postUpdate(@FieldMap params: Map<String, String>): Observable<Response<UserResponse>>

    /**
     * The company id travels as a query parameter.
     */
    @GET("mobileapp/auth/v2/favouriteAddresses")
    fun getFavouriteAddresses(@Query("taxiCompanyId") taxiCompanyId: String): Observable<Response<AddressesResponse>>
}
