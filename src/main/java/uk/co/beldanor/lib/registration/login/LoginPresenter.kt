/*
 * Drives the login form. Each Next click is checked against the latest email and password text,
 * and invalid fields are reported to the view. Only a click with both fields valid starts a
 * repository login, whose state events go to the view's loading, error and success handlers.
 * Everything subscribed here is gathered into one CompositeSubscription, which the caller must
 * unsubscribe.
 */
package uk.co.beldanor.lib.registration.login

import kotlin.Pair

import rx.Subscription
import rx.functions.Func3
import rx.subscriptions.CompositeSubscription

import uk.co.beldanor.lib.common.rx.filters.FilterNotNull
import uk.co.beldanor.lib.common.rx.filters.FilterNull
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.common.EmailValidator
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository

class LoginPresenter(private val credentialsRepository: CredentialsRepository) {

    infix fun bind(view: LoginView): Subscription {
        val subscription = CompositeSubscription()
        val emailTextChanges = view.emailTextChanged()
        val passwordTextChanges = view.passwordTextChanged()

        // share lets the email, password and login chains reuse one click subscription instead of
        // each registering its own.
        val onNextClicked = view.onNextClicked().share()
        // Emits the latest email on each click, or null when it is invalid
        val email = onNextClicked.withLatestFrom(emailTextChanges, { _, email ->
            if (!EmailValidator.isEmailValid(email)) {
                null
            } else {
                email
            }
        }).share()

        // FilterNull keeps only the null items, that is, clicks made with an invalid email.
        subscription.add(RxUi.bind(email.filter(FilterNull()), view.showEmailInvalid()))

        // Emits the latest password on each click, or null when it is blank
        val password = onNextClicked.withLatestFrom(passwordTextChanges, { _, password ->
            if (password.isNullOrBlank()) {
                null
            } else {
                password
            }
        })

        subscription.add(RxUi.bind(password.filter(FilterNull()), view.showPasswordInvalid()))

        // Pairs each click with that click's email and password, or null when either is invalid,
        // and drops the nulls, so a click with an invalid field starts no login.
        val loginFlow = onNextClicked
                .withLatestFrom(email, password,
                        Func3<Void?, CharSequence?, CharSequence?, Pair<String, String>?>
                        { _, email, password -> if (email == null || password == null) null else Pair(email.toString(), password.toString()) })
                .filter(FilterNotNull())
                .flatMap {
                    credentialsRepository.loadLogin(it!!.first, it.second)
                }
                .share()

        // loginFlow is shared, so these three ofType filters do not each start their own loadLogin
        // call per click.
        subscription.add(RxUi.bind(loginFlow.ofType(FetchingStart::class.java), view.showLoadingLogin()))
        subscription.add(RxUi.bind(loginFlow.ofType(FetchingError::class.java), view.showErrorLogin()))
        subscription.add(RxUi.bind(loginFlow.ofType(FetchingComplete::class.java), view.showSuccessfulLogin()))

        return subscription
    }
}
