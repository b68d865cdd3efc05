/*
 * Drives the booking details screen for a real booking that Journeys makes on the booking server.
 * It checks the vehicle registration the screen fetches, the tracking and call buttons, and both
 * outcomes of a cancellation. Each test registers a user, books, then opens the screen with the
 * Booking in the "booking_item" extra. A cancellation is confirmed through an AlertDialog. The
 * main looper is idled first so that the dialog exists before its positive button is clicked.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;

public class BookingDetailsActivityTest extends AppTest {

    @Test
    public void showsRegistrationTracksCallsDriverAndCancels() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        BookingDetailsActivity screen = openDetails(booking);
        assertEquals(booking.reference, text(screen, R.id.txt_reference));

        // The registration arrives asynchronously after the screen opens, so the test polls until
        // the text looks like a UK plate such as "AB12 CDE". It then requires the same value in
        // the stored booking row.
        await(() -> text(screen, R.id.txt_car_reg).matches("[A-Z]{2}[0-9]{2} [A-Z]{3}"));
        assertEquals(text(screen, R.id.txt_car_reg),
                AmberDataHelper.getBookingFromDataBase(booking._id).vehicleRegistration);

        screen.findViewById(R.id.btn_where_is).performClick();
        // getNextStartedActivity removes the intent it returns, so the call check below sees only
        // the intent the call button starts.
        assertEquals(TrackMyCarActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.findViewById(R.id.btn_call_driver).performClick();
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The dialled number is the driver_num string resource with a "tel:" prefix, so changing
        // that resource changes what is expected here.
        assertEquals("tel:" + screen.getString(R.string.driver_num), call.getDataString());

        screen.findViewById(R.id.btn_cancel).performClick();
        // The cancel click posts the confirmation dialog. Without idling, getLatestDialog could
        // return nothing or an older dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel button is hidden only once the cancellation succeeds. The hint text and the
        // isCanceled flag are checked after that point.
        await(() -> screen.findViewById(R.id.btn_cancel).getVisibility() == View.GONE);
        assertEquals(screen.getString(R.string.msg_booking_has_been_canceled), text(screen, R.id.txt_hint));
        assertTrue(AmberDataHelper.getBookingFromDataBase(booking._id).isCanceled);
    }

    @Test
    public void refusedCancellationShowsTheServerReasonAndClosesDetails() throws Exception {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("reference", booking.reference);
        BookingDetailsActivity screen = openDetails(booking);
        // The booking is cancelled on the server behind the app's back, using the same uuid and
        // reference that the app sends. The screen was opened first, so it still offers cancel.
        // The app's own request is then refused, with "Booking <reference> is already cancelled".
        ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/cancelbooking", params);

        screen.findViewById(R.id.btn_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A refused cancellation starts ErrorActivity with the server's text in the "message"
        // extra and finishes the details screen.
        Intent error = awaitNextActivity(screen);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Booking " + booking.reference + " is already cancelled", error.getStringExtra("message"));
        assertTrue(screen.isFinishing());
    }

    /**
     * The Booking travels as an extra under "booking_item", which is the key the details screen
     * reads.
     */
    private static BookingDetailsActivity openDetails(Booking booking) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookingDetailsActivity.class);
        intent.putExtra("booking_item", booking);
        return open(BookingDetailsActivity.class, intent);
    }

    /**
     * The cast fails with a ClassCastException if the id names a view that is not a TextView.
     */
    private static String text(BookingDetailsActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
