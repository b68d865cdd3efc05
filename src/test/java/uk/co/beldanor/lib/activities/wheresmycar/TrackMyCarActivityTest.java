/*
 * Tests the track-my-car screen. With a booking made by `Journeys.bookFromLeedsStation`, the
 * screen shows its labels with distance and time, and its map camera is centred near the pickup.
 * Once the booking is cancelled on the server and the clock is advanced, the screen shows the
 * not-dispatched message and resets the distance to "-". With no booking, it shows the
 * contact-office message and keeps its labels hidden.
 */
package uk.co.beldanor.lib.activities.wheresmycar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.Journeys;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;

public class TrackMyCarActivityTest extends AppTest {

    @Test
    public void showsTheTaxiApproachingThePickupAndReloads() throws Exception {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Booking booking = Journeys.bookFromLeedsStation();
        TrackMyCarActivity screen = openTrackMyCar();
        await(() -> screen.findViewById(R.id.anc_lbl1).getVisibility() == View.VISIBLE);
        // Distance is a space, then digits with one decimal, an optional space and MILES; time is
        // a space, then two digits, an optional space and MIN.
        assertTrue(text(screen, R.id.distance), text(screen, R.id.distance).matches(" [0-9]+\\.[0-9] ?MILES"));
        assertTrue(text(screen, R.id.time), text(screen, R.id.time).matches(" [0-9]{2} ?MIN"));
        LatLng centre = map(screen).getCameraPosition().target;
        // `distanceBetween` writes its result into the array, and element 0 is in metres, so the
        // check requires the camera centre to be between 100 m and 1500 m from the pickup.
        float[] km = new float[1];
        Location.distanceBetween(centre.latitude, centre.longitude, booking.pickupLatitude, booking.pickupLongitude, km);
        assertTrue(km[0] > 100 && km[0] < 1500);

        // The cancellation is posted straight to the server with the device uuid and the booking
        // reference, so the screen can learn of it only through its own next request.
        HashMap<String, String> params = new HashMap<>();
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("reference", booking.reference);
        ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/cancelbooking", params);
        // Ten seconds of main-looper time let any work scheduled within that span run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.msg_taxi_not_dispatched_yet), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals("-", text(screen, R.id.distance));
    }

    @Test
    public void withoutActiveBookingSaysSo() {
        TrackMyCarActivity screen = openTrackMyCar();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(screen.getString(R.string.msg_incorrect_contact_office), message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(View.GONE, screen.findViewById(R.id.anc_lbl1).getVisibility());
    }

    private static TrackMyCarActivity openTrackMyCar() {
        return open(TrackMyCarActivity.class, new Intent(RuntimeEnvironment.getApplication(), TrackMyCarActivity.class));
    }

    /**
     * `getMapAsync` delivers the map through a callback; a one-element array holds it because the
     * lambda may only capture an effectively final variable, and the helper waits until it is set.
     */
    private static GoogleMap map(TrackMyCarActivity screen) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        await(() -> map[0] != null);
        return map[0];
    }

    private static String text(TrackMyCarActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Reads the dialog's message through its shadow.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
