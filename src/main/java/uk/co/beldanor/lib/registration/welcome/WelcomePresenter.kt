/*
 * Supplies WelcomeActivity's binding: bind returns a CompositeSubscription that the caller owns
 * and must unsubscribe.
 */
package uk.co.beldanor.lib.registration.welcome

import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository

class WelcomePresenter(
    private val credentialsRepository: CredentialsRepository
) {

  fun bind(view: WelcomeView): Subscription {
    val subscriptions = CompositeSubscription()

    return subscriptions

  }

}
