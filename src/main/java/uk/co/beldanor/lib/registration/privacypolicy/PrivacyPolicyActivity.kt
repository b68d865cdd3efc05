/*
 * Shows the privacy policy in a web view and lets the user accept or reject it, passing button
 * presses to a presenter and carrying out the screen changes it asks for. onCreate sets the
 * layout, reads the hide-buttons flag, wires the reject dialog and only then binds the presenter.
 * The presenter pulls click streams from onAcceptClicked and onRejectClicked and pushes request
 * states back through the show* functions. Each show* function returns an RxUi binder that runs
 * its block for every item of the stream it is given. Accepting moves on to a payment or home
 * screen; rejecting closes the task once the request ends, whether it succeeded or failed.
 */
package uk.co.beldanor.lib.registration.privacypolicy

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

import com.jakewharton.rxbinding.view.RxView

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription

import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.activities.home.HomeActivity
import uk.co.beldanor.lib.activities.onboarding.CardActivity
import uk.co.beldanor.lib.common.kotlin.gone
import uk.co.beldanor.lib.common.kotlin.showSingleButtonAlert
import uk.co.beldanor.lib.common.kotlin.visible
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.icabbipay.ICabbiPayWebViewActivity
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.registration.permission.PermissionRepository
import uk.co.beldanor.lib.registration.permission.PermissionRepositoryImpl
import uk.co.beldanor.lib.registration.permission.api.PermissionApi

class PrivacyPolicyActivity : AppCompatActivity(), PrivacyPolicyView {

    /**
     * Builds the launch intent; withUIOptionsHidden adds a true flag that makes onCreate hide the
     * accept and reject buttons.
     */
    class IntentBuilder(context: Context?) {

        companion object {

            val EXTRA_UI_OPTIONS_HIDDEN = "EXTRA_UI_OPTIONS_HIDDEN"
        }

        private val intent = Intent(context, PrivacyPolicyActivity::class.java)

        fun build() = intent

        fun withUIOptionsHidden(): IntentBuilder {
            intent.putExtra(EXTRA_UI_OPTIONS_HIDDEN, true)
            return this
        }
    }

    /**
     * Defaults to false, so a plain intent shows the buttons; onCreate overwrites it from the
     * extra before initView reads it.
     */
    private var uiOptionsHidden = false

    /**
     * Carries a reject to the presenter only after the user confirms in the dialog, so a bare
     * press of the reject button never reaches the presenter; it emits null because the item type
     * is Void.
     */
    val rejectClickedSubject: PublishSubject<Void> = PublishSubject.create<Void>()

    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_privacy_policy)
        setSupportActionBar(findViewById(R.id.toolbar) as Toolbar)

        uiOptionsHidden = intent.getBooleanExtra(IntentBuilder.EXTRA_UI_OPTIONS_HIDDEN, uiOptionsHidden)

        initView()

        // Must come after setContentView and initView, because onAcceptClicked and the show*
        // binders look up views; this first access also builds the lazy presenter, and the
        // returned subscription is kept for onDestroy.
        subscriptions.add(presenter.bind(this))
    }

    override fun onDestroy() {
        super.onDestroy()

        SubscriptionUtils.unsubscribe(subscriptions)
    }

    private fun initView() {
        val layoutButtonWrapper = findViewById(R.id.layoutButtonWrapper) as LinearLayout
        layoutButtonWrapper.visibility = when (uiOptionsHidden) {
            true -> View.GONE
            else -> View.VISIBLE
        }

        val buttonReject = findViewById(R.id.buttonReject) as Button
        // The negative button has a null listener, so it just dismisses the dialog and nothing is
        // emitted.
        buttonReject.setOnClickListener {
            val alertDialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.privacy_policy_reject_alert_message))
                .setPositiveButton(
                    getString(R.string.privacy_policy_reject_alert_close_app),
                    { dialogInterface, id ->
                        rejectClickedSubject.onNext(null)
                    }
                )
                .setNegativeButton(getString(R.string.privacy_policy_reject_alert_cancel), null)
                .create()
            alertDialog.show()
        }
    }

    override fun onAcceptClicked(): Observable<Void> {
        return RxView.clicks(findViewById(R.id.buttonAccept) as Button)
    }

    override fun onRejectClicked(): Observable<Void> {
        return rejectClickedSubject.asObservable()
    }

    override fun showPrivacyPolicy(): Func1<Observable<String>, Subscription> {
        return RxUi.ui<String>({ url ->
            val webView = findViewById(R.id.webView) as WebView
            // A fresh client is set for each emitted URL and shows the progress overlay while the
            // page loads; the permission request states use the same overlay.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                    findViewById<View>(R.id.layoutProgressBar)
                        .visible()
                }

                override fun onPageFinished(view: WebView, url: String) {
                    findViewById<View>(R.id.layoutProgressBar)
                        .gone()

                    super.onPageFinished(view, url)
                }
            }
            (findViewById(R.id.webView) as WebView).loadUrl(url)
        })
    }

    override fun showPermissionStarted(): Func1<Observable<FetchingStart>, Subscription> {
        return RxUi.ui({
            findViewById<View>(R.id.layoutProgressBar)
                .visible()
        })
    }

    override fun showAcceptError(): Func1<Observable<FetchingError>, Subscription> {
        return RxUi.ui({
            findViewById<View>(R.id.layoutProgressBar)
                .gone()

            showSingleButtonAlert()
        })
    }

    override fun showAcceptCompleted(): Func1<Observable<FetchingComplete<*>>, Subscription> {
        return RxUi.ui({
            findViewById<View>(R.id.layoutProgressBar)
                .gone()

            // Each string resource is parsed with toBoolean, so only "true" in any case counts:
            // "TRUE" takes the payment branch, while "yes" or an empty value goes to HomeActivity.
            // With payments on, a true hide_judo_pay opens the payment web view marked as coming
            // from login; otherwise CardActivity opens.
            val isPaymentEnabled: Boolean? = getString(R.string.payments_active)?.toBoolean()
            if (isPaymentEnabled == true) {

                val isJudoDisabled: Boolean? = getString(R.string.hide_judo_pay)?.toBoolean()
                if (isJudoDisabled == true) {
                    val intent: Intent = ICabbiPayWebViewActivity.IntentBuilder(this).addIsFromLoginExtra(true).build()
                    startActivity(intent)
                } else {
                    startActivity(Intent(this, CardActivity::class.java))
                }
            } else {
                startActivity(Intent(this, HomeActivity::class.java))
            }

            // Removes this screen from the back stack, so Back from the next screen does not
            // return here.
            finish()
        })
    }

    /**
     * Error and success both call finishAffinity, which closes this activity and those below it in
     * the task that share its affinity, so a failed reject still leaves the app.
     */
    override fun showRejectError(): Func1<Observable<FetchingError>, Subscription> {
        return RxUi.ui({
            findViewById<View>(R.id.layoutProgressBar)
                .gone()

            finishAffinity()
        })
    }

    override fun showRejectCompleted(): Func1<Observable<FetchingComplete<*>>, Subscription> {
        return RxUi.ui({
            findViewById<View>(R.id.layoutProgressBar)
                .gone()

            finishAffinity()
        })
    }

    /**
     * Built on first use in onCreate with this activity as the service context, and the IO
     * scheduler is handed to the repository.
     */
    private val presenter: PrivacyPolicyPresenter by lazy {
        val api: PermissionApi = ICabbiServiceProvider.createService(PermissionApi::class.java, this, false)
        val scheduler = Schedulers.io()

        val permissionRepository: PermissionRepository = PermissionRepositoryImpl(api, scheduler)

        PrivacyPolicyPresenter(permissionRepository)
    }
}
