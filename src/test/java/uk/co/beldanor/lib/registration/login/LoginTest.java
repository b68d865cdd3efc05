/*
 * Opens login through the sign-up screen's link and checks three cases. The right password leads
 * to phone verification. A wrong one shows the sign-in error dialog and leaves no user signed in.
 * Blanking the password after a failure starts no second login. Each test creates the account and
 * signs out first, so the screen starts signed out with a known password.
 */
package uk.co.beldanor.lib.registration.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.registration.phonenumber.PhoneNumberActivity;
import uk.co.beldanor.lib.registration.signup.SignUpActivity;

public class LoginTest extends AppTest {

    @Test
    public void loginFromSignUpOpensPhoneVerification() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.org", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity screen = openFromSignUp();
        logIn(screen, "ann@example.org", "secret1");
        Intent next = awaitNextActivity(screen);
        assertEquals(PhoneNumberActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsTheError() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.org", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity screen = openFromSignUp();
        // This differs from the stored password by one character, so the account exists but the
        // sign-in fails.
        logIn(screen, "ann@example.org", "secret2");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("The password is invalid.", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Checks that the failed attempt left no current user.
        assertEquals(null, FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void blankedPasswordAfterAFailedLoginStartsNoLogin() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.org", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity screen = openFromSignUp();
        logIn(screen, "ann@example.org", "secret2");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog failed = ShadowDialog.getLatestDialog();

        // The empty password is caught on the form and shown as an error on the password layout,
        // with no login call made.
        logIn(screen, "ann@example.org", "");
        await(() -> ((TextInputLayout) screen.findViewById(R.id.textInputLayoutPassword)).getError() != null);
        // For one second the latest dialog must stay the one from the first failure. A new login
        // call would raise another dialog.
        long quiet = System.currentTimeMillis() + 1000;
        await(() -> {
            assertSame("no second login", failed, ShadowDialog.getLatestDialog());
            return System.currentTimeMillis() > quiet;
        });
    }

    private static LoginActivity openFromSignUp() {
        SignUpActivity signUp = open(SignUpActivity.class, new SignUpActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
        signUp.findViewById(R.id.go_to_login).performClick();
        // The screen is opened from the intent that sign-up started, which keeps the link itself
        // under test.
        return open(LoginActivity.class, awaitNextActivity(signUp));
    }

    private static void logIn(LoginActivity screen, String email, String password) {
        ((TextView) screen.findViewById(R.id.editTextEmail)).setText(email);
        ((TextView) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.buttonNext).performClick();
    }
}
