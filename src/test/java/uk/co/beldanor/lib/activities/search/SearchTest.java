/*
 * Drives the pickup search screen with HostGeocoder installed through @Config, so every Geocoder
 * the app creates answers the same address list. Before each test the list is reset to empty, a
 * user is registered and `Scene.device()` runs. Each test then places the device with
 * `Scene.locateDevice` before opening the screen. The tests cover the pin address and wait wheel,
 * typed searches with their empty and no-network panels, the screen holding still once destroyed,
 * the out-of-area dialog, and vehicle markers on the map.
 */
package uk.co.beldanor.lib.activities.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.DestinationActivity;
import uk.co.beldanor.lib.activities.Scene;
import uk.co.beldanor.lib.activities.dialogs.OutOfAreaDialog;
import uk.co.beldanor.lib.db.LocationDetails;

/**
 * The shadow applies to every test in the class.
 */
@Config(shadows = HostGeocoder.class)
public class SearchTest extends AppTest {

    @Before
    public void signedIn() {
        // HostGeocoder keeps its answer in a static field that outlives a test, so it is reset
        // here; otherwise an address set by one test would leak into the next.
        HostGeocoder.answer(Collections.<Address>emptyList());
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Scene.device();
    }

    /** Search as Home's "book" opens it. */
    private static SearchActivity openSearch() {
        // The "hasFavourites" extra is the only thing put in the intent.
        Intent intent = new Intent();
        intent.putExtra("hasFavourites", true);
        return open(SearchActivity.class, intent);
    }

    private static void geocoderFinds(String line) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, line);
        HostGeocoder.answer(Collections.singletonList(address));
    }

    @Test
    public void pinAddressAndWaitTimeAreShownAndBookGoesToDestination() {
        // The same latitude and longitude are asserted on the pickup below, so the pickup carries
        // the device position together with the geocoded description.
        Scene.locateDevice(53.7953, -1.5476);
        geocoderFinds(Scene.STATION);
        SearchActivity search = openSearch();
        final TextView address = search.findViewById(R.id.txt_address);
        final View wheel = search.findViewById(R.id.timer_wait_car);
        // Both conditions are waited for together: the address text, and the wheel's private
        // "text" field, read by reflection and expected as the two-digit string "04".
        await(() -> Scene.STATION.contentEquals(address.getText())
                && "04".equals(ReflectionHelpers.getField(wheel, "text")));
        assertTrue(search.findViewById(R.id.btn_book).isEnabled());

        search.findViewById(R.id.btn_book).performClick();
        Intent next = awaitNextActivity(search);
        assertEquals(DestinationActivity.class.getName(), next.getComponent().getClassName());
        LocationDetails pickup = next.getParcelableExtra("pickupLocation");
        assertEquals(Scene.STATION, pickup.description);
        // A tolerance of 1e-9 lets the coordinates match after passing through the parcel.
        assertEquals(53.7953, pickup.latitude, 1e-9);
        assertEquals(-1.5476, pickup.longitude, 1e-9);
    }

    @Test
    public void typedSearchListsTheServersAddressesOrTheEmptyState() {
        Scene.locateDevice(53.7953, -1.5476);
        SearchActivity search = openSearch();
        EditText field = search.findViewById(R.id.search_inp);
        final View empty = search.findViewById(R.id.ly_empty_container);

        // This query is expected to find nothing, which shows the empty container with the
        // no-results text.
        field.setText("Narnia");
        // Calling `onEditorAction` with IME_ACTION_SEARCH triggers the search as the keyboard's
        // search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        await(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(search.getString(R.string.no_results_found),
                ((TextView) search.findViewById(R.id.textViewNoResultsFound)).getText().toString());

        field.setText("armouries");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView list = search.getListView();
        // The adapter is null until the first results arrive, so it is null-checked while polling.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Once results arrive the empty container is hidden again, so the two panels swap in both
        // directions.
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());

        // Clicking the row picks that result as the pickup and moves on to DestinationActivity.
        shadowOf(list).performItemClick(0);
        Intent next = awaitNextActivity(search);
        assertEquals(DestinationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Scene.ARMOURIES, ((LocationDetails) next.getParcelableExtra("pickupLocation")).description);
    }

    @Test
    public void searchAgainAfterTheNetworkDropsShowsTheNoNetworkPanel() {
        Scene.locateDevice(53.7953, -1.5476);
        SearchActivity search = openSearch();
        EditText field = search.findViewById(R.id.search_inp);
        final View empty = search.findViewById(R.id.ly_empty_container);
        field.setText("Narnia");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // A first search, made while the network is up, reaches the empty state, so the panel
        // shown after the drop is caused by the network and not by a failed first search.
        await(() -> empty.getVisibility() == View.VISIBLE);

        ConnectivityManager connectivity = (ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device appear offline to callers of ConnectivityManager.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        field.setText("armouries");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final View noNetwork = search.findViewById(R.id.ly_no_network);
        await(() -> noNetwork.getVisibility() == View.VISIBLE);
    }

    @Test
    public void closedBeforeAnAddressTheWaitingTextAndWheelStop() {
        Scene.locateDevice(53.7953, -1.5476);
        Intent intent = new Intent();
        intent.putExtra("hasFavourites", true);
        // The activity is built with a controller rather than `open` so that it can be paused,
        // stopped and destroyed immediately after setup.
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class, intent).setup();
        SearchActivity search = controller.pause().stop().destroy().get();
        TextView address = search.findViewById(R.id.txt_address);
        View wheel = search.findViewById(R.id.timer_wait_car);
        // The address text and the wheel's private progress are snapshotted immediately after
        // destroy.
        String text = address.getText().toString();
        Object progress = ReflectionHelpers.getField(wheel, "progress");

        // Advancing the clock 500 ms runs any callbacks due in that time; equal values afterwards
        // show that no such callback updated the address or the wheel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(text, address.getText().toString());
        assertEquals(progress, ReflectionHelpers.getField(wheel, "progress"));
    }

    @Test
    public void pickupOutsideTheAreaShowsTheOutOfAreaDialog() {
        // This location is expected to fall outside the service area.
        Scene.locateDevice(53.9580, -1.0930);
        SearchActivity search = openSearch();
        await(() -> ShadowDialog.getLatestDialog() instanceof OutOfAreaDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The out-of-area label is shown and booking is disabled along with the dialog.
        assertEquals(View.VISIBLE, search.findViewById(R.id.lbl_taxi_out).getVisibility());
        assertFalse(search.findViewById(R.id.btn_book).isEnabled());
    }

    @Test
    public void vehiclesNearThePickupAreShownOnTheMap() {
        // someone else's booking from the station has a vehicle on its way now
        assertTrue(Scene.serverBooks(Scene.station(), java.util.Calendar.getInstance()));
        // The device is placed near the station booking made above, so its vehicle can appear on
        // the map.
        Scene.locateDevice(53.7960, -1.5440);
        final SearchActivity search = openSearch();
        // The map is read through the private `mMap` field and its private `mMarkers` list by
        // reflection; `mMap` is null until the map is ready, hence the null check while polling.
        await(() -> {
            Object map = ReflectionHelpers.getField(search, "mMap");
            return map != null && !((List<?>) ReflectionHelpers.getField(map, "mMarkers")).isEmpty();
        });
    }
}
