/*
 * Describes what the forgot-password presenter needs from its screen: two input streams, plus four
 * functions that each subscribe to a stream of values or request states and return a Subscription
 * for the presenter to keep.
 */
package uk.co.beldanor.lib.registration.forgotpassword

import rx.Observable
import rx.Subscription
import rx.functions.Func1

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface ForgotPasswordView {
    fun emailTextChanged(): Observable<CharSequence>
    fun onSendClicked(): Observable<Void>
    fun showEmailInvalid(): Func1<Observable<CharSequence>, Subscription>
    fun showLoadingReset(): Func1<Observable<FetchingStart>, Subscription>
    fun showErrorReset(): Func1<Observable<FetchingError>, Subscription>
    fun showSuccessfulReset(): Func1<Observable<FetchingComplete<*>>, Subscription>
}
