/*
 * Text view that shows the number of active bookings as a badge and hides itself when there are
 * none. While attached to a window it listens for a local broadcast of active booking changes and
 * re-queries the count on each one. It also sends that broadcast itself on attach, so the badge is
 * filled right away.
 */
package uk.co.beldanor.lib.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.db.AmberDataHelper;

public class NotificationCountBadge extends TextView {

    private BroadcastReceiver mBadgeUpdater = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each broadcast re-reads the count instead of using intent data; zero or below hides
            // the view with GONE, so it takes no layout space.
            int amount = AmberDataHelper.getActiveBookingAmount();
            if (amount > 0) {
                setText(String.valueOf(amount));
                setVisibility(View.VISIBLE);
            } else {
                setText(null);
                setVisibility(View.GONE);
            }
        }
    };

    public NotificationCountBadge(Context context) {
        super(context);
    }

    public NotificationCountBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotificationCountBadge(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        registerReceiver();
    }

    private void registerReceiver() {
        // The refresh broadcast sent next reaches every receiver registered for this action, not
        // only this badge.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mBadgeUpdater, new IntentFilter(AmberDataHelper.ACTION_ACTIVE_BOOKING_CHANGED));
        // Trigger an immediate refresh of the badge
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(AmberDataHelper.ACTION_ACTIVE_BOOKING_CHANGED));
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach pairs with registering on attach, so a detached badge gets no
        // further updates.
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    private void unregisterReceiver() {
        if (mBadgeUpdater != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mBadgeUpdater);
        }
    }
}
