/*
 * Implements FCMRepository on a given IO scheduler. Token posting builds a request from app
 * settings plus the token, sends it through FCMApi and maps the call into loading States. Saving a
 * notification first updates the booking it refers to, by message type, and then inserts the
 * message and emits the stored result.
 */
package uk.co.beldanor.lib.fcm

import rx.Observable
import rx.Scheduler
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.RxStatefulLoadingTransformer
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.db.AmberDataHelper
import uk.co.beldanor.lib.db.entities.NotificationMessage
import uk.co.beldanor.lib.fcm.api.FCMApi
import uk.co.beldanor.lib.fcm.enums.PushNotificationType

class FCMRepositoryImpl(private val api : FCMApi, private val iOScheduler: Scheduler) : FCMRepository {

    override fun postRefreshedToken(token : String) : Observable<State> {

        val request = HashMap<String,String>()
        request["uuid"] = AmberApp.getSettings().obtainUuid()
        request["notificationDeviceId"] = token
        request["os"] = "0"
        request["osVersion"] = AmberApp.getSettings().osVersion

        return api.postFCMToken(request)
                .compose(RxStatefulLoadingTransformer<Void> {
                    // The lambda passed to the transformer always yields one FetchingError around
                    // a bare Exception, so no detail of the underlying cause reaches subscribers.
                    Observable.just(FetchingError(Exception()))
                })
                .subscribeOn(iOScheduler)
                .replay()
                .autoConnect()
    }

    override fun saveBookingToDB(notificationMessage : NotificationMessage): Observable<NotificationMessage> {
        return Observable.create(Observable.OnSubscribe<NotificationMessage> {
            // The two type checks are independent; a message of any other type is only inserted,
            // with no booking update.
            if (PushNotificationType.BOOKING_CANCEL == notificationMessage.type) {
                AmberDataHelper.markBookingCanceled(notificationMessage.bookingReference)
            }

            if (PushNotificationType.BOOKING_COMPLETE == notificationMessage.type) {
                AmberDataHelper.markBookingComplete(notificationMessage.bookingReference)
            }

            // Emits whatever insertMessage returns; ICabbiMessagingManager relies on its dbId to
            // decide whether to show a notification.
            it.onNext(AmberDataHelper.insertMessage(notificationMessage))
        })
                .subscribeOn(iOScheduler)
    }

}
