/*
 * Implements the repository over UserApi. Each load method builds its request from stored settings
 * and turns the response into State emissions through RxStatefulLoadingTransformer. It subscribes
 * on the injected scheduler and shares one replayed result. Callers pass a FetchingComplete from
 * those streams to the save methods. Those methods write user fields into settings, or favourite
 * addresses through AmberDataHelper.
 */
package uk.co.beldanor.lib.registration.userprofile

import rx.Observable
import rx.Scheduler
import rx.functions.Func1

import uk.co.beldanor.lib.BuildConfig
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.db.AmberDataHelper
import uk.co.beldanor.lib.registration.userprofile.api.UserApi
import uk.co.beldanor.lib.registration.userprofile.api.model.AddressesResponse
import uk.co.beldanor.lib.registration.userprofile.api.model.UserResponse

class UserProfileRepositoryImpl(private val api: UserApi, private val iOScheduler: Scheduler) : UserProfileRepository {

    override fun loadRegister(fcmToken: String): Observable<State> {
        // Settings are read when this method is called, not on subscription; os is a fixed value
        // and appVersion is the build's version code as text.
        val payload = hashMapOf(
                Pair("taxiCompanyId", AmberApp.getSettings().taxiCompanyId),
                Pair("uuid", AmberApp.getSettings().obtainUuid()),
                Pair("notificationDeviceId", fcmToken),
                Pair("os", "0"),
                Pair("appVersion", BuildConfig.VERSION_CODE.toString()),
                Pair("osVersion", AmberApp.getSettings().osVersion)
        )

        // replay().autoConnect() subscribes upstream on the first subscriber and replays every
        // State to later ones, so the request is sent once however many observers attach.
        return api.postRegister(payload)
                .compose(RxStatefulLoadingTransformer(Func1 {
                    // The function ignores its argument and emits one FetchingError holding a new
                    // bare Exception.
                    Observable.just(FetchingError(Exception()))
                }))
                .subscribeOn(iOScheduler).replay().autoConnect()
    }

    override fun loadUpdateDetails(fcmToken: String, name: String): Observable<State> {
        val payload = hashMapOf(
                Pair("taxiCompanyId", AmberApp.getSettings().taxiCompanyId),
                Pair("name", name),
                Pair("uuid", AmberApp.getSettings().obtainUuid()),
                Pair("notificationDeviceId", fcmToken),
                Pair("os", "0"),
                Pair("appVersion", BuildConfig.VERSION_CODE.toString()),
                Pair("osVersion", AmberApp.getSettings().osVersion)
        )

        return api.postUpdate(payload)
                .compose(RxStatefulLoadingTransformer(Func1 {
                    Observable.just(FetchingError(Exception()))
                }))
                .subscribeOn(iOScheduler).replay().autoConnect()
    }

    override fun saveUserDetails(fetchingComplete: FetchingComplete<*>, isRegistering: Boolean): Observable<Unit> {
        // With no subscribeOn, settings are written on the subscribing thread; if content is not a
        // UserResponse the stream completes without emitting.
        return Observable.just(fetchingComplete)
                .filter { it.content is UserResponse }
                .map { it.content as UserResponse }
                .map { it.user }
                .map { user ->
                    AmberApp.getSettings().userName = user.name
                    AmberApp.getSettings().setUserMail(user.email)
                    AmberApp.getSettings().phoneNumber = user.telephone
                    // isRegistered is only set to true here; an update leaves it unchanged.
                    if (isRegistering) {
                        AmberApp.getSettings().isRegistered = true
                    }
                }
    }

    override fun loadGetFavouriteAddresses(): Observable<State> {
        val taxiCompanyId = AmberApp.getSettings().taxiCompanyId
        return api.getFavouriteAddresses(taxiCompanyId)
                .compose(RxStatefulLoadingTransformer(Func1 {
                    Observable.just(FetchingError(Exception()))
                }))
                .subscribeOn(iOScheduler).replay().autoConnect()
    }

    override fun saveAddresses(fetchingComplete: FetchingComplete<*>): Observable<Unit> {
        // One Unit is emitted per inserted address, so three addresses give three emissions; other
        // content or an empty list leaves the stream empty, and defaultIfEmpty then emits a single
        // Unit.
        return Observable.just(fetchingComplete)
                .filter { it.content is AddressesResponse }
                .map { it.content as AddressesResponse }
                .map { it.addresses }
                .filter { it.isNotEmpty() }
                .flatMapIterable { it }
                .map { address -> AmberDataHelper.insertFavouriteAddress(address) }
                .defaultIfEmpty(Unit)
    }
}
