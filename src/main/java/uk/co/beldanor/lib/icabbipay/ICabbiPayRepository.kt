/*
 * Declares the two steps of the iCabbi Pay flow: a token request reported as loading states, then
 * turning a completed state into the WebView URL.
 */
package uk.co.beldanor.lib.icabbipay

import rx.Observable
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State

interface ICabbiPayRepository {

    /**
     * Requests the iCabbi Pay token
     */
    fun postGetICabbiPayToken(): Observable<State>

    /**
     * Gets the URL to the WebView Url
     */
    fun getICabbiPayUrl(fetchingComplete: FetchingComplete<*>): Observable<String>

}
