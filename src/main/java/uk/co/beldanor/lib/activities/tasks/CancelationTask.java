/*
 * Cancels a booking on the server from a background thread and reports the result on the UI
 * thread. onPreExecute checks connectivity and records it in a flag; doInBackground posts the app
 * uuid, taxi company id and booking reference, then parses the reply as JSON. onPostExecute hands
 * the reply to the listener and then either marks the booking canceled locally and logs an
 * analytics event, or shows an error screen.
 */
package uk.co.beldanor.lib.activities.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.BookingDetailsActivity;
import uk.co.beldanor.lib.activities.ErrorActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;

public class CancelationTask extends AsyncTask<Booking, Void, JSONObject> {

    private static final String TAG = "CancelationTask";

    private OnTaskExecutionListener mListener;

    private Activity mActivity;
    /**
     * Written in onPreExecute on the UI thread and read in doInBackground, which AsyncTask runs
     * afterwards.
     */
    private boolean isNetworkAvailable = false;
    private Booking mBooking;


    public CancelationTask(Activity activity, OnTaskExecutionListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        if (!ServerFacade.isOnline(mActivity)) {
            isNetworkAvailable = false;
            Toast.makeText(mActivity, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            return;
        }

        isNetworkAvailable = true;
        mListener.onTaskPreExecute();
    }

    @Override
    protected JSONObject doInBackground(Booking... params) {

        // Offline runs still reach onPostExecute with null, so the listener gets onTaskPostExecute
        // and the generic error screen, even though onTaskPreExecute was not called.
        if (!isNetworkAvailable) {
            return null;
        }

        // Only the first booking is used; it is kept in a field for getParams and
        // notifyAppBookCanceled.
        mBooking = params[0];

        String jsonStr = null;
        try {
            jsonStr = ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/cancelbooking", getParams());
            // An empty body and any of the three caught exceptions all end as a null result.
            if (!TextUtils.isEmpty(jsonStr)) {
                return new JSONObject(jsonStr);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (HttpFailException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject response) {
        AmberLog.d(TAG, "Response: " + response);

        // The listener is told first, for every response including null, before the outcome is
        // handled.
        mListener.onTaskPostExecute(response);

        if (response == null) {
            onCancelingFailed(null);
            return;
        }

        try {
            // Only the value 1 counts as success, so 0 shows the server's description; if
            // "success" is missing, getInt throws and the catch below shows nothing.
            if (response.getInt("success") == 1) {
                onCancelingSuccess();

            } else {
                onCancelingFailed(response.getString("description"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private HashMap<String, String> getParams() {
        HashMap<String, String> params = new HashMap<String, String>();

        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("reference", mBooking.reference);
        return params;
    }

    private void onCancelingFailed(String msg) {
        // With no server message a generic string is shown; the two boolean flags are swapped for
        // the server-message case.
        if (msg == null) {
            ErrorActivity.show(mActivity, mActivity.getString(R.string.smth_wrong), true, false);

        } else {
            ErrorActivity.show(mActivity, msg, false, true);
        }

        if (mActivity instanceof BookingDetailsActivity) {
            mActivity.finish();
        }

    }

    private void onCancelingSuccess() {
        notifyAppBookCanceled();
        Analytics.logEvent("BOOKING_CANCELLED");
    }

    private void notifyAppBookCanceled() {
        // Only the local row, found by its _id, is marked canceled.
        AmberDataHelper.markBookingCanceled(mBooking._id);
    }

}
