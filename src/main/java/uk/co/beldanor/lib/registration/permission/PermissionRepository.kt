/*
 * Declares the permission operations: posting and fetching permissions as streams of loading
 * states, and reading two yes-or-no answers from a finished fetch.
 */
package uk.co.beldanor.lib.registration.permission

import rx.Observable
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.registration.permission.api.model.Permission

interface PermissionRepository {
    fun loadPostPermission(permission: Permission): Observable<State>

    fun loadGetPermission(): Observable<State>

    /**
     * The argument's content is untyped, so implementations must check that it holds a permission
     * response.
     */
    fun hasCompletedDiscountOffers(fetchingComplete: FetchingComplete<*>): Observable<Boolean>

    fun hasCompletedPrivacyPolicy(fetchingComplete: FetchingComplete<*>): Observable<Boolean>
}
