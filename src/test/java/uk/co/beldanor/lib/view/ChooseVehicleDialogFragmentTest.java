/*
 * Uses the Switches shadow to turn show_vehicle_type on, then opens the booking screen with a
 * Scene pickup and destination and presses the passenger button. The test waits for the choice
 * dialog and checks that six vehicle types are stored. It picks the fourth type and dismisses the
 * separate-vehicle warning with no. It then expects the button to read People Carrier and the fare
 * to start with £8.00. The @After clears the switches so this setting does not carry into other
 * tests.
 */
package uk.co.beldanor.lib.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.Scene;
import uk.co.beldanor.lib.activities.Switches;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;

@Config(shadows = Switches.class)
public class ChooseVehicleDialogFragmentTest extends AppTest {

    @Before
    public void vehicleTypesSwitchedOn() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
        Switches.set(R.string.show_vehicle_type, true);
    }

    @After
    public void switchesBack() {
        Switches.clear();
    }

    @Test
    public void vehicleTypesFromTheServerAreOfferedAndTheChosenOneQuoted() {
        Intent intent = new Intent();
        intent.putExtra("location_item", Scene.station());
        intent.putExtra("destination", Scene.armouries());
        BookingActivity booking = open(BookingActivity.class, intent);

        booking.findViewById(R.id.btn_passengers).performClick();
        // Waited for, not just idled, since the dialog may appear only after the vehicle types
        // arrive.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The local table must hold six rows by the time the dialog is up. The cursor is closed
        // straight after the count is read.
        Cursor types = AmberDataHelper.getVehicleTypes();
        assertEquals(6, types.getCount());
        types.close();

        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // the fourth type, "6 Seater": a warning about separate vehicles first; "no" keeps it
        shadowOf(choice).clickOnItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.btn_no).performClick();

        // After a vehicle choice, the passenger button shows the chosen type's label, not a
        // number.
        assertEquals("People Carrier", ((TextView) booking.findViewById(R.id.passengersTextButton)).getText().toString());
        final TextView fare = booking.findViewById(R.id.txt_fare);
        await(() -> fare.getText().toString().startsWith("£8.00"));
    }
}
