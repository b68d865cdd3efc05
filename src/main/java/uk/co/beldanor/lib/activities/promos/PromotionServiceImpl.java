/*
 * Turns PromotionAPI calls into streams of loading State and extracts typed results from finished
 * loads. Each load method checks its arguments, runs the API call through
 * RxStatefulLoadingTransformer on the I/O scheduler, and shares it with replay().autoConnect().
 * The request therefore starts with the first subscriber, and later subscribers still get every
 * State already emitted. The get methods unwrap a FetchingComplete's content and emit null when
 * the content or its payload is null. The referral stream is kept in a field, so getReferralCode
 * depends on an earlier loadReferralCode.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import retrofit2.Response;

import rx.Observable;
import rx.Scheduler;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.activities.promos.api.model.responses.PromotionListResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.PublishResponse;
import uk.co.beldanor.lib.activities.promos.api.model.responses.ReferralResponse;
import uk.co.beldanor.lib.common.base.Preconditions;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

public class PromotionServiceImpl implements PromotionService {

    private final PromotionAPI mPromotionAPI;

    private final Scheduler mIoScheduler;

    /**
     * Set by each loadReferralCode call and read by getReferralCode. It is null until the first
     * load, and each later load replaces it rather than adding to it.
     */
    private Observable<State> mLoadReferralCodeObservable;

    public PromotionServiceImpl(@NonNull PromotionAPI promotionAPI,
                                @NonNull Scheduler ioScheduler) {

        mPromotionAPI = Preconditions.checkNotNull(promotionAPI, "mPromotionAPI");

        mIoScheduler = Preconditions.checkNotNull(ioScheduler, "ioScheduler");

    }

    @Override
    public Observable<State> loadPublishPromoCode(@NonNull Triple<String, String, String> voucherCodeTaxiCompanyIdAndUuid) {

        // Left, middle and right of the triple are read as voucher code, company id and uuid, the
        // same order the API call below takes them.
        String voucherCode = Preconditions.checkNotNull(voucherCodeTaxiCompanyIdAndUuid.getLeft(), "voucherCode");
        String taxiCompanyId = Preconditions.checkNotNull(voucherCodeTaxiCompanyIdAndUuid.getMiddle(), "taxiCompanyId");
        String uuid = Preconditions.checkNotNull(voucherCodeTaxiCompanyIdAndUuid.getRight(), "uuid");

        // subscribeOn moves the subscription, and with it the request, onto the injected I/O
        // scheduler. replay().autoConnect() connects on the first subscriber and replays every
        // State to later ones, so separate consumers do not cause a second request.
        return mPromotionAPI.publishPromoCode(voucherCode, taxiCompanyId, uuid)
                .compose(new RxStatefulLoadingTransformer<PublishResponse>(new Func1<Response<PublishResponse>, Observable<? extends State>>() {
                    // The mapping given to the transformer turns whatever Response it receives
                    // into one FetchingError wrapping a new Exception, so no status or body from
                    // that Response reaches subscribers.
                    @Override
                    public Observable<? extends State> call(Response<PublishResponse> publishResponseResponse) {
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();
    }

    @Override
    public Observable<Promotion> getPublishedPromoCode(@NonNull FetchingComplete fetchingComplete) {

        Preconditions.checkNotNull(fetchingComplete, "fetchingComplete");

        // Wraps the finished state in a one-item stream so it can pass the same null filters. If
        // the content or its promotion is null, nothing passes and defaultIfEmpty emits a single
        // null instead of completing empty.
        return Observable.just(fetchingComplete)
                .map(new Func1<FetchingComplete, PublishResponse>() {
                    @Nullable
                    @Override
                    public PublishResponse call(FetchingComplete fetchingComplete) {
                        // The cast assumes the FetchingComplete came from loadPublishPromoCode.
                        // Content of another type throws ClassCastException inside map, which
                        // subscribers receive through onError.
                        return (PublishResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<PublishResponse>())
                .map(new Func1<PublishResponse, Promotion>() {
                    @Nullable
                    @Override
                    public Promotion call(PublishResponse publishResponse) {
                        return publishResponse.getPromotion();
                    }
                })
                .filter(new FilterNotNull<Promotion>())
                .defaultIfEmpty(null);
    }

    @Override
    public Observable<State> loadReferralCode(@NonNull Triple<String, String, String> phoneTaxiCompanyIdAndUuid) {

        String phone = Preconditions.checkNotNull(phoneTaxiCompanyIdAndUuid.getLeft(), "telephone");
        String taxiCompanyId = Preconditions.checkNotNull(phoneTaxiCompanyIdAndUuid.getMiddle(), "taxiCompanyId");
        String uuid = Preconditions.checkNotNull(phoneTaxiCompanyIdAndUuid.getRight(), "uuid");

        // The triple holds the phone first, but the API takes company id, uuid, then phone. The
        // built stream is stored before being returned so getReferralCode can reuse it.
        mLoadReferralCodeObservable = mPromotionAPI.getReferralCode(taxiCompanyId, uuid, phone)
                .compose(new RxStatefulLoadingTransformer<ReferralResponse>(new Func1<Response<ReferralResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<ReferralResponse> referralResponseResponse) {
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();

        return mLoadReferralCodeObservable;
    }

    @Override
    public Observable<Referral> getReferralCode() {

        // ofType keeps only FetchingComplete states, skipping starts and errors. Because the
        // stored stream replays, subscribing here after the load has finished still receives the
        // completed state. If loadReferralCode was never called, the field is null and this line
        // throws NullPointerException.
        return mLoadReferralCodeObservable.ofType(FetchingComplete.class)
                .map(new Func1<FetchingComplete, ReferralResponse>() {
                    @Nullable
                    @Override
                    public ReferralResponse call(FetchingComplete fetchingComplete) {
                        return (ReferralResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<ReferralResponse>())
                .map(new Func1<ReferralResponse, Referral>() {
                    @Nullable
                    @Override
                    public Referral call(ReferralResponse referralResponse) {
                        return referralResponse.getReferral();
                    }
                })
                .filter(new FilterNotNull<Referral>())
                .defaultIfEmpty(null);
    }

    @Override
    public Observable<State> loadPromoList(@NonNull String taxiCompanyId, @NonNull String uuid) {

        Preconditions.checkNotNull(taxiCompanyId, "taxiCompanyId");
        Preconditions.checkNotNull(uuid, "uuid");

        // Unlike the referral load, this stream is returned without being stored, so the caller
        // must pass its FetchingComplete to getPromotionViewModelList.
        return mPromotionAPI.getPromotionList(taxiCompanyId, uuid)
                .compose(new RxStatefulLoadingTransformer<PromotionListResponse>(new Func1<Response<PromotionListResponse>, Observable<? extends State>>() {
                    @Override
                    public Observable<? extends State> call(Response<PromotionListResponse> promotionListResponseResponse) {
                        return Observable.just(new FetchingError(new Exception()));
                    }
                }))
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();
    }

    @Override
    public Observable<List<PromoViewModel>> getPromotionViewModelList(@NonNull FetchingComplete fetchingComplete) {

        Preconditions.checkNotNull(fetchingComplete, "fetchingComplete");

        // Flattens the response's list into single promotions, wraps each in a PromoViewModel and
        // collects them again with toList. A list of three promotions gives one emitted list of
        // three models in the same order. When the content or its list is null, nothing passes the
        // filters and toList emits an empty list.
        return Observable.just(fetchingComplete)
                .map(new Func1<FetchingComplete, PromotionListResponse>() {
                    @Nullable
                    @Override
                    public PromotionListResponse call(FetchingComplete fetchingComplete) {
                        return (PromotionListResponse) fetchingComplete.getContent();
                    }
                })
                .filter(new FilterNotNull<PromotionListResponse>())
                .map(new Func1<PromotionListResponse, List<Promotion>>() {
                    @Nullable
                    @Override
                    public List<Promotion> call(PromotionListResponse promotionListResponse) {
                        return promotionListResponse.getPromotionList();
                    }
                })
                .filter(new FilterNotNull<List<Promotion>>())
                .flatMap(new Func1<List<Promotion>, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(List<Promotion> promotions) {
                        return Observable.from(promotions);
                    }
                })
                .map(new Func1<Promotion, PromoViewModel>() {
                    @Override
                    public PromoViewModel call(Promotion promotion) {
                        // Each Promotion goes through PromoViewModel's constructor, which passes
                        // title, description, code and discount type through
                        // Preconditions.checkNotNull.
                        return new PromoViewModel(promotion);
                    }
                })
                .toList()
                .defaultIfEmpty(Collections.<PromoViewModel>emptyList())
                .subscribeOn(mIoScheduler)
                .replay()
                .autoConnect();
    }
}
