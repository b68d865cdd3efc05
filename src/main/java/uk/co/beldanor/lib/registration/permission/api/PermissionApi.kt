/*
 * Retrofit declarations for reading and adding a user's permissions at one endpoint, scoped by a
 * taxiCompanyId query parameter. Both return RxJava Observables of the raw Retrofit Response, so
 * callers check the status code themselves.
 */
package uk.co.beldanor.lib.registration.permission.api

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import rx.Observable
import uk.co.beldanor.lib.registration.permission.api.model.Permission
import uk.co.beldanor.lib.registration.permission.api.model.PermissionResponse

interface PermissionApi {

    /**
     * The GET and the POST share this path and differ only in HTTP method.
     */
    @GET("mobileapp/auth/v2/permission")
    fun getPermission(@Query("taxiCompanyId") taxiCompanyId: String) : Observable<Response<PermissionResponse>>

    /**
     * Add permission for the user
     */
    @POST("mobileapp/auth/v2/permission")
    fun postPermission(
        @Query("taxiCompanyId") taxiCompanyId: String,
        @Body permission: Permission
    ): Observable<Response<Void>>
}
