/*
 * Shows one vehicle type description per cursor row: each row's second column is passed to
 * AmberDataHelper.getVehicleTypeFromDataBase, and the result's description goes into the item's
 * title view. getView repeats the base adapter's checks, positions the cursor, reuses convertView
 * when one is given, and always binds, giving every item the plain list background.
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
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.VehicleType;
import uk.co.beldanor.lib.utils.UiUtils;

public class VehicleTypeCursorAdapter extends CursorAdapter {

    public VehicleTypeCursorAdapter(Context ctx, Cursor cursor, boolean autoReq, Set<Long> selectedItem) {
        super(ctx, cursor, autoReq);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column index 1 is read by position, so the cursor's second column must hold the key this
        // lookup expects.
        VehicleType vt = AmberDataHelper.getVehicleTypeFromDataBase(cursor.getString(1));
        view.setBackgroundResource(R.drawable.bg_list_item);
        UiUtils.setText(view, R.id.title, vt.getDescription());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Throwing here instead of returning a view makes a list built on an invalid cursor fail
        // at once.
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
        return LayoutInflater.from(context).inflate(R.layout.dialog_passengers, null);
    }
}
