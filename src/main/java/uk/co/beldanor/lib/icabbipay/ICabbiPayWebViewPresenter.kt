/*
 * Drives the iCabbi Pay screen by starting one token request and routing its loading states to the
 * view's progress, error and URL actions.
 */
package uk.co.beldanor.lib.icabbipay

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi

/**
 * This class handles presentation logic for the [ICabbiWebView].
 *
 * @param iCabbiPayRepository The [ICabbiPayRepository] to utilise.
 */
class ICabbiPayWebViewPresenter(private val iCabbiPayRepository: ICabbiPayRepository) {

    /**
     * Binds this presenter to a given view and begins presenting.
     *
     * @param view The [ICabbiWebView] to bind to.
     * @return A [Subscription] that will need to be unsubscribed from.
     */
    fun bind(view: ICabbiWebView): Subscription {
        val subscription = CompositeSubscription()

        // Marks the card first launch as done each time the screen binds.
        AmberApp.getSettings().setCardFirstLaunch(false)

        subscription.add(Observable.just(Unit).subscribe())

        // One shared stream feeds the three branches below, so the token is requested once per
        // bind rather than once per branch.
        val loadingTokenResponse = iCabbiPayRepository.postGetICabbiPayToken().share()

        subscription.add(RxUi.bind(loadingTokenResponse.ofType(FetchingStart::class.java),
                view.showLoadTokenStart()))

        subscription.add(RxUi.bind(loadingTokenResponse.ofType(FetchingError::class.java),
                view.showLoadTokenError()))

        // A completed token is turned into the page URL. Content that is not a token response
        // yields no URL, so nothing is loaded.
        subscription.add(RxUi.bind(loadingTokenResponse.ofType(FetchingComplete::class.java)
                .flatMap { iCabbiPayRepository.getICabbiPayUrl(it) },
                view.showICabbiPayUrl()))
        return subscription
    }

}
