/*
 * Checks both answers on the privacy policy screen for a registered user. Accepting stores GDPR as
 * true and opens the card prompt. Rejecting first shows a confirmation dialog, and its positive
 * button stores GDPR as false and finishes the screen.
 */
package uk.co.beldanor.lib.registration.privacypolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.onboarding.CardActivity;
import uk.co.beldanor.lib.registration.Permissions;
import uk.co.beldanor.lib.registration.permission.api.model.PermissionType;

public class PrivacyPolicyTest extends AppTest {

    @Test
    public void acceptIsStoredAndThePaymentPromptComesNext() {
        registeredUser("Ann Smith", "ann@example.org", "+447911123456");
        PrivacyPolicyActivity screen = openScreen();
        screen.findViewById(R.id.buttonAccept).performClick();
        Intent next = awaitNextActivity(screen);
        assertEquals(CardActivity.class.getName(), next.getComponent().getClassName());
        // Permissions.stored reads back from the server, so this checks the stored value and not
        // just the screen's state.
        assertEquals(true, Permissions.stored().get(PermissionType.GDPR));
    }

    @Test
    public void rejectAsksThenIsStoredAndClosesTheApp() {
        registeredUser("Ann Smith", "ann@example.org", "+447911123456");
        PrivacyPolicyActivity screen = openScreen();
        screen.findViewById(R.id.buttonReject).performClick();
        // The alert is read straight after the click without waiting. It is cast to the support
        // AlertDialog to reach its buttons.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.privacy_policy_reject_alert_message),
                ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server is read only after the screen is finishing, since the answer is expected to
        // be stored before it closes.
        await(screen::isFinishing);
        assertEquals(false, Permissions.stored().get(PermissionType.GDPR));
    }

    private static PrivacyPolicyActivity openScreen() {
        return open(PrivacyPolicyActivity.class, new PrivacyPolicyActivity.IntentBuilder(RuntimeEnvironment.getApplication()).build());
    }
}
