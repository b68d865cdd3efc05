/*
 * Contract between the my-details screen and its presenter: input streams for name text and save
 * clicks, and renderers that each take a state stream and return the subscription.
 */
package uk.co.beldanor.lib.activities.mydetails

import kotlin.Unit
import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

interface MyDetailsView {

    fun onNameTextChanged() : Observable<CharSequence>
    fun onSaveClicked() : Observable<Void>

    fun showNameEmptyError(): Func1<Observable<CharSequence>, Subscription>

    fun showUpdateDetailsStarted(): Func1<Observable<FetchingStart>, Subscription>
    fun showUpdateDetailsError(): Func1<Observable<FetchingError>, Subscription>
    fun showUpdateDetailsComplete(): Func1<Observable<Unit>, Subscription>
}
