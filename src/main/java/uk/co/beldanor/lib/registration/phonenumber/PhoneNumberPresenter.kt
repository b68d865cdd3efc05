/*
 * Drives a phone-number verification screen with RxJava 1 streams. Clicks, text and entered codes
 * from PhoneNumberView become repository fetches, and each fetch's FetchingStart, FetchingError
 * and FetchingComplete states are routed to view actions. Sending a code completes either with an
 * instant PhoneAuthCredential or with an SMS sent; before the credential is linked, the account is
 * checked for an existing phone link, which is unlinked first. Each successful link path feeds
 * registerAfterPhoneValidation, which runs account setup and then routes the user. Every binding
 * is added to one CompositeSubscription, so unsubscribing it stops them all.
 */
package uk.co.beldanor.lib.registration.phonenumber

import android.app.Activity

import com.google.firebase.auth.FirebaseAuthUserCollisionException
import com.google.firebase.auth.PhoneAuthCredential

import rx.Observable
import rx.Subscription
import rx.subscriptions.CompositeSubscription

import uk.co.beldanor.lib.common.rx.filters.FilterNotNull
import uk.co.beldanor.lib.common.rx.filters.FilterNull
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.ui.RxUi
import uk.co.beldanor.lib.registration.credentials.CredentialsRepository
import uk.co.beldanor.lib.registration.credentials.PROVIDER_PHONE
import uk.co.beldanor.lib.registration.permission.PermissionRepository
import uk.co.beldanor.lib.registration.userprofile.UserProfileRepository

/**
 * Holds only the three repositories; each bind call builds a fresh, independent set of streams
 * over them.
 */
class PhoneNumberPresenter(
        private val credentialsRepository: CredentialsRepository,
        private val userProfileRepository: UserProfileRepository,
        private val permissionRepository: PermissionRepository
) {

    /**
     * Returns the composite of every binding made here and in registerAfterPhoneValidation. The
     * activity is passed only to the verify and resend calls.
     */
    fun bind(view: PhoneNumberView, activity: Activity): Subscription {
        val subscriptions = CompositeSubscription()

        val phoneTextChanged = view.phoneTextChanged()

        // share() lets validPhoneStream and sendCodeStream both observe one upstream subscription
        // to the click source instead of subscribing to it separately.
        val sendClicked = view.onSendClicked()
                .share()

        // Each click takes the most recent phone text, turning empty or null text into null. For
        // example, empty text and then a click emits null. A click before any text has been
        // emitted produces nothing, because withLatestFrom has no latest value yet.
        // onBackpressureDrop discards clicks that arrive while downstream cannot accept them.
        val validPhoneStream = sendClicked
                .onBackpressureDrop()
                .withLatestFrom(phoneTextChanged, { _, phone -> if (phone.isNullOrEmpty()) null else phone })
                .share()


        subscriptions.add(RxUi.bind(validPhoneStream.filter(FilterNull()), view.showPhoneInvalid()))

        // Pairs each click with that click's phone from validPhoneStream and drops it when null, so
        // an empty phone never reaches loadVerifyPhoneNumber.
        val sendCodeStream = sendClicked
                .onBackpressureDrop()
                .withLatestFrom(validPhoneStream, { _, phone -> phone?.toString() })
                .filter(FilterNotNull())
                .flatMap { credentialsRepository.loadVerifyPhoneNumber(it!!, activity) }
                .share()

        // The send request's loading and failure states drive the phone-verification indicators.
        // Success is split below by the content type.
        subscriptions.add(RxUi.bind(sendCodeStream.ofType(FetchingStart::class.java), view.showLoadingVerifyPhone()))
        subscriptions.add(RxUi.bind(sendCodeStream.ofType(FetchingError::class.java), view.showErrorVerifyPhone()))

        // A completed send whose content is a PhoneAuthCredential means the number was verified
        // without typing a code. smsSentStream below is the exact complement, so every completion
        // lands in exactly one of the two.
        val instantValidationStream = sendCodeStream
                .ofType(FetchingComplete::class.java)
                .filter { it.content as? PhoneAuthCredential != null }
                .map { it.content as PhoneAuthCredential }
                .share()

        val smsSentStream = sendCodeStream
                .ofType(FetchingComplete::class.java)
                .filter { it.content as? PhoneAuthCredential == null }
                .share()

        // Every completed send, instant or SMS, checks whether the account is already linked to a
        // phone. true leads to an unlink first, and false allows linking straight away.
        val isLinkedToPhoneFetch = sendCodeStream
                .ofType(FetchingComplete::class.java)
                .flatMap { credentialsRepository.isLinkedToPhone() }
                .share()

        val unlinkFetch = isLinkedToPhoneFetch
                .filter { it }
                .flatMap { credentialsRepository.loadUnlinkProvider(PROVIDER_PHONE) }
                .share()

        // combineLatest emits only once both an SMS-sent completion and a not-linked result have
        // arrived. After that, it re-emits whenever either source emits again. The lambda returns
        // Unit because only the signal matters.
        val disableCodeInput = Observable.combineLatest(smsSentStream,
                isLinkedToPhoneFetch.filter{!it}) { codeSent, notLinked -> }
        subscriptions.add(RxUi.bind(disableCodeInput, view.showSuccessCodeSent()))

        // The same SMS-sent signal as above, but for the path where an existing phone link had to
        // be removed first.
        val disableCodeInputAfterUnlink = Observable.combineLatest(smsSentStream,
                unlinkFetch.ofType(FetchingComplete::class.java)) { codeSent, unlinked -> }
        subscriptions.add(RxUi.bind(disableCodeInputAfterUnlink, view.showSuccessCodeSent()))

        // A typed SMS code is linked to the account. Its result is split between the loading,
        // collision-error, other-error and success handlers below.
        val codeEnteredFetch = view.onCodeEntered()
                .flatMap { credentialsRepository.loadLinkWithSmsCode(it.toString()) }
                .share()

        subscriptions.add(RxUi.bind(codeEnteredFetch.ofType(FetchingStart::class.java), view.showLoadingVerifyCode()))
        // A FirebaseAuthUserCollisionException is reported as the phone already being in use. The
        // complementary filter on the next line sends every other error to the generic
        // code-verification error.
        subscriptions.add(RxUi.bind(codeEnteredFetch.ofType(FetchingError::class.java).filter { it.error is FirebaseAuthUserCollisionException }, view.showErrorPhoneAlreadyUsed()))
        subscriptions.add(RxUi.bind(codeEnteredFetch.ofType(FetchingError::class.java).filter { it.error !is FirebaseAuthUserCollisionException }, view.showErrorVerifyCode()))

        val codeEnteredSuccessStream = codeEnteredFetch
                .ofType(FetchingComplete::class.java)

        // The typed-code path is the first of four success sources that each start the same setup
        // chain.
        registerAfterPhoneValidation(codeEnteredSuccessStream, view, subscriptions)

        // When no phone link exists, the latest instant credential is linked. On the SMS path no
        // credential has ever been emitted, so withLatestFrom emits nothing and linking waits for
        // a typed code instead.
        val instantValidationFetch = isLinkedToPhoneFetch
                .filter { !it }
                .withLatestFrom(instantValidationStream, { _, credential -> credential })
                .flatMap { credentialsRepository.loadLinkWithPhoneCredential(it) }
                .share()

        subscriptions.add(RxUi.bind(instantValidationFetch.ofType(FetchingStart::class.java), view.showLoadingVerifyCode()))
        subscriptions.add(RxUi.bind(instantValidationFetch.ofType(FetchingError::class.java).filter { it.error is FirebaseAuthUserCollisionException }, view.showErrorPhoneAlreadyUsed()))
        subscriptions.add(RxUi.bind(instantValidationFetch.ofType(FetchingError::class.java).filter { it.error !is FirebaseAuthUserCollisionException }, view.showErrorVerifyCode()))

        val instantValidationSuccessStream = instantValidationFetch
                .ofType(FetchingComplete::class.java)

        registerAfterPhoneValidation(instantValidationSuccessStream, view, subscriptions)

        val unlinkSuccessFetch = unlinkFetch
                .ofType(FetchingComplete::class.java)

        // After a successful unlink, the latest instant credential is linked, just as in the
        // not-linked case.
        val instantValidationUnlinkFetch = unlinkSuccessFetch
                .withLatestFrom(instantValidationStream, { _, credential -> credential })
                .flatMap { credentialsRepository.loadLinkWithPhoneCredential(it) }
                .share()

        subscriptions.add(RxUi.bind(instantValidationUnlinkFetch.ofType(FetchingStart::class.java), view.showLoadingVerifyCode()))
        subscriptions.add(RxUi.bind(instantValidationUnlinkFetch.ofType(FetchingError::class.java).filter { it.error is FirebaseAuthUserCollisionException }, view.showErrorPhoneAlreadyUsed()))
        subscriptions.add(RxUi.bind(instantValidationUnlinkFetch.ofType(FetchingError::class.java).filter { it.error !is FirebaseAuthUserCollisionException }, view.showErrorVerifyCode()))

        val instantValidationUnlinkSuccessStream = instantValidationUnlinkFetch
                .ofType(FetchingComplete::class.java)

        registerAfterPhoneValidation(instantValidationUnlinkSuccessStream, view, subscriptions)

        val resendClicked = view.onResendClicked()
                .share()

        // This mirrors validPhoneStream for the resend button, reading the same phone text stream.
        val resendValidPhoneStream = resendClicked
                .onBackpressureDrop()
                .withLatestFrom(phoneTextChanged, { _, phone -> if (phone.isNullOrEmpty()) null else phone })
                .share()


        subscriptions.add(RxUi.bind(resendValidPhoneStream.filter(FilterNull()), view.showPhoneInvalid()))

        val resendCodeStream = resendClicked
                .onBackpressureDrop()
                .withLatestFrom(resendValidPhoneStream, { _, phone -> phone?.toString() })
                .filter(FilterNotNull())
                .flatMap { credentialsRepository.loadResendVerifyPhoneNumber(it!!, activity) }
                .share()

        subscriptions.add(RxUi.bind(resendCodeStream.ofType(FetchingStart::class.java), view.showLoadingVerifyPhone()))
        subscriptions.add(RxUi.bind(resendCodeStream.ofType(FetchingError::class.java), view.showErrorVerifyPhone()))

        // Unlike the first send, an instant credential from a resend is linked directly, with no
        // isLinkedToPhone check or unlink step.
        val resendInstantValidationStream = resendCodeStream
                .ofType(FetchingComplete::class.java)
                .filter { it.content as? PhoneAuthCredential != null }
                .flatMap { credentialsRepository.loadLinkWithPhoneCredential(it.content as PhoneAuthCredential) }
                .share()

        subscriptions.add(RxUi.bind(resendInstantValidationStream.ofType(FetchingStart::class.java), view.showLoadingVerifyCode()))
        subscriptions.add(RxUi.bind(resendInstantValidationStream.ofType(FetchingError::class.java).filter { it.error is FirebaseAuthUserCollisionException }, view.showErrorPhoneAlreadyUsed()))
        subscriptions.add(RxUi.bind(resendInstantValidationStream.ofType(FetchingError::class.java).filter { it.error !is FirebaseAuthUserCollisionException }, view.showErrorVerifyCode()))

        val resendInstantValidationSuccessStream = resendInstantValidationStream
                .ofType(FetchingComplete::class.java)

        registerAfterPhoneValidation(resendInstantValidationSuccessStream, view, subscriptions)

        // cast(Any) widens the element type so the stream can be bound to showSuccessCodeSent.
        val resendCodeSentStream = resendCodeStream
                .ofType(FetchingComplete::class.java)
                .filter { it.content as? PhoneAuthCredential == null }
                .cast(Any::class.java)
                .share()

        subscriptions.add(RxUi.bind(resendCodeSentStream, view.showSuccessCodeSent()))

        // Back first logs out, and each logOut emission then navigates to the welcome screen.
        val backEnteredStream = view.onBackClicked()
                .flatMap { credentialsRepository.logOut() }
        subscriptions.add(RxUi.bind(backEnteredStream, view.goToWelcome()))

        return subscriptions
    }

    /**
     * Called once per success source. Each call adds its own chain to the shared composite, so
     * every source runs the full setup independently. Order: JWT, FCM token and register, save
     * profile, favourite addresses, then the permission checks that route the user.
     */
    private fun registerAfterPhoneValidation(successObservable: Observable<FetchingComplete<*>>, view: PhoneNumberView, subscriptions: CompositeSubscription) {

        // Any failure to obtain the JWT shows the generic error, and setup stops there.
        val getJWTFetch = successObservable.flatMap { credentialsRepository.getJWTFromLoggedInUser() }.share()

        subscriptions.add(RxUi.bind(getJWTFetch.ofType(FetchingError::class.java), view.showGenericError()))

        // The JWT completion only triggers the next step. Its content is not passed on;
        // loadRegister receives the FCM token instead.
        val registerFetch = getJWTFetch
                .ofType(FetchingComplete::class.java)
                .flatMap { credentialsRepository.getFCMToken() }
                .flatMap { userProfileRepository.loadRegister(it) }
                .share()

        subscriptions.add(RxUi.bind(registerFetch.ofType(FetchingError::class.java), view.showGenericError()))

        // The registration result is saved as the user's details, with the flag set to true.
        val saveUserProfile = registerFetch
                .ofType(FetchingComplete::class.java)
                .flatMap { userProfileRepository.saveUserDetails(it, true) }

        val getFavouriteAddressesFetch = saveUserProfile
                .flatMap { userProfileRepository.loadGetFavouriteAddresses() }.share()

        val saveFavouriteAddresses = getFavouriteAddressesFetch
                .ofType(FetchingComplete::class.java)
                .flatMap { userProfileRepository.saveAddresses(it).last() }

        // A failed favourite-address fetch does not stop setup: either that error or a successful
        // save of all addresses (last() of the one item per address) moves on, once, to the
        // permission check.
        val offersPermissionFetch = Observable.merge(getFavouriteAddressesFetch.ofType(FetchingError::class.java), saveFavouriteAddresses)
                .flatMap { permissionRepository.loadGetPermission() }
                .share()

        // If the permission fetch fails, the user is sent to the discount-offers screen rather
        // than stopping.
        subscriptions.add(RxUi.bind(offersPermissionFetch.ofType(FetchingError::class.java).cast(Any::class.java), view.goToDiscountOffers()))

        // Each loaded permission is tested for completed discount offers. false routes to the
        // discount-offers screen on the next bound line.
        val hasCompletedSetupFetch = offersPermissionFetch
                .ofType(FetchingComplete::class.java)
                .flatMap { permissionRepository.hasCompletedDiscountOffers(it) }
                .share()

        subscriptions.add(RxUi.bind(hasCompletedSetupFetch.filter { !it }.cast(Any::class.java), view.goToDiscountOffers()))

        // On the setup-complete path, hasCompletedPrivacyPolicy is checked with the latest loaded
        // permission, and that result routes to the privacy policy or home. Because
        // combineLatest is used, a later permission emission can trigger this routing again.
        val privacyPolicyFetch = Observable.combineLatest(hasCompletedSetupFetch.filter { it }, offersPermissionFetch.ofType(FetchingComplete::class.java)) { _, b -> b }
                .flatMap { permissionRepository.hasCompletedPrivacyPolicy(it) }
                .share()

        // The two complementary filters on this line and the next ensure each privacy-policy
        // result routes to exactly one screen: the privacy policy when false, or home when true.
        subscriptions.add(RxUi.bind(privacyPolicyFetch.filter { !it }, view.goToPrivacyPolicy()))
        subscriptions.add(RxUi.bind(privacyPolicyFetch.filter { it }, view.goToHome()))
    }
}
