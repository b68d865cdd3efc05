/*
 * Retrofit endpoint that POSTs a map of form-encoded fields and emits the bodiless HTTP response
 * through an RxJava Observable.
 */
package uk.co.beldanor.lib.fcm.api

import retrofit2.Response
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import rx.Observable

interface FCMApi {

    @FormUrlEncoded
    @POST("mobileapp/updatenotificationdeviceid")
    fun postFCMToken(@FieldMap params: Map<String, String>): Observable<Response<Void>>

}
