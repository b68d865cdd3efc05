/*
 * Dialog fragment that lists vehicle types from a database cursor and reports the tapped type to a
 * callback. onCreateDialog opens the cursor and hands it to the adapter. A tap moves the same
 * cursor to its row, reads column 1 as a title, looks up the full VehicleType by that title, and
 * picks one of two callback methods from the seat count parsed out of its description.
 * onDestroyView closes the shared cursor field.
 */
package uk.co.beldanor.lib.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.adapters.VehicleTypeCursorAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.VehicleType;

public class ChooseVehicleDialogFragment extends DialogFragment {

    // Use this instance of the interface to deliver action events
    Callback callback;

    private Cursor mCursor;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Create the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View titleView = inflater.inflate(R.layout.title_passengers, null);
        TextView titleTextView = (TextView) titleView.findViewById(R.id.title);
        titleTextView.setText(R.string.lb_vehicle_type);

        // The cursor must stay open while the adapter shows it, so it is closed only in
        // onDestroyView.
        mCursor = AmberDataHelper.getVehicleTypes();
        final VehicleTypeCursorAdapter adapter = new VehicleTypeCursorAdapter(getActivity(), mCursor, true, null);

        final Boolean doShowSeperateCarWarning = Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_separate_vehicles_warning));

        builder.setCustomTitle(titleView).setAdapter(adapter, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // This moves the adapter's own cursor to the tapped row, so column 1 is read from
                // that row and used as the lookup title.
                mCursor.moveToPosition(which);
                String title = mCursor.getString(1);
                VehicleType vehicle = AmberDataHelper.getVehicleTypeFromDataBase(title);

                // If the title finds no vehicle type, the tap produces no callback at all.
                if (vehicle != null) {
                    try {
                        // The description starts with the number of seats
                        int iVehicleSize = Integer.valueOf(vehicle.getDescription().split(" ")[0]);

                        // More than four seats with the warning enabled takes the warning path;
                        // otherwise the plain change is made.
                        if (iVehicleSize > 4 && doShowSeperateCarWarning) {
                            callback.changeVehicleTypeWithWarning(iVehicleSize, vehicle.getTitle(), vehicle.getKey());
                        } else {
                            callback.changeVehicleType(vehicle.getTitle(), vehicle.getKey());
                        }
                    } catch (Exception e) {
                        // Any failure, such as a description that does not start with a number or
                        // a null description, falls back to the plain change without a warning.
                        callback.changeVehicleType(vehicle.getTitle(), vehicle.getKey());
                    }
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog and its adapter are gone, so the cursor made for them is closed.
        if (mCursor != null) {
            mCursor.close();
        }
    }

    public interface Callback {
        void changeVehicleType(String vehicleTypeDescription, String vehicleTypeId);

        void changeVehicleTypeWithWarning(int numPassengers, String vehicleTypeDescription, String vehicleTypeId);
    }


    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
