/*
 * The welcome screen, whose Get started button opens sign-up. As ChooseSignUpDialogFragment's
 * host, it routes the dialog's choice to the login or sign-up screen. As a WelcomeView, it gives
 * the presenter RxUi binders for each login state: start shows the progress overlay, error hides
 * it and shows an alert, and complete hides it and moves on to phone-number entry. The presenter
 * is built with an IO-scheduler repository. The subscription returned by bind is kept in
 * subscriptions and released in onDestroy.
 */
package uk.co.beldanor.lib.registration.welcome

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Button
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.common.kotlin.gone
import uk.co.beldanor.lib.common.kotlin.showSingleButtonAlert
import uk.co.beldanor.lib.common.kotlin.visible
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository
import uk.co.beldanor.lib.registration.credentials.CredentialsRepositoryImpl
import uk.co.beldanor.lib.registration.login.LoginActivity
import uk.co.beldanor.lib.registration.phonenumber.PhoneNumberActivity
import uk.co.beldanor.lib.registration.signup.SignUpActivity

private const val DELAY_MILLIS = 100

/**
 * Extra key written by IntentBuilder.isExistingUser.
 */
private const val EXTRA_IS_EXISTING_USER = "isExistingUser"

class WelcomeActivity : AppCompatActivity(), ChooseSignUpDialogFragment.Callback, WelcomeView {

  /**
   * Built when the activity object is constructed; the repository is given Schedulers.io() for its
   * work.
   */
  private val presenter = run {
    val credentialsRepository: CredentialsRepository = CredentialsRepositoryImpl(
        Schedulers.io()
    )
    WelcomePresenter(credentialsRepository)
  }

  /**
   * Holds what presenter.bind returns, so everything is unsubscribed together in onDestroy.
   */
  private val subscriptions = CompositeSubscription()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_welcome)

    initView()
    bindView()
  }

  override fun onDestroy() {
    super.onDestroy()
    SubscriptionUtils.unsubscribe(subscriptions)
  }

  /**
   * Called by the dialog in login mode.
   */
  override fun onEmailLoginClicked() {
    startActivity(LoginActivity.IntentBuilder(this).build())
  }

  override fun onEmailSignUpClicked() {
    startActivity(SignUpActivity.IntentBuilder(this).build())
  }

  /**
   * Each show* wraps its action with RxUi.ui, producing a function that subscribes to that state's
   * observable and returns the Subscription.
   */
  override fun showLoadingLogin(): Func1<Observable<FetchingStart>, Subscription> = RxUi.ui {
    findViewById<View>(R.id.layoutProgressBar).visible()
  }

  override fun showErrorLogin(): Func1<Observable<FetchingError>, Subscription> = RxUi.ui {
    findViewById<View>(R.id.layoutProgressBar).gone()
    showSingleButtonAlert()
  }

  override fun showSuccessfulLogin(): Func1<Observable<FetchingComplete<*>>, Subscription> = RxUi.ui {
    findViewById<View>(R.id.layoutProgressBar).gone()
    startActivity(PhoneNumberActivity.IntentBuilder(this@WelcomeActivity).build())
    // finishAffinity finishes this activity and those below it in the task, so Back does not
    // return to the welcome flow.
    finishAffinity()
  }

  private fun initView() {
    findViewById<Button>(R.id.getStartedProfile).setOnClickListener {
        startActivity(SignUpActivity.IntentBuilder(this).build())
    }
  }

  private fun bindView() {
    subscriptions.add(presenter.bind(this))
  }

  class IntentBuilder(context: Context?) {
    private val intent = Intent(context, WelcomeActivity::class.java)

    /**
     * Returns this, so calls can be chained before build().
     */
    fun isExistingUser(isExisting: Boolean): IntentBuilder {
      intent.putExtra(EXTRA_IS_EXISTING_USER, isExisting)
      return this
    }

    /**
     * Returns the same Intent instance on every call.
     */
    fun build() = intent
  }
}
