/*
 * Loading contract for promotions, promo-code publishing and referral codes. Each load method
 * returns a stream of loading State, and the matching get method turns a FetchingComplete from
 * that stream into the typed result.
 */
package uk.co.beldanor.lib.activities.promos;

import android.support.annotation.NonNull;

import java.util.List;

import org.apache.commons.lang3.tuple.Triple;

import rx.Observable;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.activities.promos.api.model.Referral;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State;

public interface PromotionService {

    Observable<State> loadPromoList(@NonNull String taxiCompanyId, @NonNull String uuid);

    Observable<List<PromoViewModel>> getPromotionViewModelList(@NonNull FetchingComplete fetchingComplete);

    Observable<State> loadPublishPromoCode(@NonNull Triple<String, String, String> voucherCodeTaxiCompanyIdUuid);

    Observable<Promotion> getPublishedPromoCode(@NonNull FetchingComplete fetchingComplete);

    Observable<State> loadReferralCode(@NonNull Triple<String, String, String> phoneTaxiCompanyIdAndUuid);

    /**
     * Takes no argument because the implementation reads the outcome of the latest
     * loadReferralCode call, so that call must come first.
     */
    Observable<Referral> getReferralCode();

}
