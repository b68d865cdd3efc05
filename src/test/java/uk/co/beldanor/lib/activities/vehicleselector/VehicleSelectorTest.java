/*
 * Follows a booking through the vehicle selector and back. The booking screen, set up from the
 * station to the armouries, starts the selector for a result with request code 100, and the
 * selector lists six vehicle types with their fares. Setting five passengers leaves three types;
 * the minibus is chosen and confirmed through a warning dialog, and the result is handed back to
 * the booking screen. The booking screen then shows a selected vehicle and quotes the fare again.
 * `rows` and `row` read the list, and `row` lays it out at a fixed size first so that the wanted
 * row exists as a child.
 */
package uk.co.beldanor.lib.activities.vehicleselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.Scene;
import uk.co.beldanor.lib.activities.booking.BookingActivity;

public class VehicleSelectorTest extends AppTest {

    @Before
    public void signedIn() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    private static int rows(RecyclerView list) {
        // A missing adapter counts as zero rows, so the waits can poll before the adapter is set.
        return list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
    }

    /** The row of the vehicle with this title, laid out. */
    private static View row(RecyclerView list, String title) {
        // RecyclerView creates child views only during layout. Measuring and laying it out at 1080
        // by 5000 pixels gives room for all rows, so `withText` can find the title and
        // `findContainingItemView` can return the row that holds it.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        return list.findContainingItemView(Scene.withText(list, title));
    }

    @Test
    public void passengersAndVehicleChosenHereGoBackToBooking() {
        Intent bookingIntent = new Intent();
        bookingIntent.putExtra("location_item", Scene.station());
        bookingIntent.putExtra("destination", Scene.armouries());
        BookingActivity booking = open(BookingActivity.class, bookingIntent);
        booking.findViewById(R.id.flVehicleSelectorButtonWrapper).performClick();
        ShadowActivity.IntentForResult request = shadowOf(booking).getNextStartedActivityForResult();
        // Request code 100 pairs with the `receiveResult` call below, which hands the selector's
        // result back under the same request intent.
        assertEquals(100, request.requestCode);

        // The request intent is opened as-is, so the selector sees exactly what the booking screen
        // put into it.
        VehicleSelectorActivity selector = open(VehicleSelectorActivity.class, request.intent);
        final RecyclerView list = selector.findViewById(R.id.rvVehicleType);
        await(() -> rows(list) == 6);
        // each vehicle with its fare for the trip: a metered one's quoted range, a fixed fare alone
        assertNotNull(Scene.withText(row(list, "Saloon"), "Estimate: £5.50-£6.32"));
        assertNotNull(Scene.withText(row(list, "Executive"), "Estimate: £12.00"));

        // five passengers leave the vehicles with six seats or more
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) selector.findViewById(R.id.sbPassengerNumber)).getChildAt(0);
        // Start tracking, `setProgress`, then stop tracking imitates a drag, so the list is
        // refiltered whether the selector reacts to the progress change or to the end of tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // Progress 4 yields "5 passengers" in the assertion below, so the count shown is the
        // progress plus one.
        bar.setProgress(4);
        drag.onStopTrackingTouch(bar);
        await(() -> rows(list) == 3);
        assertEquals("5 passengers", ((TextView) selector.findViewById(R.id.tvPassengerNumber)).getText().toString());

        row(list, "Minibus").findViewById(R.id.layoutAvailableVehicle).performClick();
        // Idling applies the row selection before the done item is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(selector).clickMenuItem(R.id.action_done));
        shadowOf(Looper.getMainLooper()).idle();
        // the warning about separate vehicles; "no" keeps the choice
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        // Answering "no" to the warning still finishes the selector with RESULT_OK and the chosen
        // vehicle.
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(selector).getResultCode());
        Intent result = shadowOf(selector).getResultIntent();
        assertEquals(5, result.getIntExtra("PassengerNumber", 0));
        // "MB8" is the vehicle type of the minibus row that was tapped.
        assertEquals("MB8", ((VehicleSelectorViewModel) result.getSerializableExtra("VehicleModel")).getVehicleType());

        // The result is delivered under the original request intent with RESULT_OK, as the
        // framework would deliver it to the booking screen.
        shadowOf(booking).receiveResult(request.intent, Activity.RESULT_OK, result);
        assertEquals(View.VISIBLE, booking.findViewById(R.id.ivVehicleSelected).getVisibility());
        // the fare is quoted again for the minibus
        final TextView fare = booking.findViewById(R.id.txt_fare);
        // The fare is awaited because it is quoted again asynchronously.
        await(() -> fare.getText().toString().startsWith("£12.00"));
    }
}
