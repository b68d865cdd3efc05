// Stand-in for Firebase Auth's phone verification: each request "sends" a generated 6-digit code to the
// number (the host side reads it with getLastCodeSentTo, as a phone reads its SMS) and only that code
// verifies. The callbacks run on the main looper.
package com.google.firebase.auth;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PhoneAuthProvider {

    public static final String PROVIDER_ID = "phone";

    private static final PhoneAuthProvider INSTANCE = new PhoneAuthProvider();
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Verification id to the number and code sent under it. */
    private static final Map<String, String[]> sVerifications = new HashMap<>();
    /** Number to the last code sent to it. */
    private static final Map<String, String> sLastCodes = new HashMap<>();

    public static PhoneAuthProvider getInstance() {
        return INSTANCE;
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    /** Host side: the last code sent to this number, or null if none was sent. */
    public static String getLastCodeSentTo(String phoneNumber) {
        synchronized (FirebaseAuth.LOCK) {
            return sLastCodes.get(phoneNumber);
        }
    }

    static void clearVerifications() {
        sVerifications.clear();
        sLastCodes.clear();
    }

    /** The number a credential proves, or null when its code is not the one sent under its id. */
    static String verifiedNumber(AuthCredential credential) {
        if (!(credential instanceof PhoneAuthCredential)) {
            return null;
        }
        final PhoneAuthCredential phoneCredential = (PhoneAuthCredential) credential;
        final String[] sent = sVerifications.get(phoneCredential.verificationId);
        if (sent == null || !sent[1].equals(phoneCredential.smsCode)) {
            return null;
        }
        return sent[0];
    }

    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  OnVerificationStateChangedCallbacks callbacks) {
        verifyPhoneNumber(phoneNumber, timeout, unit, activity, callbacks, null);
    }

    /** Every request, with or without a resend token, sends a new code under a new verification id. */
    public void verifyPhoneNumber(String phoneNumber, long timeout, TimeUnit unit, Activity activity,
                                  final OnVerificationStateChangedCallbacks callbacks,
                                  ForceResendingToken forceResendingToken) {
        final String verificationId = UUID.randomUUID().toString();
        final String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        synchronized (FirebaseAuth.LOCK) {
            sVerifications.put(verificationId, new String[]{phoneNumber, code});
            sLastCodes.put(phoneNumber, code);
        }
        post(new Runnable() {
            @Override
            public void run() {
                callbacks.onCodeSent(verificationId, new ForceResendingToken());
            }
        });
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public abstract static class OnVerificationStateChangedCallbacks {

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException e);

        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }
    }

    /** Handed back with a sent code so that a later request counts as a resend. */
    public static class ForceResendingToken {

        ForceResendingToken() {
        }
    }
}
