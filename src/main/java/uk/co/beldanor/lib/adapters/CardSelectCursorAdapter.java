/*
 * Shows saved cards from a Cursor as item_card_select rows for choosing a card. bindView loads
 * each Card by the row's _id through AmberDataHelper and fills in the last four digits, the name
 * and a type icon. There is no selection highlighting. getView follows the same validate, move,
 * reuse and bind sequence as the support CursorAdapter.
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

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

public class CardSelectCursorAdapter extends CursorAdapter {

    public CardSelectCursorAdapter(Context context, Cursor c, boolean autoRequery, long selectedCard) {
        super(context, c, autoRequery);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // One database lookup per bound row, keyed by the cursor's _id column.
        Card card = AmberDataHelper.getCardFromDataBase(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));

        UiUtils.setText(view, R.id.txt_numbers, card.cardLastfour);

        UiUtils.setText(view, R.id.txt_nameCard, card.cardName);

        // In this layout the type icon goes to anc_img1 and the name to txt_nameCard, unlike the
        // ids item_card uses.
        int cardTypeIcon = card.getType();
        ((ImageView)view.findViewById(R.id.anc_img1)).setImageResource(cardTypeIcon);
    }


    /**
     * Fails with IllegalStateException when the cursor is invalid or the position is out of reach.
     * A recycled view is rebound in full, so no state from its previous row remains.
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
        // Inflated without a parent, so the root layout parameters are dropped.
        View v = li.inflate(R.layout.item_card_select, null);
        return v;
    }
}
