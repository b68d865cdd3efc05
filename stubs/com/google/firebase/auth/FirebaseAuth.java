// Stand-in for Firebase's sign-in service: accounts are held in memory for the process (email/password
// sign-up and sign-in, password-reset mail, phone link and unlink); results come back through real Tasks,
// whose listeners run on the main looper. The host side reads the reset mails, disables an account (disableUser) and
// clears everything with reset().
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAuth {

    /** Guards every account, the verifications and the signed-in user; callers come from IO threads. */
    static final Object LOCK = new Object();

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    private static final List<FirebaseUser> sUsers = new ArrayList<>();
    private static final List<String> sPasswordResetEmails = new ArrayList<>();

    private FirebaseUser mCurrentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Host side: forgets every account, verification and reset mail, signs out and renews the install id. */
    public static void reset() {
        synchronized (LOCK) {
            sUsers.clear();
            sPasswordResetEmails.clear();
            INSTANCE.mCurrentUser = null;
            PhoneAuthProvider.clearVerifications();
        }
        FirebaseInstanceId.reset();
    }

    /** Host side: the addresses a password-reset mail was sent to, oldest first. */
    public static List<String> getPasswordResetEmails() {
        synchronized (LOCK) {
            return new ArrayList<>(sPasswordResetEmails);
        }
    }

    /** Host side: disables the account with this address, as the service's administrator would. */
    public static void disableUser(String email) {
        synchronized (LOCK) {
            findByEmail(email).disabled = true;
        }
    }

    public FirebaseUser getCurrentUser() {
        synchronized (LOCK) {
            return mCurrentUser;
        }
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            if (findByEmail(email) != null) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "The email address is already in use by another account."));
            }
            final FirebaseUser user = new FirebaseUser(email, password);
            user.providers.add("password");
            sUsers.add(user);
            mCurrentUser = user;
            return Tasks.forResult(new AuthResult(user));
        }
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        synchronized (LOCK) {
            final FirebaseUser user = findByEmail(email);
            if (user == null) {
                return Tasks.forException(new FirebaseException("There is no account with this email address."));
            }
            if (!user.password.equals(password)) {
                return Tasks.forException(new FirebaseException("The password is invalid."));
            }
            mCurrentUser = user;
            return Tasks.forResult(new AuthResult(user));
        }
    }

    public Task<Void> sendPasswordResetEmail(String email) {
        synchronized (LOCK) {
            if (findByEmail(email) == null) {
                return Tasks.forException(new FirebaseException("There is no account with this email address."));
            }
            sPasswordResetEmails.add(email);
            return Tasks.forResult(null);
        }
    }

    /** A phone credential signs in the account holding that number, or a new phone-only account. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        synchronized (LOCK) {
            final String phoneNumber = PhoneAuthProvider.verifiedNumber(credential);
            if (phoneNumber == null) {
                return Tasks.forException(new FirebaseException("The SMS verification code is invalid."));
            }
            FirebaseUser user = findByPhone(phoneNumber);
            if (user == null) {
                user = new FirebaseUser(null, null);
                user.phoneNumber = phoneNumber;
                user.providers.add(PhoneAuthProvider.PROVIDER_ID);
                sUsers.add(user);
            }
            mCurrentUser = user;
            return Tasks.forResult(new AuthResult(user));
        }
    }

    public void signOut() {
        synchronized (LOCK) {
            mCurrentUser = null;
        }
    }

    Task<AuthResult> link(FirebaseUser user, AuthCredential credential) {
        synchronized (LOCK) {
            final String phoneNumber = PhoneAuthProvider.verifiedNumber(credential);
            if (phoneNumber == null) {
                return Tasks.forException(new FirebaseException("The SMS verification code is invalid."));
            }
            final FirebaseUser holder = findByPhone(phoneNumber);
            if (holder != null && holder != user) {
                return Tasks.forException(new FirebaseAuthUserCollisionException(
                        "This phone number is already associated with a different account."));
            }
            user.phoneNumber = phoneNumber;
            if (!user.providers.contains(PhoneAuthProvider.PROVIDER_ID)) {
                user.providers.add(PhoneAuthProvider.PROVIDER_ID);
            }
            return Tasks.forResult(new AuthResult(user));
        }
    }

    Task<AuthResult> unlink(FirebaseUser user, String providerId) {
        synchronized (LOCK) {
            if (!user.providers.remove(providerId)) {
                return Tasks.forException(new FirebaseException("This account is not linked to " + providerId + "."));
            }
            if (PhoneAuthProvider.PROVIDER_ID.equals(providerId)) {
                user.phoneNumber = null;
            }
            return Tasks.forResult(new AuthResult(user));
        }
    }

    private static FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : sUsers) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private static FirebaseUser findByPhone(String phoneNumber) {
        for (FirebaseUser user : sUsers) {
            if (phoneNumber.equals(user.phoneNumber)) {
                return user;
            }
        }
        return null;
    }
}
