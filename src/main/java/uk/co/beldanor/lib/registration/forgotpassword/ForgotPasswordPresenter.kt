/*
 * Connects a ForgotPasswordView's email and click streams to email validation and a password-reset
 * request, then binds each outcome back to the view. All of the wiring happens inside bind, and
 * unsubscribing the returned CompositeSubscription tears down all four bindings.
 */
package uk.co.beldanor.lib.registration.forgotpassword

import rx.Subscription
import rx.subscriptions.CompositeSubscription

import uk.co.beldanor.lib.common.rx.filters.FilterNotNull
import uk.co.beldanor.lib.common.rx.filters.FilterNull
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.common.EmailValidator
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository

class ForgotPasswordPresenter(private val credentialsRepository: CredentialsRepository) {
    fun bind(view: ForgotPasswordView): Subscription {
        val subscription = CompositeSubscription()

        val emailTextChanges = view.emailTextChanged()
        // share gives both the validation chain and the reset chain a single underlying click
        // subscription.
        val sendClicks = view.onSendClicked()
                .share()

        // On each click this takes the latest text and emits it if EmailValidator accepts it, or
        // null if not. Clicks made before any text event emit nothing.
        val emailTextValidation = sendClicks.withLatestFrom(emailTextChanges, { _, email -> if (EmailValidator.isEmailValid(email)) email else null })
                .share()

        subscription.add(RxUi.bind(emailTextValidation.filter(FilterNull<CharSequence>()), view.showEmailInvalid()))

        // Pairs each click with that click's address, drops it when the address is invalid and
        // flattens in the repository's state stream, whose completion carries the address sent.
        // share lets the three ofType bindings below watch one request instead of each starting
        // its own.
        val resetPassword = sendClicks
                .withLatestFrom(emailTextValidation, { _, email -> email?.toString() })
                .filter(FilterNotNull<String>())
                .flatMap { email ->
                    credentialsRepository.loadResetPassword(email!!)
                            .map { state -> if (state is FetchingComplete<*>) FetchingComplete(email) else state }
                }
                .share()

        subscription.add(RxUi.bind(resetPassword.ofType(FetchingStart::class.java), view.showLoadingReset()))
        subscription.add(RxUi.bind(resetPassword.ofType(FetchingError::class.java), view.showErrorReset()))
        subscription.add(RxUi.bind(resetPassword.ofType(FetchingComplete::class.java), view.showSuccessfulReset()))

        return subscription
    }
}
