/*
 * Contract between the promotions screen and the code driving it. The view exposes user events as
 * streams: a trigger to load the list, and the code entered when validation is clicked. For each
 * outcome it returns a function that takes a stream of that state or data and gives back the
 * Subscription that binds the stream to the screen.
 */
package uk.co.beldanor.lib.activities.promos;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Func1;

import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;

interface PromoView {

    Observable<Void> loadPromotionList();

    Observable<String> validateClicked();

    Func1<Observable<FetchingStart>, Subscription> showLoadPromotionListStarted();

    Func1<Observable<FetchingError>, Subscription> showLoadPromotionListError();

    Func1<Observable<List<PromoViewModel>>, Subscription> showPromotionList();

    Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromotionList();

    Func1<Observable<FetchingStart>, Subscription> loadPublishPromoCodeStarted();

    Func1<Observable<FetchingError>, Subscription> loadPublishPromoCodeError();

    Func1<Observable<Promotion>, Subscription> showPromoNotValid();

    Func1<Observable<PromoViewModel>, Subscription> showValidPromoCode();

    Func1<Observable<String>, Subscription> showReferralCode();

}
