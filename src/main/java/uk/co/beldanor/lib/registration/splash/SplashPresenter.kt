/*
 * Decides where the splash screen leads. After a two-second wait it checks sign-in, then
 * registration, the JWT fetch, the permission load, discount offers, privacy policy and the
 * first-launch card flag. Each step runs only after the one before it passes, and each outcome is
 * bound to one SplashView target. All bindings go into the single subscription that bind returns.
 */
package uk.co.beldanor.lib.registration.splash

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription

import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository
import uk.co.beldanor.lib.registration.permission.PermissionRepository

class SplashPresenter(
  private val credentialsRepository: CredentialsRepository,
  private val permissionRepository: PermissionRepository,
) {
  fun bind(view: SplashView): Subscription {
    val subscription = CompositeSubscription()
    // share() lets the many filters below reuse one timer and one hasUserSignedIn call, so they do
    // not each start their own.
    val delayer = Observable.timer(2, TimeUnit.SECONDS)
      .flatMap { credentialsRepository.hasUserSignedIn() }
      .share()
    // Read once, when bind runs: the stored isSignedIn flag.
    val isExistingUser = Observable.just(AmberApp.getSettings().isSignedIn).share()
    // Not signed in: combineLatest fires only once both filtered sides have emitted, so the stored
    // flag picks the new-user welcome here or the existing-user welcome below.
    subscription.add(RxUi
      .bind(Observable
        .combineLatest(delayer.filter { it == false }, isExistingUser.filter { it == false }) { _, _ -> },
        view.goToWelcomeNotExistingUser()))
    subscription.add(RxUi
      .bind(Observable
        .combineLatest(delayer.filter { it == false }, isExistingUser.filter { it == true }) { _, _ -> },
        view.goToWelcomeIsExistingUser()))
    // Signed in: the stored isRegistered flag is read when the sign-in result arrives, not when
    // bind runs.
    val isRegistered = delayer.filter { it == true }
      .map { AmberApp.getSettings().isRegistered }
      .share()
    subscription.add(RxUi.bind(isRegistered.filter { it == false }, view.goToVerifyPhone()))
    val userData = isRegistered.filter { it == true }.flatMap { credentialsRepository.getJWTFromLoggedInUser() }
      .share()
    subscription.add(RxUi.bind(userData.ofType(FetchingError::class.java), view.goToWelcomeJWTError()))
    // Only a FetchingComplete JWT result moves on to loading permissions, and a permission
    // FetchingError still leads to discount offers.
    val permission = userData.ofType(FetchingComplete::class.java).flatMap { permissionRepository.loadGetPermission() }
      .share()
    subscription.add(RxUi.bind(permission.ofType(FetchingError::class.java).cast(Any::class.java), view.goToDiscountOffers()))
    val hasCompleteOffers = permission.ofType(FetchingComplete::class.java)
      .flatMap { permissionRepository.hasCompletedDiscountOffers(it) }
      .share()
    subscription.add(RxUi
      .bind(hasCompleteOffers.filter { it == false }.cast(Any::class.java), view.goToDiscountOffers()))
    // Pairs a true offers result with the permission data, so the privacy policy check gets the
    // loaded permission rather than the Boolean.
    val hasCompletePrivacyPolicy = Observable.combineLatest(hasCompleteOffers.filter { it == true },
      permission.ofType(FetchingComplete::class.java)
    ) { _, data -> data
    }
      .flatMap { permissionRepository.hasCompletedPrivacyPolicy(it) }
      .share()
    subscription.add(RxUi.bind(hasCompletePrivacyPolicy.filter { it == false }, view.goToPrivacyPolicy()))
    // cardFirstLaunch is read only after the privacy policy check passes.
    val cardValidation = hasCompletePrivacyPolicy.filter { it == true }.map { AmberApp.getSettings().cardFirstLaunch }.share()
    subscription.add(RxUi.bind(cardValidation.filter { it == true }, view.goToPayment()))
    subscription.add(RxUi.bind(cardValidation.filter { it == false }, view.goToHome()))
    return subscription
  }
}
