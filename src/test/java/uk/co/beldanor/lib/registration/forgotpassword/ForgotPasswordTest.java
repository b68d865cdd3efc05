/*
 * Reaches the forgot-password screen through its link on the login screen and checks three paths.
 * A known address gets a reset email, and the confirmation screen names it. A malformed address
 * shows the email error and nothing is sent. After a send that fails with a dialog, changing to a
 * malformed address sends nothing more. Each call to send types an address and presses send,
 * making one attempt.
 */
package uk.co.beldanor.lib.registration.forgotpassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.registration.emailsent.EmailSentActivity;
import uk.co.beldanor.lib.registration.login.LoginActivity;

public class ForgotPasswordTest extends AppTest {

    @Test
    public void resetMailIsSentAndTheSentScreenShowsTheAddress() {
        // The account is created and then signed out, so it exists but the screen runs with no one
        // signed in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.org", "secret1");
        FirebaseAuth.getInstance().signOut();
        ForgotPasswordActivity screen = openFromLogin();
        send(screen, "ann@example.org");
        Intent next = awaitNextActivity(screen);
        assertEquals(Collections.singletonList("ann@example.org"), FirebaseAuth.getPasswordResetEmails());

        EmailSentActivity sent = open(EmailSentActivity.class, next);
        assertEquals("We have sent an email to ann@example.org",
                ((TextView) sent.findViewById(R.id.textViewTitle)).getText().toString());
        sent.findViewById(R.id.buttonBackToLogin).performClick();
        assertTrue(sent.isFinishing());
    }

    @Test
    public void badAddressIsRefused() {
        ForgotPasswordActivity screen = openFromLogin();
        send(screen, "ann@example");
        await(() -> ((TextInputLayout) screen.findViewById(R.id.textInputLayoutEmail)).getError() != null);
        assertEquals(screen.getString(R.string.login_email_invalid),
                ((TextInputLayout) screen.findViewById(R.id.textInputLayoutEmail)).getError().toString());
        // The empty list shows that the refused address never reached a reset request.
        assertTrue(FirebaseAuth.getPasswordResetEmails().isEmpty());
    }

    @Test
    public void addressMadeInvalidAfterAFailedSendIsNotSentAgain() {
        ForgotPasswordActivity screen = openFromLogin();
        // No account exists for this address in this test. The awaited dialog marks the failed
        // send and is kept for comparison.
        send(screen, "bob@example.org");
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog failed = ShadowDialog.getLatestDialog();

        send(screen, "bob@example");
        await(() -> ((TextInputLayout) screen.findViewById(R.id.textInputLayoutEmail)).getError() != null);
        // For one second the latest dialog must stay the failed one. A second reset request would
        // show a new dialog and fail the assert inside await.
        long quiet = System.currentTimeMillis() + 1000;
        await(() -> {
            assertSame("no second reset request", failed, ShadowDialog.getLatestDialog());
            return System.currentTimeMillis() > quiet;
        });
    }

    private static ForgotPasswordActivity openFromLogin() {
        LoginActivity login = open(LoginActivity.class, new LoginActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
        login.findViewById(R.id.textViewForgotPassword).performClick();
        // The login screen starts the next activity, and its intent is used to open the
        // forgot-password screen, so the link is under test too.
        return open(ForgotPasswordActivity.class, awaitNextActivity(login));
    }

    private static void send(ForgotPasswordActivity screen, String email) {
        ((TextView) screen.findViewById(R.id.editTextEmail)).setText(email);
        screen.findViewById(R.id.buttonSend).performClick();
    }
}
