/*
 * Retrofit endpoint that posts the company id as a query parameter and yields the raw Response
 * carrying the pay token.
 */
package uk.co.beldanor.lib.icabbipay.api

import retrofit2.Response
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable
import uk.co.beldanor.lib.icabbipay.api.model.ICabbiPayTokenResponse

interface ICabbiPayTokenApi {

    @POST("mobileapp/auth/v2/icabbipaytoken")
    fun postICabbiPayToken(@Query("taxiCompanyId") taxiCompanyId: String): Observable<Response<ICabbiPayTokenResponse>>
}
