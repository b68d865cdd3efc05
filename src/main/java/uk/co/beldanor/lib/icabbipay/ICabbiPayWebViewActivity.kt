/*
 * Hosts the iCabbi Pay payment page in a WebView and exposes the UI callbacks that the presenter
 * drives. onCreate inflates the layout, sets up the toolbar from the launch extras, then binds the
 * presenter, whose subscriptions are released in onDestroy. The presenter feeds token loading
 * states into the progress bar and the error alert, and feeds the final URL into the WebView.
 * IntentBuilder is how callers set the extras that choose the toolbar mode.
 */
package uk.co.beldanor.lib.icabbipay

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.android.synthetic.main.activity_icabbi_pay_web_view.*
import rx.schedulers.Schedulers
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.R
import uk.co.beldanor.lib.activities.home.HomeActivity
import uk.co.beldanor.lib.activities.patterns.AmberActivity
import uk.co.beldanor.lib.common.kotlin.gone
import uk.co.beldanor.lib.common.kotlin.showSingleButtonAlert
import uk.co.beldanor.lib.common.kotlin.visible
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils
import uk.co.beldanor.lib.icabbipay.api.ICabbiPayTokenApi
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.view.drawer.DrawerHelper

/**
 * IntentBuilder writes these extra keys and setupToolbar reads them. Both default to false when
 * absent.
 */
private const val IS_FROM_LOGIN_EXTRA = "is_from_login"
private const val IS_FROM_BOOKING_EXTRA = "is_from_booking"

class ICabbiPayWebViewActivity : AmberActivity(), ICabbiWebView {

    /**
     * Built on first access, which is the bind call in onCreate, so the service provider receives
     * this activity as its context once the activity exists.
     */
    private val presenter by lazy {
        val icabbiPayApi = ICabbiServiceProvider.createService(ICabbiPayTokenApi::class.java, this, false)
        val iCabbiPayRepository = ICabbiPayRepositoryImpl(icabbiPayApi, Schedulers.io())
        ICabbiPayWebViewPresenter(iCabbiPayRepository)
    }

    /**
     * Collects the presenter binding so that onDestroy can release it in one call.
     */
    private val subscriptions = CompositeSubscription()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before setupToolbar and bind run, since both reach its views
        // through the synthetic properties.
        setContentView(R.layout.activity_icabbi_pay_web_view)
        setupToolbar()
        // Data Layer
        subscriptions.add(presenter.bind(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        SubscriptionUtils.unsubscribe(subscriptions)
    }

    /** Handles the toolbar up navigation */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    /* ********************************************************************************************************************************************* */
    /* ** PRIVATE METHODS *********************************************************************************************************************** */
    /* ********************************************************************************************************************************************* */

    private fun setupToolbar() {
        setSupportActionBar(toolbar)
        // Login takes precedence over booking. A login launch gets a skip button, a booking launch
        // gets an up arrow, and any other launch gets the navigation drawer.
        if (intent.getBooleanExtra(IS_FROM_LOGIN_EXTRA, false)) {
            buttonSkip.visible()
            buttonSkip.setOnClickListener {
                startActivity(Intent(this, HomeActivity::class.java))
                // Clears this activity and the ones below it in the task, so pressing back from
                // home does not return to the payment flow.
                finishAffinity()
            }
        } else if (intent.getBooleanExtra(IS_FROM_BOOKING_EXTRA, false)){
            supportActionBar?.apply {
                // The up arrow is handled by onSupportNavigateUp, which behaves like back.
                setDisplayHomeAsUpEnabled(true)
                setDisplayShowHomeEnabled(true)
            }
        } else {
            val drawerHelper = DrawerHelper(this, supportActionBar, toolbar)
            drawerHelper.setTitle(R.string.title_icabbi_pay_web_view)
            drawerHelper.setDrawerToggleListener(object : DrawerLayout.SimpleDrawerListener() {
                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // Make the WebView lose focus while the drawer slides.
                    super.onDrawerSlide(drawerView, slideOffset)
                    webView.clearFocus()
                }
            })
        }
    }

    /* ********************************************************************************************************************************************* */
    /* ** OVERRIDES ***************************************************************************************************************************** */
    /* ********************************************************************************************************************************************* */

    override fun checkPermissions() {
        // do nothing here (and it is not required)
    }

    override fun onPermissionDenied(permission: String?) {

    }

    /**
     * Each of these returns an RxUi action that the presenter binds to one slice of the token
     * stream. Start shows the progress bar, error hides it and shows an alert, and a URL loads the
     * page.
     */
    override fun showLoadTokenStart() = RxUi.ui<FetchingStart> { progressBar.visible() }

    override fun showLoadTokenError() = RxUi.ui<FetchingError> {
        progressBar.gone()
        showSingleButtonAlert()
    }

    override fun showICabbiPayUrl() = RxUi.ui<String> {
        webView.settings.javaScriptEnabled = true
        // The client toggles the progress bar for every page the WebView starts and finishes,
        // including later navigations inside the payment page, not only the first URL.
        webView.webViewClient = (object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                progressBar.gone()
                super.onPageFinished(view, url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                progressBar.visible()
            }
        })
        webView.loadUrl(it)
    }

    /**
     * Builds an [Intent] for this specific Activity.
     */
    class IntentBuilder(context : Context?) : Intent(context, ICabbiPayWebViewActivity::class.java) {
        /**
         * IntentBuilder is itself an Intent, but the extras go on this separate intent, so callers
         * must use the one returned by build.
         */
        private val intent = Intent(context, ICabbiPayWebViewActivity::class.java)

        fun addIsFromLoginExtra(isFromLogin: Boolean): IntentBuilder {
            intent.putExtra(IS_FROM_LOGIN_EXTRA, isFromLogin)
            return this
        }

        fun addIsFromBookingExtra(isFromBooking: Boolean): IntentBuilder {
            intent.putExtra(IS_FROM_BOOKING_EXTRA, isFromBooking)
            return this
        }

        fun build(): Intent {
            return intent
        }
    }
}
