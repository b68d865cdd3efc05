/*
 * Drives the my-details screen through Robolectric for a user set up by the AppTest helper
 * `registeredUser`. The tests check that the fields are filled from that user's name, number and
 * email. They check that a saved name ends up trimmed in both the settings and the field, and that
 * an empty name is flagged without a toast or a settings change. The last test clicks the
 * privacy-policy link and expects the policy screen to open with its button wrapper hidden. Each
 * test opens a fresh activity with an empty intent, so what the screen shows comes from the
 * registered user and not from extras.
 */
package uk.co.beldanor.lib.activities.mydetails;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity;

public class MyDetailsActivityTest extends AppTest {

    @Test
    public void showsDetailsAndSavesTheNameTheServerReturns() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity details = open(MyDetailsActivity.class, new Intent());
        EditText name = details.findViewById(R.id.etxt_name);
        assertEquals("Ann Smith", name.getText().toString());
        assertEquals("+447700900123", text(details, R.id.etxt_number));
        assertEquals("ann@example.org", text(details, R.id.etxt_email));

        // The padding checks trimming: the assertions below expect the name with no surrounding
        // spaces, both in the settings and back in the field.
        name.setText("  Ann Jones ");
        details.findViewById(R.id.btn_save).performClick();

        // Saving finishes asynchronously, so the test polls for the changes-made toast as its
        // signal before it checks the settings, the field and the hidden progress bar.
        await(() -> details.getString(R.string.msg_changes_made).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ann Jones", AmberApp.getSettings().getUserName());
        assertEquals("Ann Jones", name.getText().toString());
        // The email is unchanged, which shows the save alters only the name.
        assertEquals("ann@example.org", AmberApp.getSettings().getEmail());
        assertEquals(View.GONE, details.findViewById(R.id.layoutProgressBar).getVisibility());
    }

    @Test
    public void emptyNameIsFlaggedAndNotSent() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity details = open(MyDetailsActivity.class, new Intent());
        EditText name = details.findViewById(R.id.etxt_name);

        name.setText("");
        details.findViewById(R.id.btn_save).performClick();
        // Idling the main looper runs anything the click posted, so the missing toast and the
        // unchanged name below are not just work that has not run yet.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(details.getString(R.string.msg_please_enter_value), name.getError().toString());
        assertEquals(View.GONE, details.findViewById(R.id.layoutProgressBar).getVisibility());
        // A null latest toast means no toast was shown at all during this test, not merely a
        // different one.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Ann Smith", AmberApp.getSettings().getUserName());
    }

    @Test
    public void policyOpensWithoutItsButtons() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity details = open(MyDetailsActivity.class, new Intent());
        ArrayList<View> found = new ArrayList<>();
        // The link is found by its visible text rather than by an id, and the first match is
        // clicked; if the text appears nowhere, `get(0)` throws.
        details.getWindow().getDecorView().findViewsWithText(found,
                details.getString(R.string.lb_privacy_policy), View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();

        Intent policy = shadowOf(details).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), policy.getComponent().getClassName());
        // The started intent is opened unchanged, so whatever tells the policy screen to hide its
        // buttons must travel in that intent.
        PrivacyPolicyActivity shown = open(PrivacyPolicyActivity.class, policy);
        assertEquals(View.GONE, shown.findViewById(R.id.layoutButtonWrapper).getVisibility());
    }

    /**
     * Reads an input field's content as a String; a view of another type at that id throws
     * ClassCastException.
     */
    private static String text(MyDetailsActivity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }
}
