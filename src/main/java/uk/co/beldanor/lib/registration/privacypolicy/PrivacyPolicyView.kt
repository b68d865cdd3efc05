/*
 * Contract between the privacy-policy presenter and its screen: clicks go out as Observables, and
 * each show* function returns a function that subscribes to a stream of one request state and
 * returns that Subscription, so the presenter decides when to subscribe and the view only reacts.
 */
package uk.co.beldanor.lib.registration.privacypolicy

import rx.Observable
import rx.Subscription
import rx.functions.Func1

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface PrivacyPolicyView {

    fun showPrivacyPolicy(): Func1<Observable<String>, Subscription>

    fun onAcceptClicked(): Observable<Void>

    fun onRejectClicked(): Observable<Void>

    fun showPermissionStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showAcceptError(): Func1<Observable<FetchingError>, Subscription>

    fun showAcceptCompleted(): Func1<Observable<FetchingComplete<*>>, Subscription>

    fun showRejectError(): Func1<Observable<FetchingError>, Subscription>

    fun showRejectCompleted(): Func1<Observable<FetchingComplete<*>>, Subscription>
}
