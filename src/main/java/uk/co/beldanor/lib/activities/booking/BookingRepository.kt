/*
 * Declares the data operations the booking presenter calls. Each load method returns a State
 * stream that reports start, error and completion. Each get or save method takes a
 * FetchingComplete from such a stream and extracts or persists its payload. Callers chain each
 * load into its matching get or save.
 */
package uk.co.beldanor.lib.activities.booking

import rx.Observable
import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest
import uk.co.beldanor.lib.activities.booking.api.model.BookingResponse
import uk.co.beldanor.lib.activities.booking.api.model.PaymentMethod
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State

interface BookingRepository {
    fun loadVehicleTypeList(): Observable<State>
    fun loadGetICabbiPayments(): Observable<State>
    fun loadPostBook(bookingRequest: BookingRequest): Observable<State>
    fun saveVehicleTypeList(fetchingComplete: FetchingComplete<*>): Observable<Void>
    fun getPaymentMethodList(fetchingComplete: FetchingComplete<*>): Observable<List<PaymentMethod>>
    fun getDefaultPaymentMethod(paymentMethodList: List<PaymentMethod>): Observable<PaymentMethod>
    fun getBookingResponse(fetchingComplete: FetchingComplete<*>): Observable<BookingResponse>
}
