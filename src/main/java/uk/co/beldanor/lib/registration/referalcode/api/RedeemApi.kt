/*
 * Declares a Retrofit endpoint that posts form-encoded promo redeem fields and emits the raw
 * response with no body.
 */
package uk.co.beldanor.lib.registration.referalcode.api

import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

interface RedeemApi {

  @FormUrlEncoded
  @POST("promo/redeem")
  fun postRedeem(
      @FieldMap params: Map<String, String>
  ): Observable<Response<Void>>
}
