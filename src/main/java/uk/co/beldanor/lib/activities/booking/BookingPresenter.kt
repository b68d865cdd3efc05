/*
 * Wires a booking screen's triggers to loads for promotions, vehicle types, zone info, payment
 * methods and booking posts, and routes each load's State stream to view callbacks. Each view
 * trigger is flatMapped into a load that emits FetchingStart, FetchingError or FetchingComplete
 * states. Start and error states go straight to the view's progress and error callbacks. Complete
 * states are turned into displayable data by a second repository or service call. Every binding is
 * collected into one CompositeSubscription, and unsubscribing it tears all of them down.
 */
package uk.co.beldanor.lib.activities.booking

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.activities.promos.PromotionService
import uk.co.beldanor.lib.common.rx.filters.FilterListEmpty
import uk.co.beldanor.lib.common.rx.filters.FilterListNotEmpty
import uk.co.beldanor.lib.common.rx.filters.FilterNotNull
import uk.co.beldanor.lib.common.rx.filters.FilterNull
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.zone.ZoneRepository

class BookingPresenter(
        private val promotionService: PromotionService,
        private val bookingRepository: BookingRepository,
        private val zoneRepository: ZoneRepository
) {
    fun bind(view: BookingView, taxiCompanyId: String, uuid: String): Subscription {
        val subscription = CompositeSubscription()

        // share() makes the start, error and complete branches below use one upstream
        // subscription, so each trigger fires a single promotion request instead of one request
        // per ofType branch.
        val observablePromoList = view.loadPromotionList()
                .flatMap { promotionService.loadPromoList(taxiCompanyId, uuid) }
                .share()

        subscription.add(RxUi.bind(observablePromoList.ofType(FetchingStart::class.java), view.showLoadPromotionListStarted()))
        subscription.add(RxUi.bind(observablePromoList.ofType(FetchingError::class.java), view.showLoadPromotionListError()))

        // Shared because both the empty and the non-empty filter subscribe to it; an empty list
        // goes to the empty-list callback, otherwise the list goes to showPromotionList.
        val observablePromoViewModelList = observablePromoList.ofType(FetchingComplete::class.java)
                .flatMap { complete ->
                    promotionService.getPromotionViewModelList(complete)
                }
                .share()

        subscription.add(RxUi.bind(observablePromoViewModelList.filter(FilterListEmpty()), view.showEmptyPromotionList()))
        subscription.add(RxUi.bind(observablePromoViewModelList.filter(FilterListNotEmpty()), view.showPromotionList()))

        val observableVehicleTypeList = view.loadVehicleTypeList()
                .flatMap { bookingRepository.loadVehicleTypeList() }
                .share()

        subscription.add(RxUi.bind(observableVehicleTypeList.ofType(FetchingStart::class.java), view.showLoadVehicleTypeListStarted()))
        subscription.add(RxUi.bind(observableVehicleTypeList.ofType(FetchingError::class.java), view.showLoadVehicleTypeListError()))

        // Not shared because it has only one subscriber; the choose-vehicle dialog is shown after
        // the fetched list has been saved, not when the fetch completes.
        val observableVehicleTypeListSaved = observableVehicleTypeList.ofType(FetchingComplete::class.java)
                .flatMap { complete -> bookingRepository.saveVehicleTypeList(complete) }

        subscription.add(RxUi.bind(observableVehicleTypeListSaved, view.showChooseVehicleDialog()))

        // The view emits a coordinate pair, and its first and second values are passed to the zone
        // lookup in that order.
        val observableZoneInfoResponse = view.loadZoneInfo()
                .flatMap { latLng -> zoneRepository.loadGetZoneInfo(latLng.first, latLng.second) }
                .share()

        subscription.add(RxUi.bind(observableZoneInfoResponse.ofType(FetchingStart::class.java), view.showLoadZoneInfoStarted()))
        subscription.add(RxUi.bind(observableZoneInfoResponse.ofType(FetchingError::class.java), view.showLoadZoneInfoError()))

        val observableZoneInfo = observableZoneInfoResponse.ofType(FetchingComplete::class.java)
                .flatMap { complete -> zoneRepository.getZoneInfo(complete) }
                .share()

        // Splits the zone info result on nullness between the no-zone callback and the
        // zone-details callback.
        subscription.add(RxUi.bind(observableZoneInfo.filter(FilterNull()), view.showNoZoneInfo()))
        subscription.add(RxUi.bind(observableZoneInfo.filter(FilterNotNull()), view.showZoneInfo()))

        val observableICabbiPaymentsResponse = view.loadICabbiPayList()
                .flatMap { bookingRepository.loadGetICabbiPayments() }
                .share()

        subscription.add(RxUi.bind(observableICabbiPaymentsResponse.ofType(FetchingStart::class.java), view.showLoadPaymentListStarted()))
        subscription.add(RxUi.bind(observableICabbiPaymentsResponse.ofType(FetchingError::class.java), view.showLoadPaymentListError()))

        val observablePaymentMethodList = observableICabbiPaymentsResponse.ofType(FetchingComplete::class.java)
                .flatMap { complete -> bookingRepository.getPaymentMethodList(complete) }
                .share()

        // A non-empty payment list is not shown as a whole; it is reduced to its default method
        // below.
        subscription.add(RxUi.bind(observablePaymentMethodList.filter(FilterListEmpty()), view.showEmptyPaymentList()))


        // Shared because the default-method binding and both withLatestFrom calls below subscribe
        // to it.
        val observableDefaultPaymentMethod = observablePaymentMethodList.filter(FilterListNotEmpty())
                .flatMap { paymentMethodList -> bookingRepository.getDefaultPaymentMethod(paymentMethodList) }
                .share()

        subscription.add(RxUi.bind(observableDefaultPaymentMethod, view.showDefaultPaymentMethod()))

        // withLatestFrom drops card clicks made before any default payment method has been
        // emitted; after that, each click uses the most recent default.
        val requestObservable = view.onICabbiPayCardClicked()
                .withLatestFrom(observableDefaultPaymentMethod, { bookingRequest, paymentMethod ->
                    bookingRequest.paymentIx = paymentMethod.userPaymentMethodIx
                    // The request is mutated in place, so the object emitted by the view carries
                    // the default method's index when it is posted.
                    bookingRequest
                })
                .flatMap { bookingRequest -> bookingRepository.loadPostBook(bookingRequest) }
                .share()

        // The card booking and the other-payment booking both report start and error to the same
        // booking progress and error callbacks.
        showBookingProgress(requestObservable, subscription, view)

        val responseObservable = requestObservable.ofType(FetchingComplete::class.java)
                .flatMap { complete -> bookingRepository.getBookingResponse(complete) }

        // Each booking response is paired with the latest default payment method, so the success
        // callback receives both values.
        subscription.add(RxUi.bind(responseObservable.withLatestFrom(observableDefaultPaymentMethod, { bookingResponse, paymentMethod -> bookingResponse to paymentMethod }), view.showICabbiPayBookingSuccess()))


        // Unlike the card path, this request is posted as the view emitted it, and no payment
        // index is filled in here.
        val otherPayRequestObservable = view.onOtherPayClicked()
                .flatMap { bookingRequest -> bookingRepository.loadPostBook(bookingRequest) }
                .share()

        showBookingProgress(otherPayRequestObservable, subscription, view)

        val otherPayResponseObservable = otherPayRequestObservable.ofType(FetchingComplete::class.java)
                .flatMap { complete -> bookingRepository.getBookingResponse(complete) }

        subscription.add(RxUi.bind(otherPayResponseObservable, view.showBookingSuccess()))

        return subscription
    }

    /**
     * Binds one booking path's start and error states to the booking progress and error callbacks,
     * adding both bindings to the caller's composite.
     */
    private fun showBookingProgress(loadBooking: Observable<State>, subscription: CompositeSubscription, view: BookingView) {
        subscription.add(RxUi.bind(loadBooking.ofType(FetchingStart::class.java), view.showBookingStarted()))
        subscription.add(RxUi.bind(loadBooking.ofType(FetchingError::class.java), view.showBookingError()))
    }
}
