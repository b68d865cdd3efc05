/*
 * Declares the Retrofit endpoints for loading an account and for checking an account user; paths
 * are relative to the base URL of the Retrofit instance that creates the service.
 */
package uk.co.beldanor.lib.networking.accounts;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;

public interface ICabbiAPI {

    /**
     * The arguments become query string entries, e.g.
     * ?account_identifier=...&uuid=...&taxiCompanyId=...
     */
    @GET(value = "mobileapp/account")
    Call<AccountResponse> loadAccount(@Query("account_identifier") String account_identifier,
                                      @Query("uuid") String uuid,
                                      @Query("taxiCompanyId") String taxiCompanyId);



    /**
     * FormUrlEncoded sends these fields, password included, in an
     * application/x-www-form-urlencoded POST body rather than in the URL.
     */
    @FormUrlEncoded
    @POST(value = "mobileapp/accountuser" )
    Call<AccountUserResponse> authenticateAccountUser(@Field("account_id") String account_id,
                                                      @Field("uuid") String uuid,
                                                      @Field("taxiCompanyId") String taxiCompanyId,
                                                      @Field("user_id") String user_id,
                                                      @Field("password") String password);

}
