/*
 * Shared constants: a timeout value and the phone provider id.
 */
package uk.co.beldanor.lib.registration.credentials

import android.app.Activity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthCredential
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GetTokenResult
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.auth.UserProfileChangeRequest
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import java.util.concurrent.TimeUnit
import rx.Observable
import rx.Scheduler
import rx.Subscriber
import timber.log.Timber
import uk.co.beldanor.lib.app.AmberApp
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingComplete
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.State


const val TIME_OUT = 60L

const val PROVIDER_PHONE = "phone"


/**
 * Implementation for the CredentialsRepository;
 */
class CredentialsRepositoryImpl(private val iOScheduler: Scheduler) : CredentialsRepository {

    /**
     * Holds the verification id from the latest onCodeSent. It stays empty until a code has been
     * sent, and loadLinkWithSmsCode reads it to build the SMS credential.
     */
    private var verificationIdentifier: String = ""
    /**
     * Set by onCodeSent in loadVerifyPhoneNumber and loadResendVerifyPhoneNumber, then passed back
     * on resend. It stays null until the first code is sent.
     */
    private var resendToken : PhoneAuthProvider.ForceResendingToken? = null
    /** the firebase authentication instance */
    private val firebaseAuth: FirebaseAuth = FirebaseAuth.getInstance()

    /**
     * cache() evaluates once per returned Observable. Later subscribers see the value from the
     * first subscription even if sign-in state has changed since.
     */
    override fun hasUserSignedIn(): Observable<Boolean> {
        return Observable.create { subscriber: Subscriber<in Boolean> ->
            if (firebaseAuth.currentUser == null) {
                subscriber.onNext(false)
            } else {
                subscriber.onNext(true)
            }
        }.subscribeOn(iOScheduler).cache()
    }

    /**
     * A missing user and a user without a phone number both give false.
     */
    override fun hasUserVerifiedPhone(): Observable<Boolean> {
        return Observable.create { subscriber: Subscriber<in Boolean> ->
            if (firebaseAuth.currentUser?.phoneNumber == null) {
                subscriber.onNext(false)
            } else {
                subscriber.onNext(true)
            }
        }.subscribeOn(iOScheduler).cache()
    }


    /**
     * Emits FetchingStart and then a single FetchingComplete or FetchingError. No onCompleted is
     * sent. replay().autoConnect() starts the sign-up on the first subscription, and later
     * subscribers replay every state instead of creating another account.
     */
    override fun loadSignUp(displayName: String, email: String, password: String): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->

            //initial state
            subscriber.onNext(FetchingStart())
            // This catch only covers exceptions thrown while starting the request. Failures
            // reported later come through the listener's task.exception.
            try {

                //attempt the sign up
                firebaseAuth.createUserWithEmailAndPassword(email, password)
                        .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                            override fun onComplete(task: Task<AuthResult>) {

                                if (task.isSuccessful) {
                                    Timber.d("Sign up successful")

                                    //update user profile
                                    val currentUser = firebaseAuth.currentUser
                                    //add the display name to the user auth
                                    val profileChangeRequest = UserProfileChangeRequest.Builder()
                                            .setDisplayName(displayName)
                                            .build()

                                    // The profile update is not awaited. FetchingComplete is
                                    // emitted straight away, so the display name may not yet be
                                    // applied to the user it carries.
                                    currentUser?.updateProfile(profileChangeRequest)

                                    //return complete with user data
                                    subscriber.onNext(FetchingComplete(currentUser))
                                } else {

                                    //attempt to report an error with Throwable details
                                    if (task.exception != null) {
                                        task.exception?.let {
                                            Timber.w("Sign up failure", task.exception)
                                            subscriber.onNext(FetchingError(it))
                                        }
                                    } else {

                                        // Covers a failed task that has no exception attached, so
                                        // subscribers always get a FetchingError to end the flow.
                                        subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                                    }
                                }
                            }
                        })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Same state sequence and replay sharing as loadSignUp. Only the first subscriber triggers the
     * sign-in.
     */
    override fun loadLogin(email: String, password: String): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                //attempt the sign in
                firebaseAuth.signInWithEmailAndPassword(email, password)
                        .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                            override fun onComplete(task: Task<AuthResult>) {

                                if (task.isSuccessful) {
                                    Timber.d("Sign up successful")
                                    //return complete with user data
                                    subscriber.onNext(FetchingComplete(firebaseAuth.currentUser))
                                } else {

                                    //attempt to report an error with Throwable details
                                    if (task.exception != null) {
                                        task.exception?.let {
                                            Timber.w("Sign up failure", task.exception)
                                            subscriber.onNext(FetchingError(it))
                                        }
                                    } else {

                                        subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                                    }
                                }
                            }
                        })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * On success this emits the current user, which is null if nobody is signed in. Sending the
     * email does not require a session.
     */
    override fun loadResetPassword(email: String): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                //attempt to send the reset email
                firebaseAuth.sendPasswordResetEmail(email)
                        .addOnCompleteListener(object : OnCompleteListener<Void> {
                            override fun onComplete(task: Task<Void>) {

                                if (task.isSuccessful) {
                                    Timber.d("Reset email sent successful")
                                    //return complete with user data
                                    subscriber.onNext(FetchingComplete(firebaseAuth.currentUser))
                                } else {

                                    //attempt to report an error with Throwable details
                                    if (task.exception != null) {
                                        task.exception?.let {
                                            Timber.w("Reset email failure", task.exception)
                                            subscriber.onNext(FetchingError(it))
                                        }
                                    } else {

                                        subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                                    }
                                }
                            }
                        })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Same state sequence and replay sharing as loadSignUp, applied to an arbitrary credential.
     */
    override fun loadSignInWithCredential(authCredential: AuthCredential): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                //attempt the sign in
                firebaseAuth.signInWithCredential(authCredential)
                        .addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                            override fun onComplete(task: Task<AuthResult>) {

                                if (task.isSuccessful) {
                                    Timber.d("successfully signed in with credential")
                                    //return complete with user data
                                    subscriber.onNext(FetchingComplete(firebaseAuth.currentUser))
                                } else {

                                    //attempt to report an error with Throwable details
                                    if (task.exception != null) {
                                        task.exception?.let {
                                            Timber.w("sign in with credential failure", task.exception)
                                            subscriber.onNext(FetchingError(it))
                                        }
                                    } else {

                                        subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                                    }
                                }
                            }
                        })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Can emit more than one FetchingComplete if the code is sent and auto-verification follows.
     * Replay gives late subscribers every one of them.
     */
    override fun loadVerifyPhoneNumber(phoneNumber: String, activity: Activity): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                // Firebase waits up to 60 seconds for automatic SMS retrieval. The callbacks are
                // bound to the given activity's lifecycle.
                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        phoneNumber, // Phone number to verify
                        TIME_OUT,           // Timeout duration
                        TimeUnit.SECONDS,   // Unit of timeout
                        activity,           // Activity (for callback binding)
                        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                                // Fires when the code is verified without user input. In that case
                                // no id is stored, and the credential is handed on directly.
                                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                                    Timber.d("Phone Verification Complete")
                                    subscriber.onNext(FetchingComplete(credential))
                                }

                                override fun onVerificationFailed(e: FirebaseException) {
                                    Timber.d("Phone Verification error", e)
                                    subscriber.onNext(FetchingError(e))
                                }

                                override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                                    Timber.d("Code sent Complete")
                                    // Calling toString on a null id stores the text "null" rather
                                    // than null. Whatever is stored here is what
                                    // loadLinkWithSmsCode later uses.
                                    verificationIdentifier = verificationId.toString()
                                    // Keeps the token so that a later loadResendVerifyPhoneNumber
                                    // can ask for another SMS to the same number.
                                    resendToken = token
                                    // A sent code arrives as FetchingComplete carrying a Pair,
                                    // while automatic verification arrives as FetchingComplete
                                    // carrying a PhoneAuthCredential. Subscribers tell the two
                                    // apart by the payload type.
                                    subscriber.onNext(FetchingComplete(Pair(verificationId, token)))
                                }
                        })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                //send the error back to listener
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Same as loadVerifyPhoneNumber, but passes the stored resendToken so Firebase treats it as a
     * resend.
     */
    override fun loadResendVerifyPhoneNumber(phoneNumber: String, activity: Activity): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        phoneNumber, // Phone number to verify
                        TIME_OUT,           // Timeout duration
                        TimeUnit.SECONDS,   // Unit of timeout
                        activity,           // Activity (for callback binding)
                        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                                Timber.d("Phone Verification Complete")
                                subscriber.onNext(FetchingComplete(credential))
                            }

                            override fun onVerificationFailed(e: FirebaseException) {
                                Timber.d("Phone Verification error", e)
                                subscriber.onNext(FetchingError(e))
                            }

                            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                                Timber.d("Code sent Complete")
                                verificationIdentifier = verificationId.toString()
                                resendToken = token
                                subscriber.onNext(FetchingComplete(Pair(verificationId, token)))
                            }
                        }, resendToken)
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                //send the error back to listener
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Resends using a caller-supplied token instead of the stored one.
     */
    override fun loadResendVerificationCode(phoneNumber: String, activity: Activity, token: PhoneAuthProvider.ForceResendingToken): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                PhoneAuthProvider.getInstance().verifyPhoneNumber(
                        phoneNumber, // Phone number to verify
                        TIME_OUT,           // Timeout duration
                        TimeUnit.SECONDS,   // Unit of timeout
                        activity,           // Activity (for callback binding)
                        object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                            override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                                subscriber.onNext(FetchingComplete(credential))
                            }

                            override fun onVerificationFailed(e: FirebaseException) {
                                subscriber.onNext(FetchingError(e))
                            }

                            // Unlike the other two verify methods, this one stores only the id and
                            // leaves resendToken unchanged. The caller supplies the token it wants
                            // to use.
                            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                                verificationIdentifier = verificationId.toString()
                                subscriber.onNext(FetchingComplete(Pair(verificationId, token)))
                            }
                        }, token)
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                //send the error back to listener
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Checks the provider list, not the phone number field. A null user or a null list makes
     * hasPhone null, which falls through to false.
     */
    override fun isLinkedToPhone(): Observable<Boolean> {
        return Observable.create { subscriber: Subscriber<in Boolean> ->

            val hasPhone = firebaseAuth.currentUser?.providers?.any { it == PhoneAuthProvider.PROVIDER_ID }
            if (hasPhone == true) {
                subscriber.onNext(true)
            } else {
                subscriber.onNext(false)
            }
        }.subscribeOn(iOScheduler).cache()
    }

    /**
     * Emits the user after unlinking, so subscribers see the updated provider list.
     */
    override fun loadUnlinkProvider(providerId: String): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                // If no user is signed in, the safe call skips the unlink. Subscribers then
                // receive only FetchingStart.
                firebaseAuth.currentUser?.unlink(providerId)?.addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {

                        if (task.isSuccessful) {
                            Timber.d("Unlink successful")
                            //return complete with user data
                            subscriber.onNext(FetchingComplete(firebaseAuth.currentUser))
                        } else {

                            //attempt to report an error with Throwable details
                            if (task.exception != null) {
                                task.exception?.let {
                                    Timber.w("Unlink failure", task.exception)
                                    subscriber.onNext(FetchingError(it))
                                }
                            } else {

                                subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    override fun loadLinkWithSmsCode(code: String): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                // Pairs the typed code with the id stored by the most recent onCodeSent. Linking
                // therefore has to follow a verify or resend call whose code was sent, or the id
                // is still empty.
                val credential = PhoneAuthProvider.getCredential(verificationIdentifier, code)

                //attempt to link with credentials
                firebaseAuth.currentUser?.linkWithCredential(credential)?.addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {

                        if (task.isSuccessful) {
                            Timber.d("successfully linked with credential")
                            //return complete with user data
                            subscriber.onNext(FetchingComplete(firebaseAuth.currentUser))
                        } else {

                            //attempt to report an error with Throwable details
                            if (task.exception != null) {
                                task.exception?.let {
                                    Timber.w("link with credential failure", task.exception)
                                    subscriber.onNext(FetchingError(it))
                                }
                            } else {

                                subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()
    }

    /**
     * Used for the auto-verified credential from onVerificationCompleted, which needs no stored
     * verification id.
     */
    override fun loadLinkWithPhoneCredential(phoneAuthCredential: PhoneAuthCredential): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            //initial state
            subscriber.onNext(FetchingStart())
            try {

                //attempt to link with credentials
                firebaseAuth.currentUser?.linkWithCredential(phoneAuthCredential)?.addOnCompleteListener(object : OnCompleteListener<AuthResult> {
                    override fun onComplete(task: Task<AuthResult>) {

                        if (task.isSuccessful) {
                            Timber.d("successfully linked with credential")
                            //return complete with user data
                            subscriber.onNext(FetchingComplete(firebaseAuth.currentUser))
                        } else {

                            //attempt to report an error with Throwable details
                            if (task.exception != null) {
                                task.exception?.let {
                                    Timber.w("link with credential failure", task.exception)
                                    subscriber.onNext(FetchingError(it))
                                }
                            } else {

                                subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                            }
                        }
                    }
                })
            } catch (e: Exception) {
                Timber.w("Throwing exception?!", e.message)
                subscriber.onNext(FetchingError(e))
            }
        }.subscribeOn(iOScheduler).replay().autoConnect()    }

    /**
     * Emits the instance-id token once. Replay shares that one request among all subscribers.
     */
    override fun getFCMToken(): Observable<String> {
        return Observable.create { subscriber: Subscriber<in String> ->
            FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(object : OnCompleteListener<InstanceIdResult> {
                override fun onComplete(task: Task<InstanceIdResult>) {
                    if (!task.isSuccessful) {
                        Timber.w("getInstanceId failed", task.exception)
                    }

                    // Get new Instance ID token
                    val token = task.result?.token

                    // Emitted even when the task failed, in which case the value may be null.
                    subscriber.onNext(token)
                    Timber.d("Token received " + token)
                }
            })
        }.subscribeOn(iOScheduler)
                .replay().autoConnect()
    }

    override fun getJWTFromLoggedInUser(): Observable<State> {
        return Observable.create { subscriber: Subscriber<in State> ->
            FirebaseAuth.getInstance().currentUser?.getIdToken(true)?.addOnCompleteListener(object : OnCompleteListener<GetTokenResult> {
                override fun onComplete(task: Task<GetTokenResult>) {

                    if (task.isSuccessful) {
                        val idToken = task.result?.token

                        Timber.d("JWT token received")
                        // Saves the token in settings before emitting it, so observers reacting to
                        // FetchingComplete can read it back from settings.
                        AmberApp.getSettings().setJWTID(idToken)
                        //return complete with the token
                        subscriber.onNext(FetchingComplete(idToken))
                    } else {

                        //attempt to report an error with Throwable details
                        if (task.exception != null) {
                            task.exception?.let {
                                Timber.w("JWT failure", task.exception)
                                subscriber.onNext(FetchingError(it))
                            }
                        } else {

                            subscriber.onNext(FetchingError(Throwable("Oops, Something went wrong, please try again.")))
                        }
                    }
                }
            })
        }.subscribeOn(iOScheduler)                .replay().autoConnect()
    }

    /**
     * Void has no instance, so null is the only value that can signal that sign-out has run.
     */
    override fun logOut(): Observable<Void> {
        return Observable.create { subscriber: Subscriber<in Void> ->
            //sign out
            firebaseAuth.signOut()

            //complete
            subscriber.onNext(null)
        }.subscribeOn(iOScheduler)
                .replay().autoConnect()    }


}
