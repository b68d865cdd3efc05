/*
 * Fetches booking data (vehicle types, payment methods, booking submission) from the remote API
 * and pulls typed content out of finished loads. Each load method wraps an API call in
 * RxStatefulLoadingTransformer to produce a State stream, runs it on the IO scheduler, and replays
 * it so that every subscriber shares one request. Callers then pass the resulting FetchingComplete
 * to the matching save or get method to extract the payload. Vehicle types are written to the
 * local database, replacing the rows already there.
 */
package uk.co.beldanor.lib.activities.booking

import com.google.gson.GsonBuilder
import retrofit2.Response
import rx.Observable
import rx.Scheduler
import rx.functions.Func1
import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest
import uk.co.beldanor.lib.activities.booking.api.model.BookingResponse
import uk.co.beldanor.lib.activities.booking.api.model.ICabbiPaymentsResponse
import uk.co.beldanor.lib.activities.booking.api.model.PaymentMethod
import uk.co.beldanor.lib.activities.booking.api.model.VehicleTypeListResponse
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.filters.FilterListNotEmpty
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.db.AmberDataHelper
import uk.co.beldanor.lib.icabbipay.api.BookingApi

/**
 * A payment method whose default field equals this value counts as the default card.
 */
private const val DEFAULT_CARD_VALUE = 1

class BookingRepositoryImpl(private val api: BookingApi, private val iOScheduler: Scheduler) : BookingRepository {
    override fun loadVehicleTypeList(): Observable<State> {
        val taxiCompanyId = AmberApp.getSettings().getTaxiCompanyId()
        val uuid = AmberApp.getSettings().obtainUuid()
        // The function given to the transformer turns a response into a FetchingError holding an
        // Exception with no message. With replay and autoConnect, the request starts on the first
        // subscription, and later subscribers receive the already emitted states without a second
        // call.
        return api.postVehicleTypeList(taxiCompanyId, uuid)
                .compose(RxStatefulLoadingTransformer(Func1<Response<VehicleTypeListResponse>, Observable<out State>> { response -> Observable.just(FetchingError(Exception())) }))
                .subscribeOn(iOScheduler)
                .replay()
                .autoConnect()
    }

    /**
     * Emits nothing when the content is null or the list is empty, so the stored vehicle types
     * stay untouched. Otherwise it emits a single null Void once the rows are written.
     */
    override fun saveVehicleTypeList(fetchingComplete: FetchingComplete<*>): Observable<Void> {
        return Observable.just<FetchingComplete<*>>(fetchingComplete)
                .map { complete -> complete.getContent() as VehicleTypeListResponse? }
                .filter(FilterNotNull())
                .map { response -> response!!.vehicleTypeList }
                .filter(FilterListNotEmpty())
                .map<Void> { vehicleTypes ->
                    // Database call
                    AmberDataHelper.clearVehicleTypes()
                    // The table is cleared first so that it ends up holding exactly the fetched
                    // list.
                    vehicleTypes.forEach { vehicleType -> AmberDataHelper.insertVehicleType(vehicleType) }
                    null
                }
    }

    override fun loadGetICabbiPayments(): Observable<State> {
        val taxiCompanyId = AmberApp.getSettings().getTaxiCompanyId()
        // This stream is shared and replayed the same way as loadVehicleTypeList.
        return api.getICabbiPayments(taxiCompanyId)
                .compose(RxStatefulLoadingTransformer(Func1<Response<ICabbiPaymentsResponse>, Observable<out State>> { response -> Observable.just(FetchingError(Exception())) }))
                .subscribeOn(iOScheduler)
                .replay()
                .autoConnect()
    }

    /**
     * Content of any other type is filtered out, so defaultIfEmpty emits an empty list instead.
     */
    override fun getPaymentMethodList(fetchingComplete: FetchingComplete<*>): Observable<List<PaymentMethod>> {
        return Observable.just<FetchingComplete<*>>(fetchingComplete)
                .filter { complete -> complete.getContent() is ICabbiPaymentsResponse }
                .map { complete -> complete.getContent() as ICabbiPaymentsResponse }
                .map { response -> response.paymentMethodsList }
                .defaultIfEmpty(emptyList())
                .subscribeOn(iOScheduler)
    }

    /**
     * Requires a non-empty list, because first() is evaluated while the observable is built. Every
     * matching method is emitted, so default values [0, 1, 1] produce two items, while [0, 0]
     * falls back to the first element.
     */
    override fun getDefaultPaymentMethod(paymentMethodList: List<PaymentMethod>): Observable<PaymentMethod> {
        return Observable.from(paymentMethodList)
                .filter { method -> method.default == DEFAULT_CARD_VALUE }
                .map { method -> method }
                .defaultIfEmpty(paymentMethodList.first())
                .subscribeOn(iOScheduler)
    }

    override fun loadPostBook(bookingRequest: BookingRequest): Observable<State> {
        val gson = GsonBuilder().create()
        val json = gson.toJson(bookingRequest)
        // Round-tripping through JSON turns the request into a mutable map so that an extra field
        // can be added. Gson reads numbers in a raw map as Double.
        val map = gson.fromJson(json, HashMap::class.java) as MutableMap<String, Any>
        val taxiCompanyId = AmberApp.getSettings().getTaxiCompanyId()
        // Overwrites any taxiCompanyId key already present in the serialized request.
        map.put("taxiCompanyId", taxiCompanyId)

        return api.postBook(map)
                .compose(RxStatefulLoadingTransformer(Func1<Response<BookingResponse>, Observable<out State>> { response -> Observable.just(FetchingError(Exception(response.message()))) }))
                .subscribeOn(iOScheduler)
                .replay()
                .autoConnect()
    }

    /**
     * Emits nothing when the content is not a BookingResponse.
     */
    override fun getBookingResponse(fetchingComplete: FetchingComplete<*>): Observable<BookingResponse> {
        return Observable.just(fetchingComplete)
                .filter { complete -> complete.getContent() is BookingResponse }
                .map { complete -> complete.getContent() as BookingResponse }
                .subscribeOn(iOScheduler)
    }
}
