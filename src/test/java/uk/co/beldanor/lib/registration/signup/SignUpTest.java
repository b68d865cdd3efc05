/*
 * Reaches sign-up from the welcome screen and checks its form. Valid fields create an account that
 * can sign in, and open phone verification. A bad name, email or password each gets its own error,
 * and so does a mismatched confirmation. Two tests change a field after a first submit and check
 * that the new, failing values create no account.
 */
package uk.co.beldanor.lib.registration.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.registration.phonenumber.PhoneNumberActivity;
import uk.co.beldanor.lib.registration.welcome.WelcomeActivity;

public class SignUpTest extends AppTest {

    @Test
    public void signUpFromWelcomeCreatesAccountAndOpensPhoneVerification() {
        SignUpActivity screen = openFromWelcome();
        fill(screen, "Ann Smith", "ann@example.org", "secret1", "secret1");
        screen.findViewById(R.id.buttonNext).performClick();
        Intent next = awaitNextActivity(screen);
        assertEquals(PhoneNumberActivity.class.getName(), next.getComponent().getClassName());
        // Signing out and back in with the same password shows that the account was created with
        // it.
        FirebaseAuth.getInstance().signOut();
        assertTrue(FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.org", "secret1").isSuccessful());
    }

    @Test
    public void invalidFieldsAreRefused() {
        SignUpActivity screen = openFromWelcome();
        // Each value is meant to fail its own rule: a two-letter name, an email with no dot after
        // the @, and a five-character password.
        fill(screen, "Al", "ann@example", "short", "short");
        screen.findViewById(R.id.buttonNext).performClick();
        // The test waits for the password error, then reads all three errors, so every rule is
        // checked on one submit.
        await(() -> error(screen, R.id.textInputLayoutPassword) != null);
        assertEquals(screen.getString(R.string.sign_up_name_invalid), error(screen, R.id.textInputLayoutName));
        assertEquals(screen.getString(R.string.sign_up_email_invalid), error(screen, R.id.textInputLayoutEmail));
        assertEquals(screen.getString(R.string.sign_up_password_invalid), error(screen, R.id.textInputLayoutPassword));

        // Now every field is valid except that the confirmation differs, so the mismatch error is
        // awaited and no user may be created.
        fill(screen, "Ann Smith", "ann@example.org", "secret1", "secret2");
        screen.findViewById(R.id.buttonNext).performClick();
        await(() -> error(screen, R.id.textInputLayoutConfirmPassword) != null);
        assertEquals(screen.getString(R.string.sign_up_password_not_matching), error(screen, R.id.textInputLayoutConfirmPassword));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void nameMadeInvalidAfterPassingIsNotSignedUp() {
        SignUpActivity screen = openFromWelcome();
        // Only the confirmation is wrong on this first submit.
        fill(screen, "Ann Smith", "ann@example.org", "secret1", "secret2");
        screen.findViewById(R.id.buttonNext).performClick();
        await(() -> error(screen, R.id.textInputLayoutConfirmPassword) != null);

        // The confirmation now matches but the name has become too short, so the name error must
        // come back and no account be made.
        fill(screen, "Al", "ann@example.org", "secret1", "secret1");
        screen.findViewById(R.id.buttonNext).performClick();
        await(() -> error(screen, R.id.textInputLayoutName) != null);
        assertNoSignUp();
    }

    @Test
    public void passwordMadeInvalidWhileTheConfirmationKeepsTheOldOneIsNotSignedUp() {
        SignUpActivity screen = openFromWelcome();
        fill(screen, "Al", "ann@example.org", "secret1", "secret1");
        screen.findViewById(R.id.buttonNext).performClick();
        await(() -> error(screen, R.id.textInputLayoutName) != null);

        // The password changes to an invalid one while the confirmation keeps the earlier valid
        // value.
        fill(screen, "Ann Smith", "ann@example.org", "short", "secret1");
        screen.findViewById(R.id.buttonNext).performClick();
        await(() -> error(screen, R.id.textInputLayoutPassword) != null);
        assertNoSignUp();
    }

    private static void assertNoSignUp() {
        // For one second the current user must stay null. A sign-up started from the earlier valid
        // values would set one.
        long quiet = System.currentTimeMillis() + 1000;
        await(() -> {
            assertNull(FirebaseAuth.getInstance().getCurrentUser());
            return System.currentTimeMillis() > quiet;
        });
    }

    private static SignUpActivity openFromWelcome() {
        WelcomeActivity welcome = open(WelcomeActivity.class, new WelcomeActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
        welcome.findViewById(R.id.getStartedProfile).performClick();
        return open(SignUpActivity.class, awaitNextActivity(welcome));
    }

    private static void fill(SignUpActivity screen, String name, String email, String password, String confirm) {
        ((TextView) screen.findViewById(R.id.editTextName)).setText(name);
        ((TextView) screen.findViewById(R.id.editTextEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.editTextPassword)).setText(password);
        ((TextView) screen.findViewById(R.id.editTextConfirmPassword)).setText(confirm);
    }

    private static String error(SignUpActivity screen, int layout) {
        CharSequence error = ((TextInputLayout) screen.findViewById(layout)).getError();
        // Returns null when no error is set, so callers can wait on it and compare it with
        // strings.
        return error == null ? null : error.toString();
    }
}
