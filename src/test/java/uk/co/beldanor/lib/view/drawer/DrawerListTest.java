/*
 * Checks the navigation drawer hosted by MyDetailsActivity. It covers the screen each row starts,
 * the header and call rows, a badge that follows the number of active bookings, view recycling in
 * the adapter, the app-active state when a screen started from the drawer takes over, and Volley
 * dispatcher threads ending once the host is destroyed. Each test registers a user first. It opens
 * the host through the AppTest helper, or through a Robolectric controller where lifecycle steps
 * must be driven by hand.
 */
package uk.co.beldanor.lib.view.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.MessageHistoryListActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.TipsActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.mydetails.MyDetailsActivity;
import uk.co.beldanor.lib.activities.promos.PromoActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class DrawerListTest extends AppTest {

    @Test
    public void eachItemOpensItsScreenHeaderOpensDetailsAndCallUsDials() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity host = open(MyDetailsActivity.class, new Intent());
        DrawerList drawer = host.findViewById(R.id.left_drawer);

        List<String> opened = new ArrayList<>();
        // Clicks every row in order and records the activity each one starts. The expected list
        // below fixes both the count of nine rows and their order, so adding or moving a drawer
        // entry changes this assertion.
        for (int i = 0; i < drawer.getCount(); i++) {
            // The view argument is null, and the position and id are both the row index.
            drawer.performItemClick(null, i, i);
            // getNextStartedActivity removes the intent it returns, so each click is read exactly
            // once.
            opened.add(shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(names(HomeActivity.class, MyBookingsActivity.class, TrackMyCarActivity.class,
                LeaveFeedbackActivity.class, ListCardsActivity.class, TipsActivity.class, PromoActivity.class,
                BusinessAccountsActivity.class, MessageHistoryListActivity.class), opened);

        // The header shows the registered user's name.
        assertEquals("Ann Smith", ((TextView) host.findViewById(R.id.username)).getText().toString());
        host.findViewById(R.id.nav_header).performClick();
        assertEquals(MyDetailsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        host.findViewById(R.id.nav_call_us).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        // ACTION_CALL dials straight away rather than opening the dialer with the number filled
        // in.
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01134960000", call.getDataString());
    }

    @Test
    public void badgeFollowsTheActiveBookings() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity host = open(MyDetailsActivity.class, new Intent());
        TextView badge = host.findViewById(R.id.btn_badge);
        assertEquals(View.GONE, badge.getVisibility());

        // Adds two active bookings, ids 1 and 2. Idling the main looper lets the badge refresh
        // before it is read, and it should then show 2.
        AmberDataHelper.addActiveBooking(1, System.currentTimeMillis());
        AmberDataHelper.addActiveBooking(2, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        // Deleting both bookings brings the count back to zero, and at zero the badge is hidden
        // rather than showing 0.
        AmberDataHelper.deleteActiveBooking(1);
        AmberDataHelper.deleteActiveBooking(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void bookingsRowMadeFromARecycledRowKeepsItsBadge() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity host = open(MyDetailsActivity.class, new Intent());
        DrawerList drawer = host.findViewById(R.id.left_drawer);
        ListAdapter adapter = drawer.getAdapter();
        // Row 0, built fresh, is passed as the recycled view for row 1, the bookings row. The
        // returned row must still contain the badge view, so reusing a row of another kind must
        // not lose it.
        View homeRow = adapter.getView(0, null, drawer);
        assertNotNull(adapter.getView(1, homeRow, drawer).findViewById(R.id.badge));
    }

    @Test
    public void screenOpenedFromTheDrawerKeepsTheAppActiveWhenTheOldOneStops() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // A controller is used here so that pause and stop can follow the order Android uses when
        // one activity starts another: the old one pauses, the new one is set up, then the old one
        // stops.
        ActivityController<MyDetailsActivity> first = Robolectric.buildActivity(MyDetailsActivity.class, new Intent()).setup();
        DrawerList drawer = first.get().findViewById(R.id.left_drawer);
        // Position 5 is the sixth row, TipsActivity in the order asserted by the first test.
        drawer.performItemClick(null, 5, 5);
        first.pause();
        Robolectric.buildActivity(TipsActivity.class, shadowOf(first.get()).getNextStartedActivity()).setup();
        first.stop();
        // Passes only if stopping the old screen after the new one is running leaves the app
        // counted as active.
        assertTrue(AmberApp.getSettings().isAppActive());
    }

    @Test
    public void closedScreenStopsTheDrawersRequestThreads() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        // Dispatcher threads already alive before this screen opens are snapshotted, so only those
        // the screen starts are checked.
        Set<Thread> before = dispatchers();
        ActivityController<MyDetailsActivity> host = Robolectric.buildActivity(MyDetailsActivity.class, new Intent()).setup();
        host.pause().stop().destroy();
        // Passes once every live dispatcher was already in the snapshot, meaning the screen's own
        // threads have ended after destroy.
        await(() -> before.containsAll(dispatchers()));
    }

    /**
     * Collects the live Volley NetworkDispatcher and CacheDispatcher threads from all threads the
     * JVM currently reports.
     */
    private static Set<Thread> dispatchers() {
        Set<Thread> threads = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && (thread instanceof NetworkDispatcher || thread instanceof CacheDispatcher)) {
                threads.add(thread);
            }
        }
        return threads;
    }

    /**
     * Class names in argument order, for comparing against the recorded component class names.
     */
    private static List<String> names(Class<?>... classes) {
        List<String> names = new ArrayList<>();
        for (Class<?> cls : Arrays.asList(classes)) {
            names.add(cls.getName());
        }
        return names;
    }
}
