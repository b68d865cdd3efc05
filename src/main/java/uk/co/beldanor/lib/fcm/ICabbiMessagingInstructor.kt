/*
 * Contract the messaging manager binds to: streams of received notifications and refreshed tokens,
 * plus a function that displays a notification stream.
 */
package uk.co.beldanor.lib.fcm

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.db.entities.NotificationMessage

interface ICabbiMessagingInstructor {

    fun onNotificationReceived(): Observable<NotificationMessage>

    fun onTokenRefreshed(): Observable<String>

    fun showNotification(): Func1<Observable<NotificationMessage>, Subscription>

}
