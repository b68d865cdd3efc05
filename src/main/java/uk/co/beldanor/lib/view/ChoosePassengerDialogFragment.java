/*
 * Dialog fragment that lists passenger counts from a string array resource and turns the tapped
 * entry into a number for a callback. onCreateDialog builds the list with a custom title and an
 * adapter that reuses row views through a holder. When the count is above four and the
 * separate-vehicle resource reads true, the click handler calls showDialogPassengers; otherwise it
 * calls changeNumPassengers. setCallback must be called before any tap, because the handler uses
 * the field without a check.
 */
package uk.co.beldanor.lib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;

public class ChoosePassengerDialogFragment extends DialogFragment {

    // Use this instance of the interface to deliver action events
    Callback callback;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Create the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.title_passengers, null);

        final String[] passengers = getResources().getStringArray(R.array.passengers_array);
        // Read once when the dialog is built; only the text "true", in any case, enables the
        // warning path.
        final Boolean showSeparateVehicleWarning = Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_separate_vehicles_warning));

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.dialog_passengers, passengers) {
            ViewHolder holder;

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // A null view means there is no recycled row, so one is inflated and its title
                // view cached in a tag holder; otherwise the cached holder is reused and
                // findViewById is skipped.
                if (view == null) {
                    view = inflater.inflate(R.layout.dialog_passengers, null);

                    holder = new ViewHolder();
                    holder.title = (TextView) view
                            .findViewById(R.id.title);

                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }

                holder.title.setText(passengers[position]);
                return view;
            }

            class ViewHolder {
                TextView title;
            }
        };

        builder.setCustomTitle(titleView).setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Entries look like "N ..." or "M-N ..."; the upper bound is used
                int selectedNumber = 4;
                try {
                    String selectedString = passengers[which];
                    if (selectedString.contains("-")) {
                        // For an entry like "5-8 seats", the text between the dash and the first
                        // space is "8", so 8 is used.
                        String s = selectedString.substring(selectedString.indexOf("-") + 1, selectedString.indexOf(" "));
                        selectedNumber = Integer.parseInt(s);
                    } else {
                        // For an entry like "3 seats", the text before the first space gives 3.
                        String s = selectedString.substring(0, selectedString.indexOf(" "));
                        selectedNumber = Integer.parseInt(s);
                    }
                } catch (NumberFormatException e) {

                    // A non-numeric part is logged and selectedNumber keeps its fallback of 4.
                    CrashlyticsWrapper.logException(e);
                }

                // For example, "5-8 seats" gives 8, which is above 4, so with the warning enabled
                // showDialogPassengers(8) runs; any count of 4 or less goes to
                // changeNumPassengers.
                if (selectedNumber > 4 && showSeparateVehicleWarning) {
                    callback.showDialogPassengers(selectedNumber);
                } else {
                    callback.changeNumPassengers(selectedNumber);
                }
            }
        });
        return builder.create();
    }

    public interface Callback {
        void changeNumPassengers(int numPassengers);

        void showDialogPassengers(int numPassengers);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
