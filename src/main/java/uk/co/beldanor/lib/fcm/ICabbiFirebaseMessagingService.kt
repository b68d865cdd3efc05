/*
 * Bridges Firebase Cloud Messaging callbacks into Rx streams. New tokens and parsed notification
 * payloads are pushed into two PublishSubjects, which this service exposes as an
 * ICabbiMessagingInstructor. In onCreate the lazily built ICabbiMessagingManager binds to these
 * streams, posting tokens and storing messages on the IO scheduler, then calls back through
 * showNotification to display each stored message. onDestroy completes both subjects.
 */
package uk.co.beldanor.lib.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import rx.Observable
import rx.Subscription
import rx.functions.Action1
import rx.functions.Func1
import rx.schedulers.Schedulers
import rx.subjects.PublishSubject
import rx.subscriptions.CompositeSubscription
import timber.log.Timber
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.db.entities.NotificationMessage
import uk.co.beldanor.lib.fcm.api.FCMApi
import uk.co.beldanor.lib.fcm.utils.NotificationUtilities
import uk.co.beldanor.lib.networking.ICabbiServiceProvider
import uk.co.beldanor.lib.registration.credentials.CredentialsRepositoryImpl

class ICabbiFirebaseMessagingService : FirebaseMessagingService(), ICabbiMessagingInstructor {

    /**
     * PublishSubject keeps no earlier values, so only tokens and messages emitted after the
     * manager subscribes in onCreate are handled.
     */
    private val onTokenRefreshedSubject = PublishSubject.create<String>()
    private val onNotificationReceivedSubject = PublishSubject.create<NotificationMessage>()
    private val compositeSubscription = CompositeSubscription()

    /**
     * Created on first access, which happens in onCreate, so this service is passed as the context
     * for building the API.
     */
    private val iCabbiMessagingManager by lazy {

        val credentialsRepository = CredentialsRepositoryImpl(Schedulers.io())

        val api = ICabbiServiceProvider.createService(FCMApi::class.java, this, false)

        val fcmRepository = FCMRepositoryImpl(api, Schedulers.io())


        ICabbiMessagingManager(credentialsRepository, fcmRepository)

    }

    override fun onCreate() {
        super.onCreate()

        // All subscriptions are tied to the service lifetime; onDestroy ends their input.
        compositeSubscription.add(iCabbiMessagingManager.bind(this))
    }

    override fun onDestroy() {
        super.onDestroy()

        // The subjects are completed rather than the subscriptions cancelled, so a token post or a
        // message storage and notification still in flight when the service stops is finished.
        onTokenRefreshedSubject.onCompleted()
        onNotificationReceivedSubject.onCompleted()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage?) {

        Timber.d("From: " + remoteMessage?.from)
        // Check if message contains a data payload.
        if (remoteMessage?.data != null) {
            Timber.d("Message data payload: " + remoteMessage.data)

            // additional_info
            try {
                // The data map is turned into a JSON tree only to read the additional_info entry,
                // which is itself a JSON string and is parsed a second time into
                // NotificationMessage.
                val jsonObject = Gson().toJsonTree(remoteMessage.data)
                val additionalInfoString = jsonObject.asJsonObject.get("additional_info")?.asString
                // Payloads without additional_info emit nothing to the manager.
                if (additionalInfoString != null) {
                    val additionalInfo: NotificationMessage = Gson().fromJson(additionalInfoString, NotificationMessage::class.java)
                    onNotificationReceivedSubject.onNext(additionalInfo)
                }
            } catch (e: Exception) {
                // Any parsing failure is logged and that message is dropped, so nothing reaches
                // the notification subject for it.
                Timber.e(e)


            }

        }

        // Check if message contains a notification payload.
        if (remoteMessage?.notification != null) {

            Timber.d("Message Notification Body: " + remoteMessage.notification!!.body)
        }

    }

    /**
     * Each token goes to the subject; the manager holds it until the phone is verified and then
     * posts it.
     */
    override fun onNewToken(newToken: String?) {

        Timber.d("Refreshed token: " + newToken)

        //inform receivers that we have a refreshed token.

        onTokenRefreshedSubject.onNext(newToken)
    }


    /**
     * asObservable hides the subject, so consumers can subscribe but cannot emit tokens
     * themselves.
     */
    override fun onTokenRefreshed(): Observable<String> = onTokenRefreshedSubject.asObservable()

    override fun onNotificationReceived(): Observable<NotificationMessage> = onNotificationReceivedSubject.asObservable()

    /**
     * For every message in the stream it receives, the returned function first builds the
     * notification and then calls notifyNotificationReceived.
     */
    override fun showNotification(): Func1<Observable<NotificationMessage>, Subscription> = RxUi.ui(Action1 {
        NotificationUtilities.generateNotification(this, it)
        NotificationUtilities.notifyNotificationReceived(this)
    })

}
