/*
 * Navigation targets for SplashPresenter: each method returns a function from a trigger Observable
 * to a Subscription, which RxUi.bind pairs with that screen's condition.
 */
package uk.co.beldanor.lib.registration.splash

import rx.Observable
import rx.Subscription
import rx.functions.Func1

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError

interface SplashView {
  fun goToWelcomeNotExistingUser(): Func1<Observable<Any>, Subscription>

  fun goToWelcomeIsExistingUser(): Func1<Observable<Any>, Subscription>

  /**
   * Typed on FetchingError, the JWT fetch failure, rather than on a plain trigger value.
   */
  fun goToWelcomeJWTError(): Func1<Observable<FetchingError>, Subscription>

  fun goToDiscountOffers(): Func1<Observable<Any>, Subscription>

  fun goToPrivacyPolicy(): Func1<Observable<Boolean>, Subscription>

  fun goToVerifyPhone(): Func1<Observable<Boolean>, Subscription>

  fun goToPayment(): Func1<Observable<Boolean>, Subscription>

  fun goToHome(): Func1<Observable<Boolean>, Subscription>
}
