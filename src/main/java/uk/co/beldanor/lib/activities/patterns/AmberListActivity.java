/*
 * AmberActivity for screens built around one list: the layout holds a ListView with id
 * android.R.id.list, and a tap on a row reaches onListItemClick unless the subclass sets its own
 * item click listener on the list.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public abstract class AmberListActivity extends AmberActivity {

    /**
     * Null until getListView first finds it, which needs the layout already set.
     */
    private ListView mList;

    /**
     * Returns the list with id android.R.id.list, wiring its item clicks to onListItemClick.
     */
    public ListView getListView() {
        if (mList == null) {
            mList = (ListView) findViewById(android.R.id.list);
            mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    onListItemClick((ListView) parent, v, position, id);
                }
            });
        }
        return mList;
    }

    /**
     * Called when a row of the list is tapped; does nothing unless overridden.
     */
    protected void onListItemClick(ListView l, View v, int position, long id) {
    }
}
