/*
 * Sends a referral code to the redeem API along with the company id and device uuid from app
 * settings. It turns the response into a cached stream of loading states that runs on the supplied
 * scheduler.
 */
package uk.co.beldanor.lib.registration.referalcode

import rx.Observable
import rx.Scheduler
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.registration.referalcode.api.RedeemApi

class RedeemRepositoryImpl(private val api: RedeemApi,
                           private val iOScheduler: Scheduler) : RedeemRepository {

    override fun loadRedeem(referralCode: String): Observable<State> {
        // Both settings must be non-null, because the !! operators throw a NullPointerException
        // before any request is made.
        val bodyParams: MutableMap<String, String> = HashMap()
        bodyParams.put("taxiCompanyId", AmberApp.getSettings().taxiCompanyId!!)
        bodyParams.put("referralCode", referralCode)
        bodyParams.put("uuid", AmberApp.getSettings().obtainUuid()!!)

        return api.postRedeem(bodyParams)
                // An unsuccessful response is reported as a failed fetch
                .compose(RxStatefulLoadingTransformer<Void>({
                    Observable.just<State>(FetchingError(Exception()))
                }))
                .subscribeOn(iOScheduler)
                .replay().autoConnect()
    }
}
