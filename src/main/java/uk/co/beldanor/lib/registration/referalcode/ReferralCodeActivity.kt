/*
 * Lets a new user enter a referral code or skip it, then moves on to the privacy policy. It is the
 * view side of the presenter: text edits and Add Code taps are exposed as observables, and each
 * show method returns a function that subscribes a given stream to a UI change. The presenter is
 * built on first use and bound in onCreate once the layout exists, and its subscription is
 * released in onDestroy.
 */
package uk.co.beldanor.lib.registration.referalcode

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import android.widget.ImageView
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxTextView
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.common.kotlin.clearError
import uk.co.beldanor.lib.common.kotlin.gone
import uk.co.beldanor.lib.common.kotlin.visible
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity
import uk.co.beldanor.lib.registration.referalcode.api.RedeemApi

class ReferralCodeActivity : AppCompatActivity(), ReferralCodeView {

    private val subscriptions: CompositeSubscription = CompositeSubscription()

    /**
     * Built lazily on first access in onCreate, which wires the API service, the IO scheduler and
     * the repository together.
     */
    private val presenter: ReferralCodePresenter by lazy {
        val redeemApi = ICabbiServiceProvider.createService(RedeemApi::class.java, this, false)
        val iOScheduler = Schedulers.io()
        val redeemRepositoryImpl = RedeemRepositoryImpl(redeemApi, iOScheduler)
        ReferralCodePresenter(redeemRepositoryImpl)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_referral_code)

        initView()

        // This must come after setContentView, because bind immediately calls view methods that
        // look up views by id.
        subscriptions.add(presenter.bind(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        SubscriptionUtils.unsubscribe(subscriptions)
    }

    /**
     * Returns a binder whose action opens the privacy policy and finishes this task.
     */
    override fun goToPrivacyPolicy(): Func1<Observable<Unit>, Subscription> {
        return RxUi.ui(Action1 { navigateToPrivacyPolicy() })
    }

    /**
     * RxTextView emits the current text on subscription and then after each edit. Every emission
     * resets the screen to its unredeemed look, so editing after a result clears the success or
     * fail icon, the error and the Next label.
     */
    override fun onReferralCodeTextChanged(): Observable<CharSequence> {
        return RxTextView.textChanges(findViewById<TextInputEditText>(R.id.editTextReferralCode))
                .doOnNext {
                    findViewById<Button>(R.id.buttonSkip).setText(R.string.referral_code_skip)
                    findViewById<ImageView>(R.id.imageViewCodeSuccess).gone()
                    findViewById<ImageView>(R.id.imageViewCodeFail).gone()
                    findViewById<TextInputLayout>(R.id.textInputLayoutReferralCode).clearError()
                }
    }

    /**
     * Used for non-empty text, where Add Code replaces Skip.
     */
    override fun showAddCodeButton(): Func1<Observable<CharSequence>, Subscription> {
        return RxUi.ui<CharSequence>(Action1 {
            findViewById<Button>(R.id.buttonSkip).gone()
            findViewById<Button>(R.id.buttonAddCode).visible()
        })
    }

    /**
     * Used for empty text, where Skip replaces Add Code.
     */
    override fun showSkipButton(): Func1<Observable<CharSequence>, Subscription> {
        return RxUi.ui<CharSequence>(Action1 {
            findViewById<Button>(R.id.buttonSkip).visible()
            findViewById<Button>(R.id.buttonAddCode).gone()
        })
    }

    /**
     * Each tap emits one item, which the presenter pairs with the latest text to start a redeem.
     */
    override fun onAddCodeClicked(): Observable<Void> {
        return RxView.clicks(findViewById<Button>(R.id.buttonAddCode))
    }

    override fun showRedeemCodeStarted(): Func1<Observable<FetchingStart>, Subscription> {
        return RxUi.ui(Action1 {
            findViewById<View>(R.id.layoutProgressBar).visible()
        })
    }

    /**
     * The invalid-code error stays on the input layout until the next text change clears it.
     */
    override fun showRedeemCodeError(): Func1<Observable<FetchingError>, Subscription> {
        return RxUi.ui(Action1 {
            findViewById<View>(R.id.layoutProgressBar).gone()
            findViewById<ImageView>(R.id.imageViewCodeFail).visible()
            findViewById<TextInputLayout>(R.id.textInputLayoutReferralCode).error = getString(R.string.referral_code_invalid_code)
        })
    }

    /**
     * The Skip button comes back labelled Next, and its click listener from initView still leads
     * to the privacy policy.
     */
    override fun showRedeemCodeComplete(): Func1<Observable<FetchingComplete<*>>, Subscription> {
        return RxUi.ui(Action1 {
            findViewById<View>(R.id.layoutProgressBar).gone()
            findViewById<ImageView>(R.id.imageViewCodeSuccess).visible()
            findViewById<Button>(R.id.buttonAddCode).gone()
            findViewById<Button>(R.id.buttonSkip).visible()
            findViewById<Button>(R.id.buttonSkip).setText(R.string.referral_code_next)
        })
    }

    private fun initView() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Skip, and Next after a successful redeem, navigate through this listener directly rather
        // than through the presenter.
        findViewById<Button>(R.id.buttonSkip).setOnClickListener {
            navigateToPrivacyPolicy()
        }
    }

    /**
     * finishAffinity also finishes the activities below this one with the same affinity, so Back
     * cannot return to registration.
     */
    private fun navigateToPrivacyPolicy() {
        startActivity(PrivacyPolicyActivity.IntentBuilder(this).build())
        finishAffinity()
    }

    /**
     * build returns the same Intent instance on every call.
     */
    class IntentBuilder(context: Context?) {
        private val intent: Intent = Intent(context, ReferralCodeActivity::class.java)

        fun build(): Intent {
            return intent
        }
    }
}
