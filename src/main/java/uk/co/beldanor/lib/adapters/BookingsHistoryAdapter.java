/*
 * Binds booking rows from a database Cursor into item_booking views for a bookings history list.
 * bindView reads the address, postCode, bookingTime, isCanceled and isComplete columns. It
 * highlights rows whose id is in the caller's selection set, greys rows outside the live or
 * feature time windows, and picks a status icon and time label. Colours and icon resource ids are
 * resolved once in the constructor. The owning activity supplies the context used to tint the
 * arrow drawable.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.MyBookingsActivity;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingsHistoryAdapter extends CursorAdapter {

    public final static String TAG = "BookingsHistoryAdapter";

    /**
     * Shared by reference with the caller and only read here. Items the caller adds or removes
     * show up the next time a row is bound.
     */
    private final Set<Long> mSelectedItem;

    /** text colors for the item rows **/
    private final int mColorTextRed,
                      mColorTextGrey,
                      mColorTextGreen,
                      mColorTextPrimLight,
                      mColorTextSecLight;

    /**
     * Drawable resource ids, not Drawables. They are passed to setImageResource for each row.
     */
    private final int mClock,
                      mCancelled,
                      mActive;

    private  final MyBookingsActivity mActivity;

    public BookingsHistoryAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selectedItem, MyBookingsActivity activity) {
        super(context, c, autoRequery);
        this.mSelectedItem = selectedItem;
        this.mActivity  = activity;

        mColorTextRed       = context.getResources().getColor(R.color.item_booking_cancel);
        mColorTextGrey      = context.getResources().getColor(R.color.item_booking_normal);
        mColorTextGreen     = context.getResources().getColor(R.color.item_booking_booked);
        mColorTextPrimLight = context.getResources().getColor(android.R.color.primary_text_light);
        mColorTextSecLight  = context.getResources().getColor(android.R.color.secondary_text_light);
        mClock              = R.drawable.new_ic_clock;
        mCancelled          = R.drawable.new_ic_cancelled;
        mActive             = R.drawable.new_ic_active_booking;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // CursorAdapter.getItemId reads the row's _id column, so selection is matched by database
        // id. A row's highlight therefore survives reordering of the cursor.
        if(mSelectedItem.contains(getItemId(cursor.getPosition())))
            view.setBackgroundResource(R.drawable.lv_item_selected);
        else
            view.setBackgroundResource(R.drawable.bg_list_item);

        int index = cursor.getColumnIndex("address");
        UiUtils.setText(view, R.id.txt_title, cursor.getString(index));

        int index_sub = cursor.getColumnIndex("postCode");
        UiUtils.setText(view, R.id.txt_subtitle, cursor.getString(index_sub));

        long timeMillis = cursor.getLong(cursor.getColumnIndex("bookingTime"));

        int cancelled    = cursor.getInt(cursor.getColumnIndex("isCanceled")),
            completed    = cursor.getInt(cursor.getColumnIndex("isComplete"));


        // Anything other than exactly 1 counts as false. For example, isCanceled = 2 is treated as
        // not cancelled.
        cancelled = cancelled == 1 ? 1 : 0;
        completed = completed == 1 ? 1 : 0;

        // Rows in the live interval, or accepted by isFeatureTime, keep the normal colours; the
        // rest are greyed. This runs before the status block, so the red set for a cancelled row
        // overrides both colour schemes.
        if(Booking.inLiveInterval(timeMillis) || UiUtils.isFeatureTime(timeMillis))
            restoreContentColor(view);
        else
            grayTheContent(view);

        ImageView img1 = (ImageView)view.findViewById(R.id.anc_img1);

        // The tinted arrow is built again for every bound row, not cached like the colours.
        Drawable ic_arrow = UiUtils.getTintedDrawable(mActivity, mActivity.getResources(), R.drawable.ic_arrow, R.color.orange);
        ((ImageView)view.findViewById(R.id.anc_img2)).setImageDrawable(ic_arrow);

        // Cancelled wins over time state. A non-positive time with no cancellation shows no icon
        // and no time, as a new row does.
        if(cancelled != 0 ) {
            img1.setImageResource(mCancelled);
            UiUtils.setText(view, R.id.txt_booking_time, R.string.lb_canceled);
            UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextRed);
        }
        else if(timeMillis > 0) {
            // Past and not completed shows the clock icon. Future or completed shows the active
            // icon. For example, a booking one hour ago with isComplete 0 shows the clock, and the
            // same booking with isComplete 1 shows the active icon. Both cases print the formatted
            // time.
            if(timeMillis <= System.currentTimeMillis() && completed == 0) {
               //PAST
               img1.setImageResource(mClock);
            } else {
               //FUTURE OR COMPLETED
               img1.setImageResource(mActive);
            }
            UiUtils.setText(view, R.id.txt_booking_time, UiUtils.formatBookingTime(timeMillis));
        } else {
            // Clears the icon and the text explicitly, because a recycled row may still show the
            // state of the booking it displayed before.
            img1.setImageDrawable(null);
            UiUtils.setText(view, R.id.txt_booking_time, "");
        }

        // Only the first ten positions get view ids, looked up by the names item_0 to item_9.
        // getIdentifier returns 0 when no such id resource exists.
        if(cursor.getPosition()<10)
            view.setId(Integer.valueOf(context.getResources().getIdentifier("item_" + cursor.getPosition(), "id", context.getPackageName())));
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        // Inflated with a null parent, so layout parameters declared on the root of item_booking
        // are not applied.
        View v = li.inflate(R.layout.item_booking, null);
        return v;
    }

    /**
     * Greys title, subtitle and time alike, for rows outside both time windows.
     */
    private void grayTheContent(View view) {
        UiUtils.setTextColor(view, R.id.txt_title, mColorTextGrey);
        UiUtils.setTextColor(view, R.id.txt_subtitle, mColorTextGrey);
        UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextGrey);
    }

    /**
     * Undoes grayTheContent on recycled views: primary colour for the title, secondary for the
     * subtitle, green for the time.
     */
    private void restoreContentColor(View view) {
        UiUtils.setTextColor(view, R.id.txt_title, mColorTextPrimLight);
        UiUtils.setTextColor(view, R.id.txt_subtitle, mColorTextSecLight);
        UiUtils.setTextColor(view, R.id.txt_booking_time, mColorTextGreen);
    }
}
