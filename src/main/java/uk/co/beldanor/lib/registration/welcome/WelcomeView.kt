/*
 * The contract the presenter binds against. Each method returns a function that subscribes the
 * screen to one login state stream (start, error or complete) and returns its Subscription.
 */
package uk.co.beldanor.lib.registration.welcome

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface WelcomeView {
  fun showLoadingLogin(): Func1<Observable<FetchingStart>, Subscription>
  fun showErrorLogin(): Func1<Observable<FetchingError>, Subscription>
  fun showSuccessfulLogin(): Func1<Observable<FetchingComplete<*>>, Subscription>
}
