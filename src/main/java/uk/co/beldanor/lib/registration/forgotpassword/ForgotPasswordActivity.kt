/*
 * Runs the forgot-password screen by implementing ForgotPasswordView, handing itself to a
 * ForgotPasswordPresenter in onCreate and keeping the returned Subscription until onDestroy. The
 * presenter pulls the text and click streams from the view methods and pushes request states back
 * through the show functions, each built by RxUi.ui around an action on the widgets. A completed
 * reset opens EmailSentActivity with the address it was sent for and closes this screen.
 */
package uk.co.beldanor.lib.registration.forgotpassword

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView

import kotlinx.android.synthetic.main.activity_forgot_password.*

import rx.Observable
import rx.Subscription
import rx.functions.Action1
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
import uk.co.beldanor.lib.registration.emailsent.EmailSentActivity

class ForgotPasswordActivity : AppCompatActivity(), ForgotPasswordView {
    /**
     * Holds the presenter binding so that onDestroy can end every stream at once.
     */
    private val subscriptions = CompositeSubscription()
    private val presenter: ForgotPasswordPresenter

    /**
     * The presenter is built when the instance is constructed, before onCreate runs, and gets a
     * credentials repository created with the io scheduler.
     */
    init {
        val scheduler = Schedulers.io()
        val repository = CredentialsRepositoryImpl(scheduler)
        presenter = ForgotPasswordPresenter(repository)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        setupToolbar()
        bindView()
    }

    override fun onDestroy() {
        super.onDestroy()
        SubscriptionUtils.unsubscribe(subscriptions)
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /**
     * Clearing the field error on every change removes a message left by showEmailInvalid as soon
     * as the user edits the address.
     */
    override fun emailTextChanged(): Observable<CharSequence> {
        return RxTextView.textChanges(editTextEmail)
                .doOnNext { textInputLayoutEmail.clearError() }
    }

    override fun onSendClicked(): Observable<Void> {
        return RxView.clicks(buttonSend)
                .doOnNext {
                    KeyboardUtils.tryToHideSoftKeyboard(this)
                }
    }

    override fun showEmailInvalid(): Func1<Observable<CharSequence>, Subscription> {
        return RxUi.ui(Action1<CharSequence> {
            textInputLayoutEmail.error = getString(R.string.login_email_invalid)
        })
    }

    override fun showLoadingReset(): Func1<Observable<FetchingStart>, Subscription> {
        return RxUi.ui(Action1<FetchingStart> {
            layoutProgressBar.visible()
        })
    }

    override fun showErrorReset(): Func1<Observable<FetchingError>, Subscription> {
        return RxUi.ui(Action1<FetchingError> { e ->
            layoutProgressBar.gone()
            // Shows the failure's localized message in a one-button alert, and the screen stays
            // open so Send can be pressed again.
            showSingleButtonAlertWithString(e.error.localizedMessage)
        })
    }

    override fun showSuccessfulReset(): Func1<Observable<FetchingComplete<*>>, Subscription> {
        return RxUi.ui(Action1<FetchingComplete<*>> { complete ->
            layoutProgressBar.gone()
            // The completion carries the address the reset was sent for, so an edit made while
            // the request ran does not change the address shown.
            startActivity(EmailSentActivity.IntentBuilder(this).addEmail(complete.content.toString()).build())
            // Finishing removes this screen, so backing out of EmailSentActivity does not return
            // here.
            finish()
        })
    }

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        // supportActionBar can be null, so the up arrow is only enabled when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
        }
    }

    private fun bindView() {
        subscriptions.add(presenter.bind(this))
    }

    class IntentBuilder(context: Context?) {
        private val intent: Intent = Intent(context, ForgotPasswordActivity::class.java)

        fun build(): Intent {
            return intent
        }
    }
}
