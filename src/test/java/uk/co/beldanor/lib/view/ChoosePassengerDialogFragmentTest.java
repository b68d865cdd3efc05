/*
 * Opens the booking screen with a pickup and a destination from Scene, then drives the passenger
 * dialog from the passenger button. The first choice must show 3 in the count view and make it
 * visible. A second choice reads back as 6, and only after a separate-vehicle warning is answered
 * with no. The displayed fare must then begin with £8.00.
 */
package uk.co.beldanor.lib.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.Scene;
import uk.co.beldanor.lib.activities.booking.BookingActivity;

public class ChoosePassengerDialogFragmentTest extends AppTest {

    @Before
    public void signedIn() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    @Test
    public void passengersChosenOnTheBookingScreenAreShownAndQuoted() {
        Intent intent = new Intent();
        intent.putExtra("location_item", Scene.station());
        intent.putExtra("destination", Scene.armouries());
        BookingActivity booking = open(BookingActivity.class, intent);
        TextView count = booking.findViewById(R.id.numPassengers);

        booking.findViewById(R.id.btn_passengers).performClick();
        // Idling the main looper runs the pending posted work before the latest alert dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // List item 2 is read back as a count of 3.
        shadowOf(choice).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", count.getText().toString());
        assertEquals(View.VISIBLE, count.getVisibility());

        // a party of more than four is warned about separate vehicles; "no" keeps it
        booking.findViewById(R.id.btn_passengers).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // List item 4 is read back as 6 once the warning is dismissed.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        // getLatestDialog here is the warning shown after the choice, not the list dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        assertEquals("6", count.getText().toString());
        // the quote for six: the six seater's fare
        final TextView fare = booking.findViewById(R.id.txt_fare);
        // The fare is awaited rather than asserted at once, and startsWith lets other text follow
        // the amount.
        await(() -> fare.getText().toString().startsWith("£8.00"));
    }
}
