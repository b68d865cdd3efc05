/*
 * Tests the destination picker. It covers the saved places listed for a pickup, the server address
 * search with its empty state, the fare quote passed on to BookingActivity, and the result path
 * used when the booking screen asks for an estimate with request code 999. A Robolectric shadow of
 * GoogleApiAvailability makes the Play services check fail, to show that saved places are still
 * listed then. Taps on list rows and server answers are asynchronous, so the tests wait with await
 * and awaitNextActivity instead of asserting at once.
 */
package uk.co.beldanor.lib.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

public class DestinationTest extends AppTest {

    @Before
    public void signedIn() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    /** Destination as Home and Search open it for a pickup. */
    private static DestinationActivity openDestination(LocationDetails pickup) {
        // The pickup goes in "pickupLocation" and "fromHouse" is set to true, the same extras each
        // test here depends on.
        Intent intent = new Intent();
        intent.putExtra("pickupLocation", pickup);
        intent.putExtra("fromHouse", true);
        return open(DestinationActivity.class, intent);
    }

    /**
     * Only an Enter key-down is dispatched; that alone is what submits the search.
     */
    private static void search(DestinationActivity destination, String text) {
        EditText field = destination.findViewById(R.id.etxt_searchField);
        field.setText(text);
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Test
    public void savedPlaceIsQuotedAndTheQuoteCarriedToBooking() {
        // Two places are saved but only one row is expected. The tap below shows that this row is
        // the armouries, not the station used as the pickup.
        LocationDetails pickup = Scene.saved(Scene.station());
        Scene.saved(Scene.armouries());
        DestinationActivity destination = openDestination(pickup);
        ListView list = destination.getListView();
        assertEquals(1, list.getAdapter().getCount());

        shadowOf(list).performItemClick(0);
        // The quote comes from the server, so the test waits for BookingActivity to be started
        // instead of reading it at once.
        Intent next = awaitNextActivity(destination);
        assertEquals(BookingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Scene.ARMOURIES, ((LocationDetails) next.getParcelableExtra("destination")).description);
        assertEquals(Scene.STATION, ((LocationDetails) next.getParcelableExtra("location_item")).description);
        // the server's 4 seater fare for the 1.1 km: its minimum, and 15% more
        assertEquals(5.5, next.getDoubleExtra("extraMinPrice", 0), 1e-9);
        // 5.5 × 1.15 = 6.325, and the extra carries 6.32 to within 1e-9.
        assertEquals(6.32, next.getDoubleExtra("extraMaxPrice", 0), 1e-9);
        // minimumPrice is the display string of the minimum, so it is compared with
        // UiUtils.formatAmount output and not with a literal.
        assertEquals(UiUtils.formatAmount(5.5), next.getStringExtra("minimumPrice"));
    }

    @Test
    public void serverSearchListsAddressesOrTheEmptyState() {
        DestinationActivity destination = openDestination(Scene.station());
        final View empty = destination.findViewById(R.id.ly_empty_container);

        // A query with no matches must show the empty container, with the query put into the
        // search_no_results message.
        search(destination, "Narnia");
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(destination.getString(R.string.search_no_results, "Narnia"),
                ((TextView) destination.findViewById(R.id.textViewNoResultsFound)).getText().toString());

        search(destination, "armouries");
        final ListView list = destination.getListView();
        // Both conditions are needed: a matching search must fill the list and also hide the empty
        // state left by the previous search.
        await(() -> list.getAdapter().getCount() == 1 && empty.getVisibility() == View.GONE);
        shadowOf(list).performItemClick(0);
        Intent next = awaitNextActivity(destination);
        assertEquals(BookingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Scene.ARMOURIES, ((LocationDetails) next.getParcelableExtra("destination")).description);
        assertEquals(5.5, next.getDoubleExtra("extraMinPrice", 0), 1e-9);
    }

    @Test
    public void fromBookingsFareButtonTheQuoteReturnsToBooking() {
        Intent bookingIntent = new Intent();
        bookingIntent.putExtra("location_item", Scene.saved(Scene.station()));
        BookingActivity booking = open(BookingActivity.class, bookingIntent);
        // The armouries are saved after the booking screen opens but before the destination list
        // is built, so they appear there.
        Scene.saved(Scene.armouries());

        booking.findViewById(R.id.fareEstimateButton).performClick();
        final ShadowActivity shadowBooking = shadowOf(booking);
        final ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        // The lambda cannot assign a local variable, so a one-slot array captures the request that
        // the fare button starts asynchronously.
        await(() -> (request[0] = shadowBooking.getNextStartedActivityForResult()) != null);
        assertEquals(DestinationActivity.class.getName(), request[0].intent.getComponent().getClassName());
        assertEquals(999, request[0].requestCode);

        DestinationActivity destination = open(DestinationActivity.class, request[0].intent);
        shadowOf(destination.getListView()).performItemClick(0);
        // Picking a place finishes the picker with result code 999, the same number as the request
        // code.
        await(destination::isFinishing);
        assertEquals(999, shadowOf(destination).getResultCode());

        // The two screens were built separately, so the result is handed back by hand to the
        // booking screen.
        shadowBooking.receiveResult(request[0].intent, 999, shadowOf(destination).getResultIntent());
        // The fare appears as "min - max" using the same formatting, here 5.5 and 6.32.
        assertEquals(UiUtils.formatAmount(5.5) + " - " + UiUtils.formatAmount(6.32),
                ((TextView) booking.findViewById(R.id.txt_fare)).getText().toString());
        assertEquals(View.VISIBLE, booking.findViewById(R.id.txt_destination).getVisibility());
        assertNotNull(Scene.withText(booking.findViewById(R.id.txt_destination).getRootView(), "Royal Armouries, Armouries Drive"));
        // Once a destination and fare are set, the estimate button is no longer visible.
        assertTrue(booking.findViewById(R.id.fareEstimateButton).getVisibility() != View.VISIBLE);
    }

    /** Play services that ask for an update, as on a device with an old copy: the check fails. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesNeedAnUpdate {

        /**
         * Always reports the code named in the trailing comment, whatever context is passed.
         */
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            return 2; // SERVICE_VERSION_UPDATE_REQUIRED
        }

        /**
         * Reports every error code as one the user can resolve.
         */
        @Implementation
        protected boolean isUserResolvableError(int errorCode) {
            return true;
        }
    }

    @Test
    @Config(shadows = PlayServicesNeedAnUpdate.class)
    public void withoutPlayServicesTheSavedPlacesAreStillListed() {
        LocationDetails pickup = Scene.saved(Scene.station());
        Scene.saved(Scene.armouries());
        Intent intent = new Intent();
        intent.putExtra("pickupLocation", pickup);
        // The screen is taken through pause and stop after setup. The saved places must still be
        // listed at that point.
        DestinationActivity destination = Robolectric.buildActivity(DestinationActivity.class, intent)
                .setup().pause().stop().get();
        // One row is expected, the same count as in the first test, with the pickup saved again
        // here.
        assertEquals(1, destination.getListView().getAdapter().getCount());
    }
}
