/*
 * Validates the sign-up form on every Next click and drives the sign-up request from the result.
 * Each click samples the latest text of every field, and each check emits the text when it passes
 * or null when it fails. Nulls go to the view's error actions, and non-null values feed later
 * checks. Once name, email and a matching password have passed on the same click, they go to the
 * repository, whose states are routed to the view by type.
 */
package uk.co.beldanor.lib.registration.signup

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
import uk.co.beldanor.lib.registration.common.PasswordValidator
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository

/**
 * Both bounds are inclusive: a trimmed name of 3 or of 49 characters passes, while one of 2 or 50
 * fails.
 */
private const val MIN_CHARACTER_AMOUNT = 3

private const val MAX_CHARACTER_AMOUNT = 49

class SignUpPresenter constructor(private val credentialsRepository: CredentialsRepository) {

  /**
   * Returns one composite holding all view bindings; the caller owns it and must unsubscribe it to
   * end them.
   */
  fun bind(view: SignUpView): Subscription {
    val subscription = CompositeSubscription()

    val nameChanged = view.nameTextChanged()
    val emailChanged = view.emailTextChanged()
    val passwordChanged = view.passwordTextChanged()
    val confirmPasswordChanged = view.confirmPasswordTextChanged()

    // Shared so that every check below rides one click subscription instead of each subscribing to
    // the button separately.
    val clicksShared = view.onNextClicked()
        .share()

    // A trimmed name must be between MIN_CHARACTER_AMOUNT and MAX_CHARACTER_AMOUNT characters long
    val nameCorrect = clicksShared.withLatestFrom(nameChanged) { _, name ->
      return@withLatestFrom if (name.trim().length in MIN_CHARACTER_AMOUNT..MAX_CHARACTER_AMOUNT) name else null
    }
    subscription.add(
        RxUi.bind(
            nameCorrect.filter(FilterNull()),
            view.showNameInvalid()
        )
    )

    val emailCorrect = clicksShared.withLatestFrom(emailChanged) { _, email ->
      return@withLatestFrom if (EmailValidator.isEmailValid(email)) email else null
    }
        .share()
    subscription.add(
        RxUi.bind(
            emailCorrect.filter(FilterNull()),
            view.showEmailInvalid()
        )
    )

    val passwordCorrect = clicksShared.withLatestFrom(passwordChanged) { _, password ->
      return@withLatestFrom if (PasswordValidator.isPasswordValid(password)) password else null
    }
        .share()
    subscription.add(
        RxUi.bind(
            passwordCorrect.filter(FilterNull()),
            view.showPasswordInvalid()
        )
    )

    // Uses the most recent valid password as the reference and emits it when the confirmation text
    // matches, otherwise null. The comparison is exact and case-sensitive, so "Pass" against
    // "pass" yields null.
    val confirmPasswordCorrect = clicksShared
        .withLatestFrom(
            passwordCorrect.filter(FilterNotNull()),
            confirmPasswordChanged,
            Func3<Void, CharSequence?, CharSequence, CharSequence?> { _, password, confirmPassword ->
              return@Func3 if (password.toString() != confirmPassword.toString()) null else password
            }
        )
        .share()
    subscription.add(
        RxUi.bind(
            confirmPasswordCorrect.filter(FilterNull()),
            view.showPasswordsDoNotMatch()
        )
    )

    // Each click takes that click's name, email, password and confirmation checks and is dropped
    // when any of them is null, so no request is sent unless name, email and a matching valid
    // password have all passed on this click.
    val fetchingComplete = clicksShared
        .withLatestFrom(
            nameCorrect,
            emailCorrect,
            passwordCorrect,
            confirmPasswordCorrect
        ) { _, nameCorrectFilter, emailCorrectFilter, passwordCorrectFilter, confirmPasswordFilter ->
          return@withLatestFrom if (nameCorrectFilter == null || emailCorrectFilter == null ||
              passwordCorrectFilter == null || confirmPasswordFilter == null) null else Triple(
              nameCorrectFilter.toString(),
              emailCorrectFilter.toString(),
              confirmPasswordFilter.toString()
          )
        }
        .filter(FilterNotNull())
        .flatMap { credentialsRepository.loadSignUp(it!!.first, it.second, it.third) }
        .share()

    subscription.add(
        RxUi.bind(
            fetchingComplete.ofType(FetchingStart::class.java),
            view.showLoadingSignUp()
        )
    )

    subscription.add(
        RxUi.bind(
            fetchingComplete.ofType(FetchingError::class.java),
            view.showErrorSignUp()
        )
    )

    subscription.add(
        RxUi.bind(
            fetchingComplete.ofType(FetchingComplete::class.java),
            view.showSuccessfulSignUp()
        )
    )

    return subscription
  }

}
