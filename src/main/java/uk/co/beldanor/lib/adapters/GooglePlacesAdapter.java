/*
 * Shows Google Places autocomplete predictions in a list, each as a title and a subtitle row.
 * addPlaces replaces the whole list and notifies observers. getView reuses rows through a holder
 * stored in the view tag, so findViewById runs only when a row is first inflated.
 */
package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.google.android.libraries.places.api.model.AutocompletePrediction;

import java.util.List;

import uk.co.beldanor.lib.R;

public class GooglePlacesAdapter extends BaseAdapter {

    private final LayoutInflater mLayoutInflater;
    /**
     * Null until the first addPlaces call. getCount reports 0 meanwhile, so the list never asks
     * for an item.
     */
    private List<AutocompletePrediction> mPredictions;

    public GooglePlacesAdapter(Context context) {
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return mPredictions != null ? mPredictions.size() : 0;
    }

    @Override
    public AutocompletePrediction getItem(int position) {
        // No bounds or null guard. It relies on callers asking only for positions below getCount.
        return mPredictions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the prediction's hashCode widened to long, so two different predictions can
        // share an id.
        return mPredictions.get(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ListViewHolder viewHolder;
        if (convertView == null) {
            // Inflating with the parent and attachToRoot false keeps the root layout parameters
            // without adding the view to the list.
            convertView = mLayoutInflater.inflate(R.layout.item_location, parent, false);
            viewHolder = new ListViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ListViewHolder) convertView.getTag();
        }

        final AutocompletePrediction place = getItem(position);
        // Passing null as the style returns the text without highlight spans on the matched
        // characters.
        viewHolder.mTitleTextView.setText(place.getPrimaryText(null));
        viewHolder.mSubtitleTextView.setText(place.getSecondaryText(null));

        return convertView;
    }

    public void addPlaces(List<AutocompletePrediction> predictions) {
        // Keeps the caller's list by reference. Passing null empties the adapter, because getCount
        // then returns 0.
        mPredictions = predictions;
        notifyDataSetChanged();
    }

    private static final class ListViewHolder {

        private final TextView mTitleTextView;

        private final TextView mSubtitleTextView;

        private ListViewHolder(View convertView) {
            mTitleTextView = (TextView) convertView.findViewById(R.id.txt_title);
            mSubtitleTextView = (TextView) convertView.findViewById(R.id.txt_subtitle);
        }
    }

}
