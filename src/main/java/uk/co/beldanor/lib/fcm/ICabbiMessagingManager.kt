/*
 * Connects an ICabbiMessagingInstructor's streams to the repositories. Refreshed tokens are posted
 * once the user's phone is verified, and received notifications are saved to the database and
 * displayed only when saving yields a dbId above -1. bind gathers both chains into a single
 * CompositeSubscription, so the caller can end them together.
 */
package uk.co.beldanor.lib.fcm

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository

// dbId of a message that could not be stored
private const val MESSAGE_NOT_SAVED_TO_DB_NUMBER = -1

class ICabbiMessagingManager(private val credentialsRepository: CredentialsRepository,
                             private val fcmRepository: FCMRepository) {

    fun bind(iCabbiMessagingInstructor: ICabbiMessagingInstructor): Subscription {

        val compositeSubscription = CompositeSubscription()

        val onTokenRefreshed = iCabbiMessagingInstructor.onTokenRefreshed()

        // combineLatest keeps the newest token, so a token that arrives before verification is
        // posted as soon as true arrives. Example: token A, then true, posts A; a later token B
        // posts B; a repeated true posts B again.
        val postRefreshedTokenResult =
                Observable
                        .combineLatest(credentialsRepository.hasUserVerifiedPhone().filter { it },
                                onTokenRefreshed, { _, s -> s }) //ignore first part of combine latest, we only need second part which includes refreshed token.
                        .flatMap { token ->
                            fcmRepository.postRefreshedToken(token)
                        }

        compositeSubscription.add(postRefreshedTokenResult.subscribe())


        val onNotificationReceivedResult = iCabbiMessagingInstructor.onNotificationReceived()
                .flatMap { message -> fcmRepository.saveBookingToDB(message) }

        compositeSubscription.add(RxUi.bind(
                onNotificationReceivedResult.filter { it.dbId > MESSAGE_NOT_SAVED_TO_DB_NUMBER },
                iCabbiMessagingInstructor.showNotification()))

        return compositeSubscription
    }
}
