/*
 * Contract for account sign-up, login, phone verification and linking, password reset and session
 * queries, built on Firebase Auth types. Actions return an Observable of State, so callers can
 * split one stream by state type with ofType, as the discount presenter does. Status checks return
 * Boolean streams, the FCM token comes as a String, and logOut emits Void.
 */
package uk.co.beldanor.lib.registration.credentials

import android.app.Activity
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import rx.Observable
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State

interface CredentialsRepository {

    fun getFCMToken(): Observable<String>

    fun loadSignUp(displayName: String, email: String, password: String): Observable<State>

    fun loadLogin(email: String, password: String): Observable<State>

    fun loadSignInWithCredential(authCredential: AuthCredential): Observable<State>

    fun loadLinkWithPhoneCredential(phoneAuthCredential: PhoneAuthCredential): Observable<State>

    /**
     * Given only the SMS code, it relies on a phone verification begun earlier, for example by
     * loadVerifyPhoneNumber.
     */
    fun loadLinkWithSmsCode(code: String): Observable<State>

    fun loadVerifyPhoneNumber(phoneNumber: String, activity: Activity): Observable<State>

    fun loadUnlinkProvider(providerId: String): Observable<State>

    fun loadResetPassword(email: String): Observable<State>

    /**
     * The ForceResendingToken comes from an earlier verification of this number and lets Firebase
     * send a new code.
     */
    fun loadResendVerificationCode(
            phoneNumber: String,
            activity: Activity,
            token: PhoneAuthProvider.ForceResendingToken): Observable<State>

    fun loadResendVerifyPhoneNumber(
            phoneNumber: String,
            activity: Activity): Observable<State>

    fun getJWTFromLoggedInUser(): Observable<State>

    fun hasUserSignedIn(): Observable<Boolean>

    fun hasUserVerifiedPhone(): Observable<Boolean>

    fun isLinkedToPhone(): Observable<Boolean>

    fun logOut(): Observable<Void>

}
