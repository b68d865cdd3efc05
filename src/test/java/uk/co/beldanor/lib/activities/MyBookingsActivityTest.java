/*
 * Covers the bookings list screen. A registered user books a journey, the list shows it, and a tap
 * opens booking details with the booking parcelled into the intent. A long-press delete then walks
 * through confirmation dialogs to a cancellation that is checked on the server. Every delete and
 * confirm idles the main looper, so dialogs and toasts exist before they are read. Another case
 * has the server refuse because the booking is already cancelled, then marks it cancelled locally
 * so deleting only removes the row. A last case checks that a booking made from a newly added
 * pickup joins to its location row.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;

public class MyBookingsActivityTest extends AppTest {

    @Test
    public void listsBookingOpensDetailsAndCancelsItOnTheServer() throws Exception {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        MyBookingsActivity screen = openMyBookings();
        ListView list = screen.getListView();
        assertEquals(1, list.getCount());
        // Row views are read from the ListView's children, so the booking must be laid out as
        // child 0.
        assertEquals("Leeds Station", ((TextView) list.getChildAt(0).findViewById(R.id.txt_title)).getText().toString());

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Intent details = shadowOf(screen).getNextStartedActivity();
        assertEquals(BookingDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The details intent carries the booking as a parcelable under booking_item, and its
        // reference must match the one booked.
        assertEquals(booking.reference, ((Booking) details.getParcelableExtra("booking_item")).reference);

        // Deleting asks twice: the first confirm leads to a dialog saying the booking will be
        // cancelled, and confirming that one waits for the cancelled message and an empty list.
        deleteFirst(screen);
        confirm();
        assertEquals(screen.getString(R.string.msg_your_booking_will_be_cancelled), message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm();
        await(() -> screen.getString(R.string.msg_your_booking_has_been_cancelled)
                .equals(message(ShadowAlertDialog.getLatestAlertDialog())));
        assertEquals(0, list.getCount());
        // The server's record is read back afterwards, proving the cancellation reached the server
        // and not just the local list.
        assertEquals("Booking " + booking.reference + " was cancelled", lookUp(booking).getString("description"));
    }

    @Test
    public void serverRefusalIsShownAndCancelledBookingIsOnlyRemoved() throws Exception {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("reference", booking.reference);
        // Cancelling on the server before the screen opens makes the app's own later cancel
        // request be refused.
        ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/cancelbooking", params);
        MyBookingsActivity screen = openMyBookings();

        deleteFirst(screen);
        confirm();
        confirm();
        // The refusal opens ErrorActivity with the server's message in its extra, and the row
        // stays in the list.
        Intent error = awaitNextActivity(screen);
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertEquals("Booking " + booking.reference + " is already cancelled", error.getStringExtra("message"));
        assertEquals(1, screen.getListView().getCount());

        // Once the booking is marked cancelled locally, deleting shows its time as cancelled and a
        // cannot-cancel dialog; confirming that removes the row with a deleted toast.
        AmberDataHelper.markBookingCanceled(booking.reference);
        deleteFirst(screen);
        confirm();
        assertEquals(screen.getString(R.string.lb_canceled), ((TextView) screen.getListView().getChildAt(0)
                .findViewById(R.id.txt_booking_time)).getText().toString());
        assertEquals(screen.getString(R.string.msg_cannot_cancel), message(ShadowAlertDialog.getLatestAlertDialog()));
        confirm();
        assertEquals(0, screen.getListView().getCount());
        assertEquals(screen.getString(R.string.msg_booking_has_been_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bookingFromANewPickupIsLinkedToItsLocationRow() {
        LocationDetails pickup = Scene.station();
        AmberDataHelper.addOrUpdateLocation(pickup);
        AmberDataHelper.insertBookingItem(new Booking(), pickup);
        // The join counts history rows whose id_location points at a location row; exactly one
        // means the new booking was linked to the pickup just added.
        try (Cursor linked = DataBaseHelper.getDB().rawQuery(
                "SELECT t2.description FROM history t1, location t2 WHERE t1.id_location = t2._id", null)) {
            assertEquals(1, linked.getCount());
        }
    }

    private static MyBookingsActivity openMyBookings() {
        return open(MyBookingsActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyBookingsActivity.class));
    }

    /** Long-presses the first row and taps Delete in the action bar it opens. */
    private static void deleteFirst(MyBookingsActivity screen) {
        ListView list = screen.getListView();
        // The long-press listener is called directly with child 0 and position 0, so the first row
        // must be laid out, and the action mode's first menu item is taken as delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        screen.mMode.getMenu().performIdentifierAction(screen.mMode.getMenu().getItem(0).getItemId(), 0);
        idle();
    }

    private static void confirm() {
        // Presses the positive button of the newest dialog, so each call acts on whichever dialog
        // the step before it opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static JSONObject lookUp(Booking booking) throws Exception {
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("reference", booking.reference);
        // A GET to retrievebookingreference with the device uuid and the reference returns the
        // server's JSON record for that booking.
        return ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/retrievebookingreference", params);
    }

    private static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
