/*
 * Links the discount screen to the permission repository. Each Next tap becomes a PROMOS
 * permission post, and the resulting state stream is split by type into the view's three show
 * functions, all held by the returned Subscription.
 */
package uk.co.beldanor.lib.registration.discountoffers

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.permission.PermissionRepository
import uk.co.beldanor.lib.registration.permission.api.model.Permission
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType

class DiscountOffersPresenter(private val permissionRepository: PermissionRepository) {

    fun bind(view: DiscountOffersView): Subscription {
        val subscription = CompositeSubscription()

        // withLatestFrom pairs each tap with the switch's latest value and drops taps made before
        // the switch has emitted; flatMap starts one post per tap, so quick taps can post in
        // parallel.
        val permission: Observable<State> = view.onNextClicked()
                .withLatestFrom(view.onOfferSwitched()) { _, isDiscountEnabled ->
                    Permission(PermissionType.PROMOS, isDiscountEnabled)
                }
                .flatMap {
                    permissionRepository.loadPostPermission(it)
                }
                .share()

        // The three ofType streams all go through share, so one tap triggers one post instead of
        // one per binding.
        subscription.add(RxUi.bind(permission.ofType(FetchingStart::class.java), view.showPromoPermissionStarted()))
        subscription.add(RxUi.bind(permission.ofType(FetchingError::class.java), view.showPromoPermissionError()))
        subscription.add(RxUi.bind(permission.ofType(FetchingComplete::class.java), view.showPromoPermissionCompleted()))

        return subscription
    }
}
