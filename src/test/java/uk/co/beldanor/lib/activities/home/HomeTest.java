/*
 * Tests for the home screen of saved pickups, run under Robolectric with a signed-in user and a
 * located device. They cover how tapping, deleting or having no saved pickups leads to the next
 * screen. They also check the wait time shown for the device's zone, how often the zone is polled
 * after the screen is restarted, and how saved pickups without coordinates get them from the
 * server.
 */
package uk.co.beldanor.lib.activities.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.DestinationActivity;
import uk.co.beldanor.lib.activities.Scene;
import uk.co.beldanor.lib.activities.search.SearchActivity;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.LocationDetails;

public class HomeTest extends AppTest {

    @Before
    public void signedIn() {
        // The same signed-in user and device as the booking tests.
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    @Test
    public void savedPickupIsListedAndTapOpensDestination() {
        Scene.saved(Scene.station());
        HomeActivity home = open(HomeActivity.class, new Intent());
        ListView list = home.getListView();
        assertNotNull(Scene.withText(list, "Leeds Station, New Station Street"));

        // Tapping the first row opens Destination with that pickup as the parcelable
        // pickupLocation.
        shadowOf(list).performItemClick(0);
        Intent next = awaitNextActivity(home);
        assertEquals(DestinationActivity.class.getName(), next.getComponent().getClassName());
        LocationDetails pickup = next.getParcelableExtra("pickupLocation");
        assertEquals(Scene.STATION, pickup.description);
        // Its default is false, so this checks that the extra is present and true.
        assertTrue(next.getBooleanExtra("fromHouse", false));
    }

    @Test
    public void longPressAndDeleteRemovesASavedPickup() {
        Scene.saved(Scene.station());
        Scene.saved(Scene.armouries());
        HomeActivity home = open(HomeActivity.class, new Intent());
        ListView list = home.getListView();
        // The row id is the saved place's database id, so the same id is used to look the place up
        // after deletion.
        long id = list.getItemIdAtPosition(0);

        // Calls the long-click listener directly, which starts the screen's action mode. The
        // Delete item is taken from that mode's menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, id);
        Menu menu = home.mMode.getMenu();
        assertEquals("Delete", menu.getItem(0).getTitle());
        menu.performIdentifierAction(menu.getItem(0).getItemId(), 0);
        // The deletion finishes through the main looper, so it is idled before the database and
        // list are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(AmberDataHelper.getPlaceFromDatabase(id));
        assertEquals(1, list.getAdapter().getCount());
        // The message is formatted with the count deleted, 1, and an empty second argument.
        assertEquals(home.getString(R.string.msg_deleted_location, 1, ""), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoSavedPickupsTheAppGoesOnToSearch() {
        // With nothing saved, the home screen moves straight on to search.
        HomeActivity home = open(HomeActivity.class, new Intent());
        Intent next = awaitNextActivity(home);
        assertEquals(SearchActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("hasFavourites", true));
    }

    @Test
    public void waitTimeComesFromTheZoneOfTheDevice() {
        Scene.saved(Scene.station());
        Scene.locateDevice(53.8200, -1.5800);
        HomeActivity home = open(HomeActivity.class, new Intent());
        final View timer = home.findViewById(R.id.timer_average_wait);
        // The timer keeps its text in a private field, read by reflection until the zone answer
        // gives 07.
        await(() -> "07".equals(ReflectionHelpers.getField(timer, "text")));
        assertEquals(View.VISIBLE, home.findViewById(R.id.ly_picker_bar).getVisibility());
        // Once the wait is known, the picker bar shows and the waiting layout is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.ly_wait).getVisibility());
    }

    @Test
    public void afterTheScreenComesBackTheZoneIsStillAskedOnceAMinute() {
        Scene.saved(Scene.station());
        Scene.locateDevice(53.8200, -1.5800);
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        final View timer = home.findViewById(R.id.timer_average_wait);
        await(() -> "07".equals(ReflectionHelpers.getField(timer, "text")));

        // the device has no position on the next visit, and has it again on the one after
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        // Clears the last GPS position so the next restart finds no location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Scene.locateDevice(53.8200, -1.5800);
        // A second restart with the position back.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();

        final int[] lookups = new int[1];
        // Counts the emissions of loadZoneInfo in the next sixty seconds. Exactly one passes; a
        // second emission in that minute would fail the test.
        home.loadZoneInfo().subscribe(position -> lookups[0]++);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, lookups[0]);
    }

    @Test
    public void savedPickupsWithoutCoordinatesAreFilledInFromTheServer() {
        final LocationDetails infirmary = Scene.place(
                "Leeds General Infirmary, Great George Street, Leeds, LS1 3EX", 0, 0);
        // Both places are saved at 0,0 with a pickup id. The id is what the server is asked about
        // to fill in the coordinates.
        infirmary.bookPickupId = 1003;
        Scene.saved(infirmary);
        // the server keeps this one on the Ordnance Survey grid
        final LocationDetails market = Scene.place("Kirkgate Market, Vicar Lane, Leeds, LS2 7HY", 0, 0);
        market.bookPickupId = 1005;
        Scene.saved(market);
        open(HomeActivity.class, new Intent());
        // Waits until both latitudes are no longer zero, then checks each against the expected
        // value to within 1e-6 degrees.
        await(() -> AmberDataHelper.getPlaceFromDatabase(infirmary._id).latitude != 0
                && AmberDataHelper.getPlaceFromDatabase(market._id).latitude != 0);

        LocationDetails filled = AmberDataHelper.getPlaceFromDatabase(infirmary._id);
        assertEquals(53.8019, filled.latitude, 1e-6);
        assertEquals(-1.5519, filled.longitude, 1e-6);
        filled = AmberDataHelper.getPlaceFromDatabase(market._id);
        assertEquals(53.7975, filled.latitude, 1e-6);
        assertEquals(-1.5410, filled.longitude, 1e-6);
    }
}
