/*
 * Connects a PromoView to a promotion service and a local referral store by building Rx pipelines
 * in bind. Each view trigger is flat-mapped into a service call that emits State values; the
 * stream is shared so that one call feeds several branches split by ofType on FetchingStart,
 * FetchingError and FetchingComplete. Completed fetches are turned into data and split again by
 * null or empty checks, and each branch is bound to the matching view handler. All bindings go
 * into one CompositeSubscription that the caller holds and unsubscribes.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.rx.filters.FilterListEmpty;
import uk.co.beldanor.lib.common.rx.filters.FilterListNotEmpty;
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull;
import uk.co.beldanor.lib.common.rx.filters.FilterNull;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;
import uk.co.beldanor.lib.common.rx.ui.RxUi;

import static uk.co.beldanor.lib.common.base.Preconditions.checkNotNull;

/**
 * Holds no view or stream state; everything bind creates lives in the Subscription it returns.
 */
class PromoPresenter {
    @NonNull
    private final PromotionService mPromotionService;

    @NonNull
    private final ReferralRepository mReferralRepository;

    PromoPresenter(@NonNull PromotionService promotionService, @NonNull ReferralRepository referralRepository) {
        mPromotionService = checkNotNull(promotionService, "promotionService");
        mReferralRepository = checkNotNull(referralRepository, "referralRepository");
    }

    /**
     * All four arguments are checked for null before any stream is built. The ids are captured by
     * the closures, so each later request uses the values given at bind time.
     */
    Subscription bind(@NonNull PromoView view, @NonNull final String taxiCompanyId,
                      @NonNull final String uuid, @NonNull final String phoneNumber) {
        checkNotNull(view, "view");
        checkNotNull(taxiCompanyId, "taxiCompanyId");
        checkNotNull(uuid, "uuid");
        checkNotNull(phoneNumber, "phoneNumber");

        CompositeSubscription subscriptions = new CompositeSubscription();

        // Each emission from the view starts a new list fetch; share() makes the three ofType
        // branches below use one upstream subscription instead of starting the fetch once per
        // branch.
        Observable<State> promoListActivityState = view.loadPromotionList()
                .flatMap(new Func1<Void, Observable<State>>() {
                    @Override
                    public Observable<State> call(Void aVoid) {
                        return mPromotionService.loadPromoList(taxiCompanyId, uuid);
                    }
                }).share();

        subscriptions.add(RxUi.bind(promoListActivityState.ofType(FetchingStart.class), view.showLoadPromotionListStarted()));
        subscriptions.add(RxUi.bind(promoListActivityState.ofType(FetchingError.class), view.showLoadPromotionListError()));

        // Only completed fetches are turned into view models; the result is shared so the empty
        // and non-empty filters below see the same list.
        Observable<List<PromoViewModel>> promoList = promoListActivityState.ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<List<PromoViewModel>>>() {
                    @Override
                    public Observable<List<PromoViewModel>> call(FetchingComplete fetchingComplete) {
                        return mPromotionService.getPromotionViewModelList(fetchingComplete);
                    }
                }).share();

        // Exactly one of these two filters passes each list, so the view shows either the empty
        // layout or the rows.
        subscriptions.add(RxUi.bind(promoList.filter(new FilterListEmpty<PromoViewModel>()), view.showEmptyPromotionList()));
        subscriptions.add(RxUi.bind(promoList.filter(new FilterListNotEmpty<PromoViewModel>()), view.showPromotionList()));


        // Shared because two branches read it: a null value means no stored code and triggers a
        // network request, and a non-null value is shown directly.
        Observable<String> referralCodeObservable = mReferralRepository.getReferralCode().share();

        // Goes to the server only when the repository has no code; phone number, company id and
        // uuid are sent together as one Triple.
        Observable<String> referralRequestObserver = referralCodeObservable.filter(new FilterNull())
                .flatMap(new Func1<String, Observable<State>>() {
                    @Override
                    public Observable<State> call(String s) {
                        return mPromotionService.loadReferralCode(Triple.of(phoneNumber, taxiCompanyId, uuid));
                    }
                }).share()
                .ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Referral>>() {
                    @Override
                    public Observable<Referral> call(FetchingComplete fetchingComplete) {
                        // Any value the service returns after a completed fetch passes on; a null
                        // referral is dropped by the filter below.
                        return mPromotionService.getReferralCode();
                    }
                }).share()
                .filter(new FilterNotNull())
                .map(new Func1<Referral, String>() {
                    @Override
                    public String call(Referral referral) {
                        // Saved locally as a side effect of the map, so later binds find the code
                        // in the repository and skip the network request.
                        mReferralRepository.storeReferralCode(referral);
                        return referral.getReferralCode();
                    }
                });
        // Both sources feed the same view handler: a stored code shows at once, and a fetched one
        // shows when the request finishes.
        subscriptions.add(RxUi.bind(referralCodeObservable.filter(new FilterNotNull()), view.showReferralCode()));
        subscriptions.add(RxUi.bind(referralRequestObserver, view.showReferralCode()));

        // Each submitted code starts its own publish request; sharing lets the start, error and
        // complete branches run off one request.
        Observable<State> validateState = view.validateClicked()
                .flatMap(new Func1<String, Observable<State>>() {
                    @Override
                    public Observable<State> call(String code) {
                        return mPromotionService.loadPublishPromoCode(Triple.of(code, taxiCompanyId, uuid));
                    }
                }).share();
        subscriptions.add(RxUi.bind(validateState.ofType(FetchingStart.class), view.loadPublishPromoCodeStarted()));
        subscriptions.add(RxUi.bind(validateState.ofType(FetchingError.class), view.loadPublishPromoCodeError()));

        // getPublishedPromoCode may yield null for a completed request; the two filters below
        // split null as an invalid code and non-null as a new row.
        Observable<Promotion> publishPromo = validateState.ofType(FetchingComplete.class)
                .flatMap(new Func1<FetchingComplete, Observable<Promotion>>() {
                    @Override
                    public Observable<Promotion> call(FetchingComplete fetchingComplete) {
                        return mPromotionService.getPublishedPromoCode(fetchingComplete);
                    }
                }).share();
        subscriptions.add(RxUi.bind(publishPromo.filter(new FilterNull()), view.showPromoNotValid()));

        // Wraps the promotion in a PromoViewModel so the view can append it to the list.
        Observable<PromoViewModel> publicPromoViewModel = publishPromo.filter(new FilterNotNull()).map(new Func1<Promotion, PromoViewModel>() {
            @Override
            public PromoViewModel call(Promotion promotion) {
                return new PromoViewModel(promotion);
            }
        });
        subscriptions.add(RxUi.bind(publicPromoViewModel, view.showValidPromoCode()));

        // The caller must keep and later unsubscribe this to stop every pipeline built above.
        return subscriptions;
    }
}
