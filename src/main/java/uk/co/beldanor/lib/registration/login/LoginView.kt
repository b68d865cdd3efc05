/*
 * Contract between the login screen and LoginPresenter. Input events flow out as Observables, and
 * each show method returns a function that subscribes a presenter stream and hands back its
 * Subscription.
 */
package uk.co.beldanor.lib.registration.login

import rx.Observable
import rx.Subscription
import rx.functions.Func1

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface LoginView {

    fun emailTextChanged(): Observable<CharSequence>

    fun passwordTextChanged(): Observable<CharSequence>

    /**
     * Emits on every Next click. The item carries no data.
     */
    fun onNextClicked(): Observable<Void>

    fun showEmailInvalid(): Func1<Observable<CharSequence>, Subscription>

    fun showPasswordInvalid(): Func1<Observable<CharSequence>, Subscription>

    fun showLoadingLogin(): Func1<Observable<FetchingStart>, Subscription>

    fun showErrorLogin(): Func1<Observable<FetchingError>, Subscription>

    fun showSuccessfulLogin(): Func1<Observable<FetchingComplete<*>>, Subscription>
}
