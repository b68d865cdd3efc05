/*
 * Submits a referral code and streams the request's loading states to callers.
 */
package uk.co.beldanor.lib.registration.referalcode

import rx.Observable
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State

interface RedeemRepository {

    fun loadRedeem(referralCode: String): Observable<State>
}
