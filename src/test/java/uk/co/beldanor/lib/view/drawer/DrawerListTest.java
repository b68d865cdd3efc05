package uk.co.beldanor.lib.view.drawer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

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
import uk.co.beldanor.lib.db.AmberDataHelper;

public class DrawerListTest extends AppTest {

    @Test
    public void eachItemOpensItsScreenHeaderOpensDetailsAndCallUsDials() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity host = open(MyDetailsActivity.class, new Intent());
        DrawerList drawer = host.findViewById(R.id.left_drawer);

        List<String> opened = new ArrayList<>();
        for (int i = 0; i < drawer.getCount(); i++) {
            drawer.performItemClick(null, i, i);
            opened.add(shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(names(HomeActivity.class, MyBookingsActivity.class, TrackMyCarActivity.class,
                LeaveFeedbackActivity.class, ListCardsActivity.class, TipsActivity.class, PromoActivity.class,
                BusinessAccountsActivity.class, MessageHistoryListActivity.class), opened);

        assertEquals("Ann Smith", ((TextView) host.findViewById(R.id.username)).getText().toString());
        host.findViewById(R.id.nav_header).performClick();
        assertEquals(MyDetailsActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        host.findViewById(R.id.nav_call_us).performClick();
        Intent call = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:01134960000", call.getDataString());
    }

    @Test
    public void badgeFollowsTheActiveBookings() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        MyDetailsActivity host = open(MyDetailsActivity.class, new Intent());
        TextView badge = host.findViewById(R.id.btn_badge);
        assertEquals(View.GONE, badge.getVisibility());

        AmberDataHelper.addActiveBooking(1, System.currentTimeMillis());
        AmberDataHelper.addActiveBooking(2, System.currentTimeMillis());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());

        AmberDataHelper.deleteActiveBooking(1);
        AmberDataHelper.deleteActiveBooking(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, badge.getVisibility());
    }

    private static List<String> names(Class<?>... classes) {
        List<String> names = new ArrayList<>();
        for (Class<?> cls : Arrays.asList(classes)) {
            names.add(cls.getName());
        }
        return names;
    }
}
