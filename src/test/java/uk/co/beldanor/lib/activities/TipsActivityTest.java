/*
 * Checks the default tip settings screen and that a saved tip reaches the completion screen's
 * total: the switch enables the slider, a finished drag saves the percentage, and the completion
 * screen adds it to the booking total. A second case shows low slider values being raised to one.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;

public class TipsActivityTest extends AppTest {

    @Test
    public void savedTipIsAddedToTheBookingTotal() {
        TipsActivity tips = open(TipsActivity.class, new Intent());
        SwitchCompat enabled = tips.findViewById(R.id.DefaultTipsSwitch);
        SeekBar slider = tips.findViewById(R.id.seekDefaultTips);
        assertFalse(enabled.isChecked());
        assertFalse(slider.isEnabled());

        enabled.performClick();
        // Progress 23 ends up labelled and stored as 20, so the screen rounds it down to 20.
        slider.setProgress(23);
        // setProgress does not call onStopTrackingTouch, so it is invoked by hand as a finished
        // drag would.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);

        assertTrue(slider.isEnabled());
        assertEquals("20%", ((TextView) tips.findViewById(R.id.txtDefaultTips)).getText().toString());
        assertTrue(AmberApp.getSettings().getDefaultTipEnabled());
        assertEquals(20, (int) AmberApp.getSettings().getDefaultTipPercentage());

        Booking booking = new Booking();
        booking.address = "Leeds Station";
        booking.destinationAddress = "Trinity Leeds";
        booking.destinationPostcode = "LS1 5AT";
        // A total of 10.0 with the saved 20% tip gives 12.0, shown as £12.00.
        booking.dTotal = 10.0;
        booking.paymentType = -1;
        booking.cardId = -1;
        CompletionActivity.show(tips, booking);
        CompletionActivity completion = open(CompletionActivity.class, shadowOf(tips).getNextStartedActivity());
        assertEquals("£12.00", ((TextView) completion.findViewById(R.id.tv_total)).getText().toString());
    }

    @Test
    public void sliderBelowFiveGivesOne() {
        TipsActivity tips = open(TipsActivity.class, new Intent());
        SeekBar slider = tips.findViewById(R.id.seekDefaultTips);
        TextView label = tips.findViewById(R.id.txtDefaultTips);

        // Below 5 the slider is moved to 1, so 4 reads back as progress 1 with a 1% label.
        slider.setProgress(4);
        assertEquals(1, slider.getProgress());
        assertEquals("1%", label.getText().toString());
    }
}
