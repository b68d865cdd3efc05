/*
 * Contract between the referral code screen and its presenter. The on methods expose user input as
 * observables, while the show and go methods return functions that subscribe a given stream to a
 * UI change and hand back the subscription.
 */
package uk.co.beldanor.lib.registration.referalcode

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface ReferralCodeView {

    fun goToPrivacyPolicy(): Func1<Observable<Unit>, Subscription>

    fun onReferralCodeTextChanged(): Observable<CharSequence>

    fun showAddCodeButton(): Func1<Observable<CharSequence>, Subscription>

    fun showSkipButton(): Func1<Observable<CharSequence>, Subscription>

    fun onAddCodeClicked(): Observable<Void>

    fun showRedeemCodeStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showRedeemCodeError(): Func1<Observable<FetchingError>, Subscription>

    fun showRedeemCodeComplete(): Func1<Observable<FetchingComplete<*>>, Subscription>
}
