/*
 * Shows an in-memory list of LocationDetails as item_location rows, each with a title, a subtitle
 * and an orange-tinted arrow. The list is held by reference and read on every call, and the
 * adapter offers no update method. Callers that change the list must call notifyDataSetChanged
 * themselves.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.utils.UiUtils;

public class LocationListAdapter extends BaseAdapter {

    private List<LocationDetails> mModel;

    private Context mContext;

    public LocationListAdapter(List<LocationDetails> model, Context ctx) {
        this.mModel = model;
        this.mContext = ctx;
    }
    @Override
    public int getCount() {
        // Throws if the list given to the constructor was null. An empty list shows no rows.
        return mModel.size();
    }

    @Override
    public Object getItem(int position) {
        return mModel.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so ids change whenever the list is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if(v == null) {
            // Inflates with the application context from AmberApp instead of mContext, and with no
            // parent, so the root layout parameters are dropped.
            v = LayoutInflater.from(AmberApp.getInstance()).inflate(R.layout.item_location, null);
        }
        LocationDetails loc = mModel.get(position);

        UiUtils.setText(v, R.id.txt_title, loc.getTitle());

        UiUtils.setText(v, R.id.txt_subtitle, loc.getSubTitle());

        // The tinted arrow is rebuilt for every row returned.
        Drawable ic_arrow = UiUtils.getTintedDrawable(mContext, mContext.getResources(), R.drawable.ic_arrow, R.color.orange);

        ((ImageView)v.findViewById(R.id.anc_img2)).setImageDrawable(ic_arrow);

        // As in the other location adapters, only positions below ten get the ids named item_0 to
        // item_9.
        if(position<10)
            v.setId(Integer.valueOf(mContext.getResources().getIdentifier("item_" + position, "id", mContext.getPackageName())));
        return v;
    }
}
