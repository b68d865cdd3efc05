/*
 * Checks the error screen as opened by ErrorActivity.show from a bare host activity. It covers the
 * message text, hiding the explanation texts, the support call button and OK. One test opens the
 * screen twice with opposite flags, so both layouts are covered.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;

public class ErrorTest extends AppTest {

    /**
     * The two flags are passed straight to show: call controls the call button and hideText
     * controls text2 and text3.
     */
    private static ErrorActivity openError(String message, boolean call, boolean hideText) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorActivity.show(from, message, call, hideText);
        return open(ErrorActivity.class, shadowOf(from).getNextStartedActivity());
    }

    @Test
    public void showsTheMessageCallsSupportAndOkCloses() {
        // With call on and hideText on, text1 shows the message and text2 and text3 are gone.
        ErrorActivity error = openError("Sorry, the pickup is outside our area", true, true);
        assertEquals("Sorry, the pickup is outside our area", ((TextView) error.findViewById(R.id.text1)).getText().toString());
        assertEquals(View.GONE, error.findViewById(R.id.text2).getVisibility());
        assertEquals(View.GONE, error.findViewById(R.id.text3).getVisibility());

        error.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(error).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The support number is dialled directly with ACTION_CALL, not shown in a dialler.
        assertEquals("tel:01134960000", call.getDataString());

        // OK is found by the ok string resource and must finish the screen.
        Scene.withText(error.getWindow().getDecorView(), error.getString(R.string.ok)).performClick();
        assertTrue(error.isFinishing());

        // the general message keeps its explanation and may come without the call button
        error = openError("Something went wrong", false, false);
        // With call off and hideText off, the call button is gone and the explanation in text2 is
        // visible.
        assertEquals(View.GONE, error.findViewById(R.id.btn_call).getVisibility());
        assertEquals(View.VISIBLE, error.findViewById(R.id.text2).getVisibility());
    }
}
