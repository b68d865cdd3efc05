/*
 * Routes the view's streams. Text edits toggle between Add Code and Skip, and each Add Code tap
 * redeems the latest text, with every resulting loading state sent to the matching show method.
 */
package uk.co.beldanor.lib.registration.referalcode

import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi

class ReferralCodePresenter(private val redeemRepository: RedeemRepository) {

    /**
     * The caller owns the returned composite and must unsubscribe it to stop all bindings.
     */
    fun bind(view: ReferralCodeView): Subscription {
        val subscriptions = CompositeSubscription()

        // share() keeps one text-watcher subscription, so the reset in doOnNext runs once per
        // edit.
        val textsChanges = view.onReferralCodeTextChanged().share()
        subscriptions.add(RxUi.bind(textsChanges.filter { !it.isNullOrEmpty() }, view.showAddCodeButton()))
        subscriptions.add(RxUi.bind(textsChanges.filter { it.isNullOrEmpty() }, view.showSkipButton()))

        // withLatestFrom ignores taps until text has been emitted. flatMap lets a new tap start
        // another request while one runs, and share() gives the three ofType branches a single
        // state stream.
        val addCodeState = view.onAddCodeClicked().withLatestFrom(textsChanges, { _, referralCode -> referralCode.toString() })
                .flatMap(redeemRepository::loadRedeem).share()
        subscriptions.add(RxUi.bind(addCodeState.ofType(FetchingStart::class.java), view.showRedeemCodeStarted()))
        subscriptions.add(RxUi.bind(addCodeState.ofType(FetchingError::class.java), view.showRedeemCodeError()))
        subscriptions.add(RxUi.bind(addCodeState.ofType(FetchingComplete::class.java), view.showRedeemCodeComplete()))

        return subscriptions
    }
}
