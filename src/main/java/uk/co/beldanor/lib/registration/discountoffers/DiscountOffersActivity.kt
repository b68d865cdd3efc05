/*
 * Screen where the user opts in or out of promotional offers and confirms with Next. onCreate
 * binds a presenter that reads the switch and the click stream, posts the choice and drives the
 * show functions. These toggle a progress overlay, show an alert on failure, and on success open
 * the next screen and close this one.
 */
package uk.co.beldanor.lib.registration.discountoffers

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SwitchCompat
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.Button
import com.jakewharton.rxbinding.view.RxView
import com.jakewharton.rxbinding.widget.RxCompoundButton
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
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.registration.permission.PermissionRepository
import uk.co.beldanor.lib.registration.permission.PermissionRepositoryImpl
import uk.co.beldanor.lib.registration.permission.api.PermissionApi
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity
import uk.co.beldanor.lib.registration.referalcode.ReferralCodeActivity

class DiscountOffersActivity : AppCompatActivity(), DiscountOffersView {

    /**
     * Holds the presenter binding; onDestroy releases it so no callback touches the views of a
     * destroyed activity.
     */
    private val subscriptions = CompositeSubscription()

    /**
     * Lazy, so the service is built on first use in onCreate, when this activity can serve as its
     * Context; each activity gets its own service and repository, the repository being given the
     * io scheduler.
     */
    private val presenter: DiscountOffersPresenter by lazy {
        val service = ICabbiServiceProvider.createService(PermissionApi::class.java, this, false)
        val permissionRepository: PermissionRepository = PermissionRepositoryImpl(service, Schedulers.io())
        return@lazy DiscountOffersPresenter(permissionRepository)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_discount_offers)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Must follow setContentView, because bind asks for the switch and button views straight
        // away.
        subscriptions.add(presenter.bind(this))
    }


    override fun onDestroy() {
        super.onDestroy()
        SubscriptionUtils.unsubscribe(subscriptions)
    }

    /**
     * RxBinding emits the switch's current state on subscribe, then each change; that first value
     * lets a Next tap made before any toggle still carry a choice.
     */
    override fun onOfferSwitched(): Observable<Boolean> {
        return RxCompoundButton.checkedChanges(findViewById<SwitchCompat>(R.id.switchOffers))
    }

    override fun onNextClicked(): Observable<Void> {
        return RxView.clicks(findViewById<Button>(R.id.buttonNext))
    }

    override fun showPromoPermissionStarted(): Func1<Observable<FetchingStart>, Subscription> {
        return RxUi.ui {
            findViewById<View>(R.id.layoutProgressBar).visible()
        }
    }

    override fun showPromoPermissionError(): Func1<Observable<FetchingError>, Subscription> {
        return RxUi.ui {
            this.findViewById<View>(R.id.layoutProgressBar).gone()
            showSingleButtonAlert()
        }
    }

    override fun showPromoPermissionCompleted(): Func1<Observable<FetchingComplete<*>>, Subscription> {
        return RxUi.ui {
            this.findViewById<View>(R.id.layoutProgressBar).gone()

            // The flag comes from a string resource; toBoolean is true only for 'true' in any
            // letter case, so 'True' leads to the referral screen and 'yes' or '1' to the privacy
            // policy.
            val isEnabled = getString(R.string.app_promos_is_enabled).toBoolean()
            if (isEnabled == true) {
                startActivity(ReferralCodeActivity.IntentBuilder(this).build())
            } else {
                startActivity(PrivacyPolicyActivity.IntentBuilder(this).build())
            }
            // Finishing after starting the next screen removes this one from the back stack, so
            // Back does not return here.
            finish() //TODO check if this is the correct way of close the activity

        }
    }

    /**
     * Builds the explicit Intent once; build returns that same instance each time.
     */
    class IntentBuilder(context: Context?) {
        private val intent: Intent = Intent(context, DiscountOffersActivity::class.java)

        fun build(): Intent {
            return intent
        }
    }

}
