/*
 * Checks the two exits of the card onboarding screen. "Add a card" starts ListCardsActivity with
 * the boolean "payment" extra set and finishes the card screen. "Skip" starts HomeActivity. Both
 * buttons are found by their label text through a walk of the view tree, so the tests depend on
 * those exact strings.
 */
package uk.co.beldanor.lib.activities.onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.app.AmberApp;

public class CardActivityTest extends AppTest {

    @Test
    public void enterCardDetailsOpensTheSavedCardsScreen() {
        CardActivity screen = openScreen();
        // The flag is already false straight after opening, before any button is touched, so the
        // screen clears it as it opens.
        assertFalse(AmberApp.getSettings().getCardFirstLaunch());
        button(screen.getWindow().getDecorView(), "Add a card").performClick();
        Intent next = awaitNextActivity(screen);
        assertEquals(ListCardsActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("payment", false));
        // After handing over to the card list, the onboarding screen must be finishing so that it
        // is not left on the back stack.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void skipOpensHome() {
        CardActivity screen = openScreen();
        button(screen.getWindow().getDecorView(), "Skip").performClick();
        Intent next = awaitNextActivity(screen);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
    }

    private static CardActivity openScreen() {
        // Uses an explicit component intent for the activity under test.
        return open(CardActivity.class, new Intent(RuntimeEnvironment.getApplication(), CardActivity.class));
    }

    /**
     * Does a depth-first search in child order. It returns the view itself if it is a Button whose
     * label equals the text, otherwise the first match among its descendants, and null if there is
     * none; `contentEquals` compares the label as a CharSequence. A null result makes the caller's
     * `performClick` throw NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
