/*
 * Opens the fully booked screen through FullyBookedActivity.show with the next free time. It
 * checks the time shown, the support call and that OK closes it.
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

public class FullyBookedTest extends AppTest {

    @Test
    public void showsTheNextFreeTimeCallsSupportAndOkCloses() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the time of day of the millis passed is shown, so tomorrow at 10:00 appears as
        // "10:00".
        FullyBookedActivity.show(from, Scene.tomorrowAt(10, 0).getTimeInMillis());
        FullyBookedActivity fullyBooked = open(FullyBookedActivity.class, shadowOf(from).getNextStartedActivity());
        assertEquals("10:00", ((TextView) fullyBooked.findViewById(R.id.tv_time)).getText().toString());
        View root = fullyBooked.getWindow().getDecorView();

        // "Call us" starts ACTION_CALL to the same support number that the error screen uses.
        Scene.withText(root, "Call us").performClick();
        Intent call = shadowOf(fullyBooked).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01134960000", call.getDataString());

        Scene.withText(root, fullyBooked.getString(R.string.ok)).performClick();
        assertTrue(fullyBooked.isFinishing());
    }
}
