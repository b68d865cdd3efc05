/*
 * A ListView that serves as the navigation drawer menu. init builds the menu rows from feature
 * flags in string resources, removes the activity classes of disabled rows from the static classes
 * list so that row positions and class positions stay aligned, then checks the row of the current
 * activity. Each layout pass finds the DrawerLayout grandparent, fills the username header and
 * wires the header and call-us button. A click on the current activity's row only closes the
 * drawer; any other row goes to selectItem, which picks the screen to launch by the row's text id.
 * The view also owns a Volley queue, created in init and stopped when the view is detached, and
 * declares a nested POST request type.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.LeaveFeedbackActivity;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.MessageHistoryListActivity;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.activities.TipsActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.mydetails.MyDetailsActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.promos.PromoActivity;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.icabbipay.ICabbiPayWebViewActivity;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.CallHelper;

/**
 * Drawer Menu list view. Handles clicks and updates highlight to currently opened activity.
 */
public class DrawerList extends ListView {

    private static final String LOG_TAG = DrawerList.class.getSimpleName();
    /**
     * Assigned only in layoutChildren, so closeDrawer depends on at least one layout pass having
     * run.
     */
    private DrawerLayout drawerLayout;

    /**
     * Position i must match menu row i, because the click listener and getCurrentIndex compare
     * positions with indexOf. The list is static, so removals persist for the process and apply to
     * every DrawerList. For example, with tips disabled, PromoActivity moves from index 6 to 5,
     * just as the promos row moves from 6 to 5.
     */
    private static final List<Class> classes = new ArrayList<>(Arrays.asList(
            HomeActivity.class,
            MyBookingsActivity.class,
            TrackMyCarActivity.class,
            LeaveFeedbackActivity.class,
            ListCardsActivity.class,
            TipsActivity.class,
            PromoActivity.class,
            BusinessAccountsActivity.class,
            MessageHistoryListActivity.class));
    private AmberActivity mActivity;
    private ArrayList<DrawerMenuItem> mMenuItems;

    public DrawerList(Context context) {
        super(context);
        init(context);
    }

    public DrawerList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrawerList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        Settings settings = AmberApp.getSettings();


        // This is checked on every layout pass, so moving the view out of its DrawerLayout fails
        // on the next layout.
        if (getParent().getParent() instanceof DrawerLayout) {
            drawerLayout = (DrawerLayout) getParent().getParent();
        } else {
            throw new IllegalStateException(LOG_TAG + " should have DrawerLayout as it's parent.");
        }

        // The username is read from settings on every layout, so a changed name shows the next
        // time the list lays out.
        final TextView username = ((TextView) getLinearParent().findViewById(R.id.username));
        username.setText(settings.getUserName());

        // Listeners are set again on each pass and replace the previous ones rather than stacking.
        getLinearParent().findViewById(R.id.nav_header).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                MyDetailsActivity.show(mActivity);
            }
        });

        final Button callus = (Button) getLinearParent().findViewById(R.id.nav_call_us);
        callus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                CallHelper callHelper = new CallHelper(mActivity);
                callHelper.callSupport();
            }
        });

        setVerticalFadingEdgeEnabled(false);

    }

    /**
     * Stops the request queue's dispatcher threads when the view leaves its window, as its
     * activity goes away.
     */
    @Override
    protected void onDetachedFromWindow() {
        mQueue.stop();
        super.onDetachedFromWindow();
    }

    private void init(Context context) {
        // Every constructor passes its context here, so the list can only be inflated by an
        // AmberActivity; any other context throws ClassCastException.
        mActivity = (AmberActivity) context;

        mQueue = Volley.newRequestQueue(context);

        mMenuItems = new ArrayList<>();
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_home, R.drawable.ic_place_black_24dp, R.id.nav_home));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_my_bookings, R.drawable.ic_bookmark, R.id.nav_my_bookings).setShowsBookingCountBadge(true));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_track_my_car, R.drawable.ic_gps_fixed_black_24dp, R.id.nav_track_my_car));
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_leave_feedback, R.drawable.ic_feedback, R.id.nav_leave_feedback));
        // Payments rows appear unless the flag equals "false" ignoring case, while the flags below
        // use Boolean.valueOf, which is true only for "true" ignoring case. So a value of "yes"
        // shows payments but would hide tips.
        if (context.getString(R.string.payments_active).compareToIgnoreCase("false") != 0) {
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_payments, R.drawable.ic_credit_card_black, R.id.nav_payments));
        } else {
            removeClassByIndex(ListCardsActivity.class);
        }

        if (Boolean.valueOf(mActivity.getString(R.string.default_tips_enabled))) {
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_tips, R.drawable.ic_tips, R.id.nav_tips));
        } else {
            removeClassByIndex(TipsActivity.class);
        }

        if (Boolean.valueOf(mActivity.getString(R.string.app_promos_is_enabled))) {
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_promos, R.drawable.ic_local_offer_black_24dp, R.id.nav_promos));
        } else {
            removeClassByIndex(PromoActivity.class);
        }

        if (Boolean.valueOf(mActivity.getString(R.string.app_business_account_is_enabled))) {
            mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_accounts, R.drawable.ic_work_black_24dp, R.id.nav_accounts));
        } else {
            removeClassByIndex(BusinessAccountsActivity.class);
        }

        // The rows are added in the same order as classes; a row inserted out of order would break
        // the position matching.
        mMenuItems.add(new DrawerMenuItem(mActivity, R.string.nav_message_history, R.drawable.ic_email, R.id.nav_message_history));

        setAdapter(new DrawerMenuAdapter(mActivity, R.layout.new_drawer_list_item, mMenuItems));
        // This runs before any click listener is set, so the first highlight comes only from the
        // activity class lookup.
        updateSelected();
        setOnItemClickListener(new DrawerItemClickListener());
    }

    private void removeClassByIndex(Class clazz) {
        // The class is looked up by identity; a second removal finds index -1 and leaves the list
        // unchanged.
        int index = classes.indexOf(clazz);
        if (index != -1) {
            classes.remove(index);
        }
    }

    LinearLayout getLinearParent() {
        // Assumes the direct parent is a LinearLayout, the same one whose parent layoutChildren
        // requires to be a DrawerLayout.
        return (LinearLayout) getParent();
    }

    private void updateSelected() {
        int checkedItemPosition = getCurrentIndex();

        if (checkedItemPosition != -1) {
            setItemChecked(checkedItemPosition, true);
        }
    }

    /**
     * A row that is already checked wins; otherwise the current activity's class position is used.
     * It returns -1 for an activity outside classes, such as MyDetailsActivity, and then no row is
     * checked.
     */
    private int getCurrentIndex() {
        if (getCheckedItemPosition() != -1) {
            return getCheckedItemPosition();
        }

        return classes.indexOf(mActivity.getClass());
    }

    /**
     * The switch uses text ids rather than positions, because positions shift when flagged rows
     * are left out. Feedback and payments finish the current activity, while the other targets
     * leave it on the back stack.
     */
    private void selectItem(int position) {
        closeDrawer();


        switch (mMenuItems.get(position).getTextId()) {

            case R.string.nav_accounts:
                BusinessAccountsActivity.show(mActivity);
                break;
            case R.string.nav_home:
                HomeActivity.show(mActivity);
                break;
            case R.string.nav_leave_feedback:
                LeaveFeedbackActivity.show(mActivity, true);
                mActivity.finish();
                break;
            case R.string.nav_message_history:
                MessageHistoryListActivity.show(mActivity);
                break;
            case R.string.nav_my_bookings:
                MyBookingsActivity.show(mActivity);
                break;
            case R.string.nav_payments:
                // When hide_judo_pay parses as true, the payments row opens the web-view payment
                // screen instead of the card list.
                if (Boolean.valueOf(mActivity.getString(R.string.hide_judo_pay))) {
                    mActivity.startActivity(new ICabbiPayWebViewActivity.IntentBuilder(mActivity).build());
                    mActivity.finish();
                } else {
                    Intent intent = new Intent(mActivity, ListCardsActivity.class);
                    mActivity.startActivity(intent);
                    mActivity.finish();
                }
                break;
            case R.string.nav_promos:
                PromoActivity.show(mActivity);
                break;
            case R.string.nav_tips:
                Intent intent = new Intent(mActivity, TipsActivity.class);
                mActivity.startActivity(intent);
                break;
            case R.string.nav_track_my_car:
                TrackMyCarActivity.show(mActivity);
                break;
            default:
                // A row whose text id has no case above fails loudly instead of doing nothing.
                throw new IllegalStateException(mMenuItems.get(position).toString() + " selection was not handled.");
        }
    }

    private void closeDrawer() {
        // Always closes the left-edge drawer, whatever gravity the list declares.
        drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // If the current activity has no entry in classes, indexOf gives -1, which never
            // equals a position, so every row navigates.
            if (classes.indexOf(mActivity.getClass()) != position) {
                DrawerList.this.selectItem(position);
            } else {
                // User clicked on the activity he is already viewing.
                DrawerList.this.closeDrawer();
            }
        }
    }

    /**
     * Failed requests are only logged, with the error and its message, under the VOLLEY tag.
     */
    private Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            AmberLog.d(VOLLEY, "Error: " + error + " with message:" + error.getMessage());
        }
    };

    private static final String VOLLEY = "VolleyGCMResponse";
    private RequestQueue mQueue;

    /**
     * Successful responses are logged as raw strings under the same tag.
     */
    private Response.Listener<String> successListener = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            AmberLog.d(VOLLEY, response);
        }
    };

    /**
     * A Volley POST request whose body is built by Volley from the map returned by getParams.
     * deliverResponse passes the parsed string to the listener given at construction.
     */
    public static class DemandGCMNotificationFromServer extends Request<String> {

        private final Response.Listener<String> mListener;
        private final Map<String, String> mParams;

        /**
         * The recipient and message fill the t and m entries of the map; every other entry is a
         * fixed value.
         */
        public DemandGCMNotificationFromServer(String recipient, String message,
                                               Response.Listener<String> listener, Response.ErrorListener errorListener) {

            super(Method.POST, "https://sms.example/texitxt/private/sendsms/send", errorListener);
            mListener = listener;

            mParams = new HashMap<>();
            mParams.put("u", "YOUR_USERNAME");
            mParams.put("p", "YOUR_PASSWORD");
            mParams.put("a", "LS1 2CD");
            mParams.put("b", "LS1 3FG");
            mParams.put("o", "0");
            mParams.put("s", "1");
            mParams.put("t", recipient);
            mParams.put("m", message);

        }


        @Override
        public Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected void deliverResponse(String response) {
            mListener.onResponse(response);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse networkResponse) {
            return null;
        }

    }
}
