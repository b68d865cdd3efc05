/*
 * Implements the permission repository on top of PermissionApi, scoping both calls to the taxi
 * company id read from the app settings. Each load method wraps the API Observable in
 * RxStatefulLoadingTransformer, subscribes on the injected I/O scheduler, and shares one replayed
 * result among subscribers. The two check methods take a FetchingComplete state and read its
 * content only when that content is a PermissionResponse. Each check emits exactly one Boolean.
 */
package uk.co.beldanor.lib.registration.permission

import retrofit2.Response
import rx.Observable
import rx.Scheduler
import rx.functions.Func1
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.registration.permission.api.PermissionApi
import uk.co.beldanor.lib.registration.permission.api.model.Permission
import uk.co.beldanor.lib.registration.permission.api.model.PermissionResponse
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType

class PermissionRepositoryImpl(
    private val api: PermissionApi,
    private val iOScheduler: Scheduler
) : PermissionRepository {

    override fun loadPostPermission(permission: Permission): Observable<State> {
        val taxiCompanyId = AmberApp.getSettings().taxiCompanyId

        // Whatever response it receives, this function emits a FetchingError that wraps a new,
        // message-less Exception.
        val transformer = Func1<Response<Void>, Observable<out State>> {
            Observable.just(FetchingError(Exception()))
        }
        // With replay().autoConnect(), the request starts when the first subscriber arrives and
        // runs only once. Later subscribers get every State already emitted.
        return api.postPermission(taxiCompanyId, permission)
            .compose(RxStatefulLoadingTransformer(transformer))
            .subscribeOn(iOScheduler)
            .replay()
            .autoConnect()
    }

    override fun loadGetPermission(): Observable<State> {
        val taxiCompanyId = AmberApp.getSettings().taxiCompanyId

        val transformer = Func1<Response<PermissionResponse>, Observable<out State>> {
            Observable.just(FetchingError(Exception()))
        }
        return api.getPermission(taxiCompanyId)
            .compose(RxStatefulLoadingTransformer(transformer))
            .subscribeOn(iOScheduler)
            .replay()
            .autoConnect()
    }

    /**
     * A PROMOS entry counts even when it is disabled. For example, permissions of [PROMOS,
     * enabled=false] give true here but false in hasCompletedPrivacyPolicy.
     */
    override fun hasCompletedDiscountOffers(fetchingComplete: FetchingComplete<*>): Observable<Boolean> {
        return Observable.just(fetchingComplete)
                .filter({ it.content is PermissionResponse })
                .map { it.content as PermissionResponse }
                .map { it.permissions }
                .map { it.any { it.permission.value == PermissionType.PROMOS.value } }
                .defaultIfEmpty(false)
    }


    override fun hasCompletedPrivacyPolicy(fetchingComplete: FetchingComplete<*>): Observable<Boolean> {
        return Observable.just(fetchingComplete)
                .filter({ it.content is PermissionResponse })
                .map { it.content as PermissionResponse }
                .map { it.permissions }
                .map { it.any { it.permission.value == PermissionType.GDPR.value && it.enabled } }
                .defaultIfEmpty(false)
    }
}
