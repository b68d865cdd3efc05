/*
 * Connects a PrivacyPolicyView to the permission repository. bind loads the fixed policy URL into
 * the view. It then turns each accept or reject click into a GDPR permission post, true for accept
 * and false for reject. Each request's FetchingStart, FetchingError and FetchingComplete states go
 * to the matching view binders. All bindings go into one composite subscription, which the caller
 * must unsubscribe.
 */
package uk.co.beldanor.lib.registration.privacypolicy

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.permission.PermissionRepository
import uk.co.beldanor.lib.registration.permission.api.model.Permission
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType

private const val PRIVACY_POLICY_URL = "https://www.dispatch.example/privacy/app.html"

class PrivacyPolicyPresenter(
    private val permissionRepository: PermissionRepository
) {

    fun bind(view: PrivacyPolicyView): Subscription {
        return CompositeSubscription().let { subscription ->
            subscription.add(RxUi.bind(Observable.just(PRIVACY_POLICY_URL), view.showPrivacyPolicy()))

            // flatMap starts one request per click, so two quick taps send two posts. share() lets
            // the three ofType bindings below use one upstream subscription; without it, each
            // click would send three requests.
            view.onAcceptClicked()
                .flatMap({ permissionRepository.loadPostPermission(Permission(PermissionType.GDPR, true)) })
                .share()
                .let {
                    subscription.add(RxUi.bind(it.ofType(FetchingStart::class.java), view.showPermissionStarted()))
                    subscription.add(RxUi.bind(it.ofType(FetchingError::class.java), view.showAcceptError()))
                    subscription.add(RxUi.bind(it.ofType(FetchingComplete::class.java), view.showAcceptCompleted()))
                }

            // Mirrors the accept chain and reuses showPermissionStarted, but ends in the reject
            // binders.
            view.onRejectClicked()
                .flatMap({ permissionRepository.loadPostPermission(Permission(PermissionType.GDPR, false)) })
                .share()
                .let {
                    subscription.add(RxUi.bind(it.ofType(FetchingStart::class.java), view.showPermissionStarted()))
                    subscription.add(RxUi.bind(it.ofType(FetchingError::class.java), view.showRejectError()))
                    subscription.add(RxUi.bind(it.ofType(FetchingComplete::class.java), view.showRejectCompleted()))
                }

            subscription
        }
    }
}
