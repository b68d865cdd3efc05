/*
 * Lists saved payment cards from a Cursor as item_card rows, with selection highlighting. For each
 * row, bindView loads the full Card record by the row's _id through AmberDataHelper. It then shows
 * the last four digits, the card name and a type icon, and picks the background by looking up the
 * same _id in the caller's selection set. getView repeats the support CursorAdapter steps of
 * validating the cursor, moving it, reusing or creating a view and binding it.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CardCursorAdapter extends CursorAdapter {

    /**
     * The caller's selection set, held by reference and only read, so changes appear on the next
     * bind.
     */
    private Set<Long> mSelectedItem;

    public CardCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selectedItem) {
        super(context, c, autoRequery);
        this.mSelectedItem = selectedItem;

    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Runs one database lookup per bound row, keyed by _id, on whatever thread calls bindView.
        Card card = AmberDataHelper.getCardFromDataBase(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        if(mSelectedItem.contains(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID))))
            view.setBackgroundResource(R.drawable.lv_item_selected);
        else
            view.setBackgroundResource(R.drawable.bg_list_item);

        UiUtils.setText(view, R.id.txt_numbers, card.cardLastfour);

        UiUtils.setText(view, R.id.nameCard, card.cardName);

        // getType is used directly as a drawable resource id for the icon.
        int cardTypeIcon = card.getType();
        ((ImageView)view.findViewById(R.id.anc_img2)).setImageResource(cardTypeIcon);
    }

    /**
     * Throws IllegalStateException if the cursor has been invalidated or cannot reach the
     * position. mDataValid and mCursor are protected fields of the support CursorAdapter.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View v;
        if (convertView == null) {
            v = newView(mContext, mCursor, parent);
        } else {
            v = convertView;
        }

        bindView(v, mContext, mCursor);

        return v;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        // A null parent means the root layout parameters of item_card are ignored.
        View v = li.inflate(R.layout.item_card, null);
        return v;
    }
}
