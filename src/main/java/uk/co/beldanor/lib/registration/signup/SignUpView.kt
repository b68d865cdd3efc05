/*
 * Describes the sign-up screen as reactive streams in both directions. The first five methods
 * expose text changes and next-button clicks as observables. The rest return functions that the
 * presenter applies to streams of validation failures or loader states, and each function yields a
 * Subscription to keep and later release.
 */
package uk.co.beldanor.lib.registration.signup

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface SignUpView {

  fun nameTextChanged(): Observable<CharSequence>

  fun emailTextChanged(): Observable<CharSequence>

  fun passwordTextChanged(): Observable<CharSequence>

  fun confirmPasswordTextChanged(): Observable<CharSequence>

  fun onNextClicked(): Observable<Void>

  fun showNameInvalid(): Func1<Observable<CharSequence>, Subscription>

  fun showEmailInvalid(): Func1<Observable<CharSequence>, Subscription>

  fun showPasswordInvalid(): Func1<Observable<CharSequence>, Subscription>

  fun showPasswordsDoNotMatch(): Func1<Observable<CharSequence>, Subscription>

  /**
   * One sign-up request is split into start, error and completion streams, and each is shown by
   * its own function.
   */
  fun showLoadingSignUp(): Func1<Observable<FetchingStart>, Subscription>

  fun showErrorSignUp(): Func1<Observable<FetchingError>, Subscription>

  fun showSuccessfulSignUp(): Func1<Observable<FetchingComplete<*>>, Subscription>
}
