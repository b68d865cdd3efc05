/*
 * Declares the binding points of a booking screen as an RxJava 1 contract. Methods returning
 * Observable are sources that the view emits: load triggers and button clicks. Methods returning
 * Func1<Observable<T>, Subscription> are sinks: whoever wires the screen passes in a stream and
 * gets back the Subscription, which it must keep so it can unsubscribe. Each load and the booking
 * call has a matching FetchingStart and FetchingError sink for progress and failure.
 */
package uk.co.beldanor.lib.activities.booking

import kotlin.Pair

import rx.Observable
import rx.Subscription
import rx.functions.Func1

import uk.co.beldanor.lib.activities.booking.api.model.BookingRequest
import uk.co.beldanor.lib.activities.booking.api.model.BookingResponse
import uk.co.beldanor.lib.activities.booking.api.model.PaymentMethod
import uk.co.beldanor.lib.activities.promos.PromoViewModel
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.utils.ZoneInfo

/**
 * Interface from "Presenter" in terms of MVI architecture.
 * This basically will contain every possible "binding" point
 * between this View and [BookingPresenter]
 *
 */
interface BookingView {

    // INIT LOAD INFO

    fun loadZoneInfo(): Observable<Pair<Double, Double>>

    /**
     * Emits Void, so only the fact that an item was emitted matters and it carries no data.
     */
    fun loadVehicleTypeList(): Observable<Void>

    /**
     * Like the vehicle type trigger, this is a pure signal with no payload.
     */
    fun loadICabbiPayList(): Observable<Void>

    fun loadPromotionList(): Observable<Void>

    // INIT LOAD INFO OBSERVERS

    fun showLoadZoneInfoStarted(): Func1<Observable<FetchingStart>, Subscription>

    /**
     * This pairs with the Started sink above, so a screen that shows progress on start should
     * clear it here on error.
     */
    fun showLoadZoneInfoError(): Func1<Observable<FetchingError>, Subscription>

    fun showLoadVehicleTypeListStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showLoadVehicleTypeListError(): Func1<Observable<FetchingError>, Subscription>

    fun showLoadPaymentListStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showLoadPaymentListError(): Func1<Observable<FetchingError>, Subscription>

    fun showLoadPromotionListStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showLoadPromotionListError(): Func1<Observable<FetchingError>, Subscription>

    // SHOW INFO

    fun showZoneInfo(): Func1<Observable<ZoneInfo>, Subscription>

    /**
     * This takes the same ZoneInfo type as showZoneInfo, so the type alone does not separate the
     * two cases; where the streams are wired decides which items reach which sink.
     */
    fun showNoZoneInfo(): Func1<Observable<ZoneInfo>, Subscription>

    /**
     * This receives the list itself rather than a Void, so the view can inspect what was
     * delivered.
     */
    fun showEmptyPaymentList(): Func1<Observable<List<PaymentMethod>>, Subscription>

    fun showDefaultPaymentMethod(): Func1<Observable<PaymentMethod>, Subscription>

    fun showChooseVehicleDialog(): Func1<Observable<Void>, Subscription>

    fun showPromotionList(): Func1<Observable<List<PromoViewModel>>, Subscription>

    fun showEmptyPromotionList(): Func1<Observable<List<PromoViewModel>>, Subscription>

    // CLICK BUTTONS

    fun onICabbiPayCardClicked(): Observable<BookingRequest>

    /**
     * Both click streams emit a full BookingRequest, so the view must build the request before
     * emitting.
     */
    fun onOtherPayClicked(): Observable<BookingRequest>

    // SHOW BOOKING RESULT OBSERVERS

    fun showBookingStarted(): Func1<Observable<FetchingStart>, Subscription>

    fun showBookingError(): Func1<Observable<FetchingError>, Subscription>

    fun showBookingSuccess(): Func1<Observable<BookingResponse>, Subscription>

    /**
     * Unlike showBookingSuccess, this pairs the response with the PaymentMethod that was used.
     */
    fun showICabbiPayBookingSuccess(): Func1<Observable<Pair<BookingResponse, PaymentMethod>>, Subscription>

}
