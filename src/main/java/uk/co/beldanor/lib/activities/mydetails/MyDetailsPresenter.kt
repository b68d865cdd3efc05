/*
 * Wires the my-details screen into one reactive chain. Name edits show an empty-name error and
 * also supply the latest non-empty name. Each save click fetches the FCM token, pairs it with that
 * name and requests a profile update. The update's start, error and complete states each go to
 * their own view renderer, and only completion saves the details locally. Everything subscribed is
 * gathered into one returned subscription.
 */
package uk.co.beldanor.lib.activities.mydetails

import rx.Subscription
import rx.subscriptions.CompositeSubscription
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository
import uk.co.beldanor.lib.registration.userprofile.UserProfileRepository

class MyDetailsPresenter(private val userProfileRepository : UserProfileRepository,
                         private val credentialsRepository: CredentialsRepository) {

    fun bind(view: MyDetailsView): Subscription {
        val disposables = CompositeSubscription()

        // Shared so the empty and non-empty filters below use a single subscription to the text
        // source.
        val nameTextChanged = view.onNameTextChanged().share()

        disposables.add(RxUi.bind(nameTextChanged
                .filter { it.isNullOrEmpty() }, view.showNameEmptyError()))


        val nameInputted = nameTextChanged
                .filter { !it.isNullOrEmpty() }.share()

        // withLatestFrom drops save clicks until a non-empty name has been typed, so saving with a
        // blank or untouched field does nothing.
        val fcmTokenOnSave = view.onSaveClicked()
                .withLatestFrom(nameInputted) { _, _ -> }
                .flatMap { credentialsRepository.getFCMToken() }

        // The name is read again after the token arrives, so text typed while the token loads is
        // the text sent.
        val updateDetails = fcmTokenOnSave
                .withLatestFrom(nameInputted) { token, name -> Pair(token, name.toString()) }
                .flatMap { pair -> userProfileRepository.loadUpdateDetails(fcmToken = pair.first, name = pair.second) }
                .share()


        disposables.add(RxUi.bind(updateDetails.ofType(FetchingStart::class.java),
                view.showUpdateDetailsStarted()))

        disposables.add(RxUi.bind(updateDetails.ofType(FetchingError::class.java),
                view.showUpdateDetailsError()))

        val detailsSaved = updateDetails
                .ofType(FetchingComplete::class.java)
                .flatMap { userProfileRepository.saveUserDetails(fetchingComplete = it, isRegistering = false) }

        disposables.add(RxUi.bind(detailsSaved, view.showUpdateDetailsComplete()))

        // Unsubscribing this one CompositeSubscription tears down every binding made here.
        return disposables
    }
}
