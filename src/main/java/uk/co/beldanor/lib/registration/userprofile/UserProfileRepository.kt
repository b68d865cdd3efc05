/*
 * Declares the user profile contract: load methods return Observable<State> streams, and save
 * methods take a FetchingComplete result and return Observable<Unit> once its content has been
 * applied.
 */
package uk.co.beldanor.lib.registration.userprofile

import rx.Observable

import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State

interface UserProfileRepository {
    fun loadRegister(fcmToken: String): Observable<State>
    fun loadUpdateDetails(fcmToken: String, name: String): Observable<State>
    fun saveUserDetails(fetchingComplete: FetchingComplete<*>, isRegistering: Boolean): Observable<Unit>

    fun loadGetFavouriteAddresses(): Observable<State>
    fun saveAddresses(fetchingComplete: FetchingComplete<*>): Observable<Unit>
}
