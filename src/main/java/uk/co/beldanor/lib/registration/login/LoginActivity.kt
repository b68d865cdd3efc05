/*
 * Hosts the login screen. It exposes the email field, the password field and the Next button as Rx
 * streams, and it turns presenter streams into field errors, a progress overlay, an alert or
 * navigation. setContentView runs before the toolbar setup, the click listeners and the presenter
 * binding, because all three read views from the inflated layout. The one subscription the
 * presenter returns is kept until onDestroy.
 */
package uk.co.beldanor.lib.registration.login

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView

import kotlinx.android.synthetic.main.activity_login.*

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
import uk.co.beldanor.lib.registration.forgotpassword.ForgotPasswordActivity
import uk.co.beldanor.lib.registration.phonenumber.PhoneNumberActivity
import uk.co.beldanor.lib.registration.signup.SignUpActivity

class LoginActivity : AppCompatActivity(), LoginView {

    /**
     * Builds an explicit intent for this screen. Callers start the returned Intent themselves.
     */
    class IntentBuilder(context: Context?) {

        private val intent = Intent(context, LoginActivity::class.java)

        fun build() = intent
    }

    /**
     * Holds what bindView gets from the presenter, so onDestroy can release every stream in one
     * call.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * Each activity instance builds its own presenter, and that presenter's repository is given
     * the io scheduler.
     */
    private val presenter: LoginPresenter =
            LoginPresenter(CredentialsRepositoryImpl(Schedulers.io()))

    /**
     * Every change clears the field's error, so a message set by showEmailInvalid disappears as
     * soon as the user edits the text.
     */
    override fun emailTextChanged(): Observable<CharSequence> =
            RxTextView.textChanges(editTextEmail)
                    .doOnNext { textInputLayoutEmail.clearError() }

    override fun passwordTextChanged(): Observable<CharSequence> =
            RxTextView.textChanges(editTextPassword)
                    .doOnNext { textInputLayoutPassword.clearError() }

    /**
     * The keyboard is hidden on every click, whether or not the input later passes validation.
     */
    override fun onNextClicked(): Observable<Void> =
            RxView.clicks(buttonNext)
                    .doOnNext { KeyboardUtils.tryToHideSoftKeyboard(this) }

    /**
     * Returns a function that the presenter applies to its stream of rejected emails. Each item
     * sets the error text, and the result is the subscription the presenter collects.
     */
    override fun showEmailInvalid(): Func1<Observable<CharSequence>, Subscription> =
            RxUi.ui { textInputLayoutEmail.error = getString(R.string.login_email_invalid) }

    override fun showPasswordInvalid(): Func1<Observable<CharSequence>, Subscription> =
            RxUi.ui { textInputLayoutPassword.error = getString(R.string.login_password_invalid) }

    override fun showLoadingLogin(): Func1<Observable<FetchingStart>, Subscription> =
            RxUi.ui { layoutProgressBar.visible() }

    /**
     * Hides the overlay shown by showLoadingLogin, then alerts with the localized message of the
     * emitted FetchingError's error.
     */
    override fun showErrorLogin(): Func1<Observable<FetchingError>, Subscription> =
            RxUi.ui {
                layoutProgressBar.gone()
                showSingleButtonAlertWithString(it.error.localizedMessage)
            }

    /**
     * On success the phone number screen opens. finishAffinity then closes this activity and those
     * below it in the task that share its affinity, so Back cannot return to login.
     */
    override fun showSuccessfulLogin(): Func1<Observable<FetchingComplete<*>>, Subscription> =
            RxUi.ui {
                layoutProgressBar.gone()
                PhoneNumberActivity.IntentBuilder(this)
                        .build()
                        .let(this::startActivity)
                finishAffinity()
            }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        setupToolbar()
        initView()
        bindView()
    }

    /**
     * Unsubscribing ends the presenter's streams, whose lambdas capture this activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        SubscriptionUtils.unsubscribe(subscriptions)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // supportActionBar is nullable, hence the safe calls.
        with(supportActionBar) {
            this?.setDisplayHomeAsUpEnabled(true)
            this?.setDisplayShowHomeEnabled(true)
        }
    }

    private fun initView() {
        textViewForgotPassword.setOnClickListener {
            ForgotPasswordActivity.IntentBuilder(this)
                    .build()
                    .let(this::startActivity)
        }
        // onBackPressed runs first, so this screen closes and the sign-up screen takes its place
        // instead of stacking on top of login.
        go_to_signup.setOnClickListener {
            onBackPressed()
            SignUpActivity.IntentBuilder(this)
                    .build()
                    .let(this::startActivity)
        }
    }

    private fun bindView() {
        subscriptions.add(
                presenter bind this
        )
    }
}
