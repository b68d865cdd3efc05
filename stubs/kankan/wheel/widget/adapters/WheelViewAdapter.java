// Stand-in for the wheel widget library, which is not served: what a WheelView asks its adapter.
package kankan.wheel.widget.adapters;

import android.view.View;
import android.view.ViewGroup;

public interface WheelViewAdapter {
    int getItemsCount();

    /** The view of the item at index; convertView, when not null, is an earlier view to reuse. */
    View getItem(int index, View convertView, ViewGroup parent);
}
