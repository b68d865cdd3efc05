/*
 * Hosts the sign-up form and serves as the view for a presenter that owns all validation and the
 * sign-up request. The view exposes text and click streams for the presenter to sample. It returns
 * UI actions that set field errors, toggle the progress layout and react to the request's start,
 * error and completion. Binding happens once in onCreate after the layout is set. The returned
 * subscription is held until onDestroy, and a successful sign-up moves on to phone number entry.
 */
package uk.co.beldanor.lib.registration.signup

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import kotlinx.android.synthetic.main.activity_sign_up.*
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.common.base.KeyboardUtils
import uk.co.beldanor.lib.common.kotlin.clearError
import uk.co.beldanor.lib.common.kotlin.gone
import uk.co.beldanor.lib.common.kotlin.showSingleButtonAlertWithString
import uk.co.beldanor.lib.common.kotlin.visible
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.registration.credentials.CredentialsRepositoryImpl
import uk.co.beldanor.lib.registration.login.LoginActivity
import uk.co.beldanor.lib.registration.phonenumber.PhoneNumberActivity

class SignUpActivity : AppCompatActivity(), SignUpView {

  /**
   * Built with an IO scheduler for the repository's work, and created anew with each activity
   * instance, so every instance binds a fresh presenter.
   */
  private val presenter = SignUpPresenter(
      CredentialsRepositoryImpl(
          Schedulers.io()
      ))
  private val subscriptions = CompositeSubscription()

  class IntentBuilder(context: Context?) {

    private val intent: Intent = Intent(context, SignUpActivity::class.java)

    fun build(): Intent {
      return intent
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_sign_up)
    setupToolbar()
    initView()
    // Must follow setContentView, because the presenter subscribes to streams built on the
    // layout's views.
    bindView()
  }

  override fun onDestroy() {
    super.onDestroy()
    // Unsubscribing stops the presenter's click and text chains, so they no longer touch the
    // destroyed views.
    SubscriptionUtils.unsubscribe(subscriptions)
  }

  override fun onSupportNavigateUp(): Boolean {
    onBackPressed()
    return true
  }

  /**
   * Each change clears any error on the name field before the text reaches the presenter, so a
   * shown error lasts only until the user edits. RxBinding also emits the current text on
   * subscribe, which gives the presenter a first value to sample.
   */
  override fun nameTextChanged(): Observable<CharSequence> {
    return RxTextView.textChanges(editTextName)
        .doOnNext {
          textInputLayoutName.clearError()
        }
  }

  override fun emailTextChanged(): Observable<CharSequence> {
    return RxTextView.textChanges(editTextEmail)
        .doOnNext {
          textInputLayoutEmail.clearError()
        }
  }

  override fun passwordTextChanged(): Observable<CharSequence> {
    return RxTextView.textChanges(editTextPassword)
        .doOnNext {
          textInputLayoutPassword.clearError()
        }
  }

  override fun confirmPasswordTextChanged(): Observable<CharSequence> {
    return RxTextView.textChanges(editTextConfirmPassword)
        .doOnNext {
          textInputLayoutConfirmPassword.clearError()
        }
  }

  override fun onNextClicked(): Observable<Void> {
    return RxView.clicks(buttonNext)
        .doOnNext {
          KeyboardUtils.tryToHideSoftKeyboard(this)
        }
  }

  /**
   * Returns an action that the presenter applies to the stream of rejected names; each value sets
   * the name field's error message.
   */
  override fun showNameInvalid(): Func1<Observable<CharSequence>, Subscription> {
    return RxUi.ui {
      textInputLayoutName.error = getString(R.string.sign_up_name_invalid)
    }
  }

  override fun showEmailInvalid(): Func1<Observable<CharSequence>, Subscription> {
    return RxUi.ui {
      textInputLayoutEmail.error = getString(R.string.sign_up_email_invalid)
    }
  }

  override fun showPasswordInvalid(): Func1<Observable<CharSequence>, Subscription> {
    return RxUi.ui {
      textInputLayoutPassword.error = getString(R.string.sign_up_password_invalid)
    }
  }

  override fun showPasswordsDoNotMatch(): Func1<Observable<CharSequence>, Subscription> {
    return RxUi.ui {
      textInputLayoutConfirmPassword.error = getString(R.string.sign_up_password_not_matching)
    }
  }

  override fun showLoadingSignUp(): Func1<Observable<FetchingStart>, Subscription> {
    return RxUi.ui {
      layoutProgressBar.visible()
    }
  }

  override fun showErrorSignUp(): Func1<Observable<FetchingError>, Subscription> {
    return RxUi.ui {
      layoutProgressBar.gone()
      // The value is the FetchingError, and its error's localized message is shown in a one-button
      // alert.
      showSingleButtonAlertWithString(it.error.localizedMessage)
    }
  }

  override fun showSuccessfulSignUp(): Func1<Observable<FetchingComplete<*>>, Subscription> {
    return RxUi.ui {
      layoutProgressBar.gone()
      startActivity(Intent(this, PhoneNumberActivity::class.java))
      // Finishes this activity and those beneath it in the task, so going back from phone number
      // entry does not return to sign-up.
      finishAffinity()
    }
  }

  private fun setupToolbar() {
    setSupportActionBar(toolbar)
    with(supportActionBar) {
      this?.setDisplayHomeAsUpEnabled(true)
      this?.setDisplayShowHomeEnabled(true)
    }
  }

  private fun initView() {
    buttonNext.setOnClickListener {
      startActivity(PhoneNumberActivity.IntentBuilder(this).build())
    }

    go_to_login.setOnClickListener {
      // Closes sign-up before opening login, so login does not sit above this screen in the back
      // stack.
      onBackPressed()
      startActivity(LoginActivity.IntentBuilder(this).build())
    }
  }

  private fun bindView() {
    subscriptions.add(presenter.bind(this))
  }
}
