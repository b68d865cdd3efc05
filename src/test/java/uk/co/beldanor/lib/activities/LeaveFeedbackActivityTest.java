/*
 * Checks the feedback screen against the server. It covers the comment counter, sending a rated
 * comment, and sending an empty one for a booking reference. The reply is shown in a confirmation
 * dialog. The tests wait for that dialog and read its message to check the text the server sent
 * back.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;

public class LeaveFeedbackActivityTest extends AppTest {

    @Test
    public void ratedCommentIsSentAndTheServerReplyShown() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaveFeedbackActivity.class);
        // With this extra set, dismissing the confirmation later leads to HomeActivity.
        intent.putExtra("navigateToHomeOnBackClicked", true);
        LeaveFeedbackActivity screen = open(LeaveFeedbackActivity.class, intent);
        EditText comment = screen.findViewById(R.id.etxt_comment);
        comment.setText("Lovely driver");
        // The counter shows the characters left: "Lovely driver" is 13 characters and leaves 187,
        // so the limit is 200.
        assertEquals("187", ((TextView) screen.findViewById(R.id.txt_counter)).getText().toString());
        comment.setText(new String(new char[250]).replace('\0', 'x'));
        // A 250-character comment shows 0, not -50.
        assertEquals("0", ((TextView) screen.findViewById(R.id.txt_counter)).getText().toString());
        // The comment is set back before sending, so the oversized text is never submitted.
        comment.setText("Lovely driver");
        ((RatingBar) screen.findViewById(R.id.rating)).setRating(5);

        screen.findViewById(R.id.ly_done).performClick();
        awaitConfirmation();
        assertEquals("Thank you for your feedback. We are glad you enjoyed your journey.", dialogMessage());
        // the confirmation shows on the feedback screen, which stays open until it is dismissed
        assertFalse(screen.isFinishing());
        ShadowDialog.getLatestDialog().dismiss();
        // Home is started only after the dialog is dismissed.
        Intent home = awaitNextActivity(screen);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    }

    @Test
    public void emptySubmissionFromTheReminderIsSentWithItsBooking() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LeaveFeedbackActivity.class);
        // A booking reference with no comment or rating is still sent. The title switches to the
        // rate-your-journey text.
        intent.putExtra("bookingRef", "100999");
        LeaveFeedbackActivity screen = open(LeaveFeedbackActivity.class, intent);
        assertEquals(screen.getString(R.string.lb_rate_your_journey),
                ((TextView) screen.findViewById(R.id.anc_title)).getText().toString());

        screen.findViewById(R.id.ly_done).performClick();
        awaitConfirmation();
        // The server does not know this reference, and its reply names it.
        assertEquals("We could not find booking 100999.", dialogMessage());
    }

    /** Waits for the confirmation dialog that follows the progress dialog. */
    private static void awaitConfirmation() {
        // A progress dialog is shown first, so the latest dialog must be both an AlertDialog and
        // showing.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    private static String dialogMessage() {
        // The message is read from the framework's standard message view inside the dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }
}
