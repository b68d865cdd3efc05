package uk.co.beldanor.lib.registration.phonenumber

import rx.Observable
import rx.Subscription
import rx.functions.Func1
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart

/**
 * Each show/goTo method returns a function that subscribes to a stream and returns its
 * Subscription, so whoever calls it must unsubscribe.
 */
interface PhoneNumberView {

    /**
     * Phone about to be send to the server.
     */
    fun onSendClicked(): Observable<Void>

    /**
     * Phone about to be send to the server.
     */
    fun onResendClicked(): Observable<Void>

    /**
     * This emits a Void, so subscribers react only to the event and get no value.
     */
    fun onBackClicked(): Observable<Void>

    /**
     * Code about to be send to the server.
     */
    fun onCodeEntered(): Observable<CharSequence>

    /**
     * Updates to the phone number.
     */
    fun phoneTextChanged(): Observable<String>

    /**
     * Show any loading when the verification of phone starts.
     */
    fun showLoadingVerifyPhone(): Func1<Observable<FetchingStart>, Subscription>

    /**
     * Show any loading when the verification of the code starts.
     */
    fun showLoadingVerifyCode(): Func1<Observable<FetchingStart>, Subscription>

    /**
     * Show the success message when the code has been sent.
     */
    fun showSuccessCodeSent(): Func1<Observable<Any>, Subscription>

    /**
     * Show the error message returned from the server when a fail occurs while sending the phone to the server.
     */
    fun showErrorVerifyPhone(): Func1<Observable<FetchingError>, Subscription>

    /**
     * Show the error message returned from the server when a fail occurs while sending the code to the server.
     */
    fun showErrorVerifyCode(): Func1<Observable<FetchingError>, Subscription>

    /**
     * Show the error phone already used.
     */
    fun showErrorPhoneAlreadyUsed(): Func1<Observable<FetchingError>, Subscription>

    /**
     * Show the generic error.
     */
    fun showGenericError(): Func1<Observable<FetchingError>, Subscription>

    /**
     * Show when the phone number entered by the user is invalid
     */
    fun showPhoneInvalid(): Func1<Observable<String>, Subscription>

    /**
     * Navigate to next screen after successful login
     */
    fun goToHome(): Func1<Observable<Boolean>, Subscription>

    /**
     * Navigate to next screen after successful registration
     */
    fun goToDiscountOffers(): Func1<Observable<Any>, Subscription>

    /**
     * Navigate to the privacy policy screen for the first time
     */
    fun goToPrivacyPolicy(): Func1<Observable<Boolean>, Subscription>

    /**
     * Navigate to welcome, the root screen, if the phone number verification succeeded but we need
     * to propagate an error.
     */
    fun goToWelcome(): Func1<Observable<Void>, Subscription>
}
