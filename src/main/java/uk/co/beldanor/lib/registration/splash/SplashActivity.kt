/*
 * Hosts the splash screen and acts as the view for SplashPresenter, which chooses where the user
 * goes next. The presenter is bound in onCreate, and its subscription is held until onDestroy
 * releases it. Each go-to method wraps a navigation step with RxUi.ui into a function that the
 * presenter applies to one of its observables. When that stream fires, the next screen starts and
 * the splash finishes, which keeps it off the back stack.
 */
package uk.co.beldanor.lib.registration.splash

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.activities.home.HomeActivity
import uk.co.beldanor.lib.activities.onboarding.CardActivity
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.icabbipay.ICabbiPayWebViewActivity
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.registration.credentials.CredentialsRepositoryImpl
import uk.co.beldanor.lib.registration.discountoffers.DiscountOffersActivity
import uk.co.beldanor.lib.registration.permission.PermissionRepositoryImpl
import uk.co.beldanor.lib.registration.permission.api.PermissionApi
import uk.co.beldanor.lib.registration.phonenumber.PhoneNumberActivity
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity
import uk.co.beldanor.lib.registration.welcome.WelcomeActivity
import uk.co.beldanor.lib.utils.DevUtils

class SplashActivity : AppCompatActivity(), SplashView {

  /**
   * Built lazily, so the repositories and the permission service, which takes this activity as its
   * context, are created only on first access in onCreate. Both repositories are given the io
   * scheduler.
   */
  private val presenter: SplashPresenter by lazy {
    SplashPresenter(CredentialsRepositoryImpl(Schedulers.io()),
        PermissionRepositoryImpl(
            ICabbiServiceProvider.createService(PermissionApi::class.java, this, false),
            Schedulers.io()))
  }

  /**
   * Holds the presenter binding so that onDestroy can cancel it together with the activity.
   */
  private val subscriptions = CompositeSubscription()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)
    subscriptions.add(presenter.bind(this))
  }

  override fun onResume() {
    super.onResume()
    DevUtils.checkPlayServices(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    SubscriptionUtils.unsubscribe(subscriptions)
  }

  override fun goToWelcomeNotExistingUser(): Func1<Observable<Any>, Subscription> =
    RxUi.ui {
      startActivity(WelcomeActivity.IntentBuilder(this).isExistingUser(false).build())
      // Passing zero for both animations switches to the welcome screen with no transition.
      overridePendingTransition(0, 0)
      finish()
    }

  override fun goToWelcomeIsExistingUser(): Func1<Observable<Any>, Subscription> =
    RxUi.ui {
      startActivity(WelcomeActivity.IntentBuilder(this).isExistingUser(true).build())
      overridePendingTransition(0, 0)
      finish()
    }

  override fun goToVerifyPhone(): Func1<Observable<Boolean>, Subscription> =
    RxUi.ui {
      startActivity(PhoneNumberActivity.IntentBuilder(this).build())
      finish()
    }

  /**
   * Opens the welcome screen as a new user, as the not-existing route does, but keeps the default
   * transition.
   */
  override fun goToWelcomeJWTError(): Func1<Observable<FetchingError>, Subscription> =
    RxUi.ui {
      startActivity(WelcomeActivity.IntentBuilder(this).isExistingUser(false).build())
      finish()
    }

  override fun goToDiscountOffers(): Func1<Observable<Any>, Subscription> =
    RxUi.ui {
      startActivity(DiscountOffersActivity.IntentBuilder(this).build())
      finish()
    }

  override fun goToPrivacyPolicy(): Func1<Observable<Boolean>, Subscription> =
    RxUi.ui {
      startActivity(PrivacyPolicyActivity.IntentBuilder(this).build())
      finish()
    }

  override fun goToPayment(): Func1<Observable<Boolean>, Subscription> =
    RxUi.ui {
      // Both flags are string resources read with toBoolean, so only the text "true" in any letter
      // case turns them on, and any other value counts as false.
      if (getString(R.string.payments_active).toBoolean()) {
        // With this flag set, the web-view payment screen opens marked as coming from login;
        // otherwise the card screen opens.
        if (getString(R.string.hide_judo_pay).toBoolean())
          startActivity(ICabbiPayWebViewActivity.IntentBuilder(this).addIsFromLoginExtra(true).build())
        else
          startActivity(Intent(this, CardActivity::class.java))
        finish()
      } else {
        // When payments are off, the user goes straight to home, which also finishes the splash.
        navigateToHome()
      }
    }

  override fun goToHome(): Func1<Observable<Boolean>, Subscription> =
    RxUi.ui {
      navigateToHome()
    }

  /**
   * Shared by goToPayment and goToHome, so both routes end the same way.
   */
  private fun navigateToHome() {
    startActivity(Intent(this, HomeActivity::class.java))
    finish()
  }

}
