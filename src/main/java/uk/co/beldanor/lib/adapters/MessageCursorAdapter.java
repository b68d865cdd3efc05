/*
 * Binds rows of a message cursor to list items built from R.layout.item_message, showing each
 * title as HTML text with a formatted received time, in bold while the row's is_read flag is
 * false. newView inflates the item, sets two orange-tinted icons and stores a ViewHolder as the
 * view's tag. bindView reads that tag back, so every view it gets must have come from newView. Row
 * selection comes from a set of _id values shared with the caller, so changes to that set show on
 * the next bind.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Set;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.fcm.enums.PushAction;
import uk.co.beldanor.lib.utils.UiUtils;

public class MessageCursorAdapter extends CursorAdapter {

    private final LayoutInflater mInflater;
    /**
     * Ids of selected rows, held by reference from the constructor; the adapter only reads it.
     */
    private       Set<Long>      mSelectedItem;

    /**
     * Column indices cached on the first newView and reused for every bind, so every later cursor
     * must have the same columns in the same order.
     */
    private Integer mTextIndex, mDateTimeIndex, mActionIndex;

    public MessageCursorAdapter(Context ctx, Cursor cursor, boolean autoReq, Set<Long> selectedItem) {
        super(ctx, cursor, autoReq);
        this.mInflater = LayoutInflater.from(ctx);
        mSelectedItem = selectedItem;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (mTextIndex == null) {
            mTextIndex = cursor.getColumnIndex("title");
            mDateTimeIndex = cursor.getColumnIndex("received_time");
            mActionIndex = cursor.getColumnIndex("pushAction");
        }

        final View v = mInflater.inflate(R.layout.item_message, parent, false);
        final ViewHolder holder = new ViewHolder();
        Drawable messageIcon = UiUtils.getTintedDrawable(context, context.getResources(), R.drawable.new_ic_message_open, R.color.orange);
        ((ImageView) v.findViewById(R.id.anc_img1)).setImageDrawable(messageIcon);
        Drawable arrowIcon = UiUtils.getTintedDrawable(mContext, mContext.getResources(), R.drawable.ic_arrow, R.color.orange);
        ((ImageView) v.findViewById(R.id.anc_img2)).setImageDrawable(arrowIcon);
        holder.text = (TextView) v.findViewById(R.id.message_text);
        holder.dateTime = (TextView) v.findViewById(R.id.message_received_datetime);
        v.setTag(holder);
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        ViewHolder holder = (ViewHolder) view.getTag();
        boolean read = DbUtils.getBoolean(cursor, "is_read");
        if (read) {
            holder.text.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.text.setTypeface(null, Typeface.BOLD);
        }
        // The row's _id, not its list position, picks the background, so selection stays with the
        // same message when rows move.
        if (mSelectedItem.contains(cursor.getLong(cursor.getColumnIndex("_id")))) {
            view.setBackgroundResource(R.drawable.lv_item_selected);
        } else {
            view.setBackgroundResource(R.drawable.bg_list_item);
        }
        // A null title empties the text, so a recycled view does not keep the previous title.
        if (cursor.getString(mTextIndex) != null) {
            holder.text.setText(Html.fromHtml(cursor.getString(mTextIndex)));
        } else {
            holder.text.setText(null);
        }
        // An ordinal outside PushAction, for example 9 when the enum has fewer than ten constants,
        // falls back to values()[0] and is logged.
        try {
            int actionOrdinal = cursor.getInt(mActionIndex);
            holder.action = PushAction.values()[actionOrdinal];
        } catch (ArrayIndexOutOfBoundsException e) {
            holder.action = PushAction.values()[0];
            Timber.e(e);
        }
        long messageTime = cursor.getLong(mDateTimeIndex);

        holder.dateTime.setText(UiUtils.formatMessageTime(messageTime));
    }

    /**
     * Cached child views of one item plus the row's push action, so code holding the view can call
     * getAction() without the cursor.
     */
    public class ViewHolder {
        /**
         * Used to show whether this message is already read (normal font) or not (bold font)
         */
        TextView   text;
        /**
         * This is the textview to show the date time of message when it is received
         */
        TextView   dateTime;
        PushAction action;

        public PushAction getAction() {
            return action;
        }

    }
}
