/*
 * Fetches the iCabbi Pay token for the configured taxi company and builds the payment page URL
 * from the result. postGetICabbiPayToken must run first, because its FetchingComplete state is
 * what getICabbiPayUrl takes.
 */
package uk.co.beldanor.lib.icabbipay

import rx.Observable
import rx.Scheduler
import timber.log.Timber
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.icabbipay.api.ICabbiPayTokenApi
import uk.co.beldanor.lib.icabbipay.api.model.ICabbiPayTokenResponse

/**
 * This class retrieves the iCabbi Token from the API
 *
 * @param api         The [ICabbiPayTokenApi] to query.
 * @param iOScheduler The io {@link rx.Scheduler} to query the API on.
 */
class ICabbiPayRepositoryImpl(private val api: ICabbiPayTokenApi,
                              private val iOScheduler: Scheduler) : ICabbiPayRepository {

    override fun postGetICabbiPayToken(): Observable<State> {
        // Runs the request on the io scheduler. replay().autoConnect() starts it on the first
        // subscriber and replays every state to later ones, so extra subscribers do not repeat the
        // request.
        return api.postICabbiPayToken(AmberApp.getSettings().taxiCompanyId)
                .compose(RxStatefulLoadingTransformer<ICabbiPayTokenResponse>({ Observable.just(FetchingError(Exception())) }))
                .subscribeOn(iOScheduler).replay().autoConnect()
    }

    override fun getICabbiPayUrl(fetchingComplete: FetchingComplete<*>): Observable<String> {
        // Emits one URL when the content is an ICabbiPayTokenResponse and completes empty
        // otherwise. The URL is https, then the token's host, then a t query parameter holding the
        // payment service token.
        return Observable.just(fetchingComplete)
                .filter { i -> i.content is ICabbiPayTokenResponse }
                .map { i -> i.content as ICabbiPayTokenResponse }
                .map { response ->
                    val url = "https://${ response.token.url }/?t=${ response.token.paymentServiceToken }"
                    // The payment token is kept out of the log
                    Timber.d("iCabbi WebView URL: https://${ response.token.url }/")
                    url
                }
    }
}
