/*
 * Binds DrawerMenuItem objects to rows of a navigation list, each row inflated from one fixed
 * layout and given the item's view id, icon and optional text. The list recycles rows, so the
 * badge view is detached from rows whose item hides it, and getView inflates a fresh row when a
 * recycled one lacks a badge that the current item needs.
 */
package uk.co.beldanor.lib.view.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uk.co.beldanor.lib.R;

public class DrawerMenuAdapter extends ArrayAdapter<DrawerMenuItem> {
    /**
     * Obtained from the constructor's context and used for every row inflation.
     */
    private LayoutInflater mInflater;

    public DrawerMenuAdapter(Context context, int resourceId, List<DrawerMenuItem> objects) {
        super(context, resourceId, 0, objects);
        init(context, resourceId);
    }

    private void init(Context context, int layoutResourceId) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A missing convertView is inflated, and so is a recycled row whose badge view was removed
        // when the item needs the badge. Otherwise a recycled row keeps whatever state an earlier
        // item left on it.
        if (convertView == null || (getItem(position).isIsShowsBookingCountBadge() && convertView.findViewById(R.id.badge) == null)) {
            convertView = mInflater.inflate(R.layout.new_drawer_list_item, parent, false);
        }

        DrawerMenuItem item = getItem(position);
        // The row's view id becomes the item's id, so code that receives the clicked row view can
        // tell items apart; break lines all share id 0.
        convertView.setId(item.getId());

        ImageView itemIcon = (ImageView) convertView.findViewById(R.id.iconMini);
        if (item != null) {
            itemIcon.setImageResource(item.getDrawableId());
        }

        TextView itemText = (TextView) convertView.findViewById(R.id.text);
        if (item != null) {
            if (item.hasText()) {
                itemText.setVisibility(View.VISIBLE);
                itemText.setText(item.getText());
            } else {
                itemText.setVisibility(View.GONE);
            }
        }

        // The badge is detached from its parent rather than hidden, so a recycled row stays
        // badge-less until the check at the top inflates a new one.
        if (!item.isIsShowsBookingCountBadge()) {
            View badge = convertView.findViewById(R.id.badge);

            if (badge != null) {
                final ViewGroup badgeParent = (ViewGroup) badge.getParent();
                badgeParent.removeView(badge);
            }
        }

        return convertView;
    }
}
