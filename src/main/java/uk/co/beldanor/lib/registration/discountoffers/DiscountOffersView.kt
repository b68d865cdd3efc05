/*
 * View side of the discount-offers screen: it supplies the switch and Next-tap streams and, for
 * each load state, a function that subscribes to that state's stream and returns the Subscription.
 */
package uk.co.beldanor.lib.registration.discountoffers

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface DiscountOffersView {

    fun onOfferSwitched(): Observable<Boolean>

    fun onNextClicked(): Observable<Void>

    fun showPromoPermissionStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showPromoPermissionError(): Func1<Observable<FetchingError>, Subscription>

    fun showPromoPermissionCompleted(): Func1<Observable<FetchingComplete<*>>, Subscription>

}
