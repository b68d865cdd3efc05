/*
 * Declares the operations the messaging layer needs from storage and network: posting a refreshed
 * push token and persisting a received notification.
 */
package uk.co.beldanor.lib.fcm

import rx.Observable
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State
import uk.co.beldanor.lib.db.entities.NotificationMessage

interface FCMRepository {

    fun postRefreshedToken(token : String) : Observable<State>

    fun saveBookingToDB(notificationMessage: NotificationMessage) : Observable<NotificationMessage>

}
