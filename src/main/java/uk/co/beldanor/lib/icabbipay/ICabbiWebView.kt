/*
 * Screen contract for the pay-token flow: each method returns a function that subscribes to a
 * stream of load-start, load-error or URL values and returns the Subscription.
 */
package uk.co.beldanor.lib.icabbipay

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface ICabbiWebView {

    fun showLoadTokenStart(): Func1<Observable<FetchingStart>, Subscription>

    fun showLoadTokenError(): Func1<Observable<FetchingError>, Subscription>

    fun showICabbiPayUrl(): Func1<Observable<String>, Subscription>
}
