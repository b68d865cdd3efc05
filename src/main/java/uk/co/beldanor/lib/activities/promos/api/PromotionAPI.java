/*
 * Declares the promotions REST calls for Retrofit, each a GET whose path resolves against the
 * client's base URL and whose arguments become query parameters. Each call yields an RxJava
 * Observable of a Retrofit Response, so callers read the HTTP status and body themselves, and only
 * transport failures reach onError.
 */
package uk.co.beldanor.lib.activities.promos.api;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.responses.PromotionListResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.PublishResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;

public interface PromotionAPI
{
    @GET("promo/list")
    Observable<Response<PromotionListResponse>> getPromotionList(@Query("taxiCompanyId") String taxiCompanyId,
                                                                 @Query("uuid") String uuid);

    @GET("promo/referral")
    Observable<Response<ReferralResponse>> getReferralCode(@Query("taxiCompanyId") String taxiCompanyId,
                                                           @Query("uuid") String uuid,
                                                           @Query("telephone") String phoneNumber);

    @GET("promo/publish")
    Observable<Response<PublishResponse>> publishPromoCode(@Query("campaign") String campaignId,
                                                           @Query("taxiCompanyId") String taxiCompanyId,
                                                           @Query("uuid") String uuid);
}
