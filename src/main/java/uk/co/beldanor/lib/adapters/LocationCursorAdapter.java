/*
 * Lists saved locations from a Cursor as item_location rows. bindView builds the title from the
 * description and house columns and the subtitle from the description alone, both through
 * LocationDetails. getView validates and moves the cursor, reuses or inflates a view, and gives
 * the first ten rows named view ids before binding them.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

public class LocationCursorAdapter extends CursorAdapter {

    private final Set<Long> mSelectedItem;
    /**
     * The constructor context, which getView uses both to inflate rows and to look up the item_N
     * ids.
     */
    private final Context mContext;

    public LocationCursorAdapter(Context context, Cursor c, boolean autoRequery, Set<Long> selectedItem) {
        super(context, c, autoRequery);
        this.mSelectedItem = selectedItem;
        this.mContext = context;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String address = cursor.getString(cursor.getColumnIndex("description"));
        String houseNo = cursor.getString(cursor.getColumnIndex("house"));

        // The house number feeds only the title; the subtitle depends only on the address.
        String title = LocationDetails.createTitle(address, houseNo);
        UiUtils.setText(view, R.id.txt_title, title);

        String sub = LocationDetails.createSubTitle(address);
        UiUtils.setText(view, R.id.txt_subtitle, sub);
    }

    /**
     * Throws IllegalStateException when the cursor is invalid or cannot reach the position. The id
     * is set before binding, so a recycled view always takes the id for its new position when that
     * position is below ten.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (!mDataValid) {
            throw new IllegalStateException("this should only be called when the cursor is valid");
        }
        if (!mCursor.moveToPosition(position)) {
            throw new IllegalStateException("couldn't move cursor to position " + position);
        }

        View view;
        if (convertView == null)
            view = newView(mContext, mCursor, parent);
        else
            view = convertView;

        // Positions 0 to 9 get the ids named item_0 to item_9, or 0 where no such resource exists.
        // Views at position 10 and beyond keep whatever id they had.
        if(position<10)
            view.setId(Integer.valueOf(mContext.getResources().getIdentifier("item_" + position, "id", mContext.getPackageName())));

        bindView(view, mContext, mCursor);

        return view;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater li = LayoutInflater.from(context);
        // A null parent means the root layout parameters are not applied.
        View v = li.inflate(R.layout.item_location, null);
        return v;
    }
}
