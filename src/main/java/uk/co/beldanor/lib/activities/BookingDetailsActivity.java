/*
 * Shows one booking passed in the launching Intent and keeps its vehicle details current while the
 * screen is visible. A Handler runnable re-posts itself every minute to start a background request
 * for the booking's car registration. onResume starts that loop, onPause and onStop remove it, and
 * a successful reply with a registration other than "-1" stops it. updateUI derives every label,
 * and the visibility of the cancel, track and call-driver controls, from the Booking's fields.
 * Cancelling goes through a confirmation dialog that runs a CancelationTask; its pre and post
 * callbacks arrive here through OnTaskExecutionListener, and a success flag marks the booking
 * cancelled and redraws the screen.
 */
package uk.co.beldanor.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CallHelper;
import uk.co.beldanor.lib.utils.UiUtils;

public class BookingDetailsActivity extends AmberActivity implements OnTaskExecutionListener {

    /**
     * Delay between registration polls: 60 * 1000 = 60000 ms, one minute.
     */
    private static final long REFRESH_TIME = 60 * 1000;

    private RelativeLayout contentView;

    /**
     * Created on the UI thread, so the refresh runnable and its delayed re-posts run on the main
     * thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Booking parcelled into the Intent under "booking_item"; read in onCreate and changed in
     * place by the registration and cancel results.
     */
    private Booking mBooking;
    private View mRootView;

    /**
     * Only the latest registration task is kept, so onDestroy can cancel only that one.
     */
    private CarRegistrationTask mCarRegTask;
    private CancelationTask mCancelationTask;

    private Button mTrackMyCarButton;
    private View mCallDriverButton;

    private AlertDialog.Builder dialogCancelBooking;
    private AmberActivity mActivity;

    /**
     * Polling loop: each run starts a registration request and schedules itself again one minute
     * later, until the runnable is removed from mHandler.
     */
    private Runnable mTimerRefresh = new Runnable() {
        @Override
        public void run() {
            startCarRegistrationTask();
            mHandler.postDelayed(this, REFRESH_TIME);
        }
    };

    /**
     * The key "booking_item" must match the one read in onCreate; the slide animations are applied
     * to the launching activity's transition.
     */
    public static void show(final Activity activity, final Booking booking) {
        final Intent intent = new Intent(activity, BookingDetailsActivity.class);
        intent.putExtra("booking_item", booking);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content is set, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_details);
        contentView = (RelativeLayout) findViewById(R.id.content);
        // The spinner starts hidden; the tasks show it while a request is in flight.
        setSupportProgressBarIndeterminateVisibility(false);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);

        final TextView title = (TextView) findViewById(R.id.ab_title);
        title.setText(R.string.lb_booking_details);

        // tint the up arrow with the navigation bar text colour
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Drawable upArrow = getResources().getDrawable(R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);

        // The booking extra is required here: updateUI, the analytics call and the refresh loop
        // all read fields of mBooking straight away.
        mBooking = getIntent().getParcelableExtra("booking_item");
        mRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        mTrackMyCarButton = (Button) findViewById(R.id.btn_where_is);
        mCallDriverButton  = findViewById(R.id.btn_call_driver);

        updateUI();
        mHandler.post(mTimerRefresh);
        Analytics.logViewBooking(mBooking.reference);
        mActivity = this;
        initDialog();
    }

    /**
     * Cancelled or completed bookings need no vehicle lookup, so each run returns at once, though
     * the runnable still re-posts itself every minute.
     */
    private void startCarRegistrationTask() {
        if (mBooking.isCanceled || mBooking.isComplete) {
            return;
        }

        // A new task per poll, because an AsyncTask instance can execute only once.
        mCarRegTask = new CarRegistrationTask();
        mCarRegTask.execute(mBooking);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the polling loop when the screen leaves view; onResume posts it again.
        mHandler.removeCallbacks(mTimerRefresh);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removing callbacks here stops polling as soon as the screen is paused, before onStop.
        mHandler.removeCallbacks(mTimerRefresh);
    }

    @Override
    protected void onDestroy() {
        // cancel(true) interrupts the background work and makes AsyncTask call onCancelled instead
        // of onPostExecute, so no result reaches views after the activity is gone.
        if (mCancelationTask != null) {
            mCancelationTask.cancel(true);
        }
        if (mCarRegTask != null) {
            mCarRegTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler.post(mTimerRefresh);
    }

    /**
     * Rebuilds every field and control state from mBooking; called once at creation and again
     * after a successful cancel.
     */
    private void updateUI() {
        UiUtils.setText(mRootView, R.id.txt_address, mBooking.address);
        UiUtils.setText(mRootView, R.id.txt_post_code, mBooking.postCode);
        UiUtils.setText(mRootView, R.id.txt_reference, mBooking.reference);
        UiUtils.setText(mRootView, R.id.txt_booked_for, UiUtils.convertDate(mBooking.bookingTime, BookingDetailsActivity.this));
        UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
        // A known registration shows both driver controls; without one only call-driver is hidden,
        // and the track button keeps whatever visibility it already had.
        if(mBooking.isCarRegExist()){
            mTrackMyCarButton.setVisibility(View.VISIBLE);
            mCallDriverButton.setVisibility(View.VISIBLE);
        }else{
            mCallDriverButton.setVisibility(View.GONE);
        }
        // show_vehicle_type is a string resource parsed as a boolean: only "true", in any case,
        // shows the vehicle type; any other text shows the passenger count.
        final Boolean showTypeProperty = Boolean.valueOf(AmberApp.getInstance().getString(R.string.show_vehicle_type));
        if(showTypeProperty) {
            UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getVehicleTypeName());
        }else{
            UiUtils.setText(mRootView, R.id.txt_passengers, mBooking.getPassengers() + getString(R.string.lb_passengers_space));
        }

        // A bookingTime of 0 hides the time label and its anchor, using INVISIBLE so they still
        // keep their layout space.
        if(mBooking.bookingTime == 0){
            findViewById(R.id.anc3).setVisibility(View.INVISIBLE);
            findViewById(R.id.txt_booked_for).setVisibility(View.INVISIBLE);
        }else{
            findViewById(R.id.anc3).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_booked_for).setVisibility(View.VISIBLE);
        }
        // Cancelled shows the red hint and the cancel stamp and hides both driver buttons;
        // complete hides the hint and both buttons; any other state shows the cancel button and
        // hides the hint.
        if (mBooking.isCanceled || mBooking.isComplete) {
            findViewById(R.id.btn_cancel).setVisibility(View.GONE);
            findViewById(R.id.txt_hint).setVisibility(View.VISIBLE);

            if (mBooking.isCanceled) {
                UiUtils.setText(mRootView, R.id.txt_hint, R.string.msg_booking_has_been_canceled);
                UiUtils.setTextColor(mRootView, R.id.txt_hint, getResources().getColor(R.color.text_red));
                mTrackMyCarButton.setVisibility(View.GONE);
                mCallDriverButton.setVisibility(View.GONE);
                findViewById(R.id.img_stamp_cancel).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.img_stamp_cancel).setVisibility(View.GONE);
                if (!mBooking.isComplete) {
                    UiUtils.setText(mRootView, R.id.txt_hint, R.string.lb_booking_cannot_be_canceled);
                    UiUtils.setTextColor(mRootView, R.id.txt_hint, getResources().getColor(R.color.text_gray));
                } else {
                    findViewById(R.id.txt_hint).setVisibility(View.GONE);
                    mTrackMyCarButton.setVisibility(View.GONE);
                    mCallDriverButton.setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.btn_cancel).setVisibility(View.VISIBLE);
            findViewById(R.id.txt_hint).setVisibility(View.GONE);
        }
    }

    @SuppressLint("DefaultLocale")
    private String formatTime() {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(mBooking.bookingTime);
        // Argument index 1$ reuses the one Calendar for every field: day, short month name with a
        // dot, four-digit year, then 24-hour hours and minutes.
        return String.format("%1$td %1$tb. %1$tY, %1$tH:%1$tM", calendar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        // The toolbar up arrow closes the screen with the same reverse slide as onBackPressed.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Only shows the confirmation; the cancel itself runs from the dialog's Yes button built in
     * initDialog.
     */
    public void onCancelBooking(final View btn) {
           dialogCancelBooking.show();
    }

    public void onTrackCar(final View btn) {
        TrackMyCarActivity.show(BookingDetailsActivity.this);
    }

    /**
     * Only the cancel button is toggled, so a second cancel cannot start while one is running.
     */
    private void setUiEnabled(final boolean enable) {
        findViewById(R.id.btn_cancel).setEnabled(enable);
    }

    /**
     * Listener callback from the cancel task: disables cancelling and shows the spinner before the
     * request.
     */
    @Override
    public void onTaskPreExecute() {
        setUiEnabled(false);
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }

    /**
     * A null result only restores the UI. Only success == 1 marks the booking cancelled and
     * redraws; optInt gives 0 for a missing key, so a reply with no flag changes nothing.
     */
    @Override
    public void onTaskPostExecute(final JSONObject result) {
        setSupportProgressBarIndeterminateVisibility(false);
        setUiEnabled(true);
        if (result == null) {
            return;
        }
        if (result.optInt("success") == 1) {
            mBooking.isCanceled = true;
            updateUI();
        }
    }

    /**
     * One registration lookup: connectivity is checked on the UI thread, the request runs in the
     * background, and the reply is applied back on the UI thread.
     */
    private class CarRegistrationTask extends AsyncTask<Booking, Void, JSONObject> {

        /**
         * Set in onPreExecute and read in doInBackground; AsyncTask runs these in order, so the
         * background thread sees the value.
         */
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(BookingDetailsActivity.this))
                isNetworkAvailable = false;
            else {
                setSupportProgress(Window.PROGRESS_END);
                setSupportProgressBarIndeterminateVisibility(true);
                isNetworkAvailable = true;
            }
        }

        @Override
        protected JSONObject doInBackground(final Booking... params) {
            // Offline or cancelled tasks return null, which onPostExecute treats as nothing to do.
            if (!isNetworkAvailable || isCancelled()) {
                return null;
            }

            JSONObject result = null;
            // Each failure type logs the same analytics event and leaves result null, so errors
            // reach onPostExecute as a null reply.
            try {
                result = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/retrievebookingreference", getParams());
            } catch (IOException e) {
                Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                e.printStackTrace();
            } catch (HttpFailException e) {
                Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                e.printStackTrace();
            } catch (JSONException e) {
                Analytics.logEvent("BOOKING_DETAILS_REG_API_FAILED");
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(final JSONObject resp) {
            // The spinner is hidden first so it clears even when the reply is dropped.
            setSupportProgressBarIndeterminateVisibility(false);
            if (resp == null || isCancelled()) {
                return;
            }

            // A successful reply whose registration is "-1" leaves the loop running; any other
            // registration is stored and ends polling.
            if (resp.optInt("success") == 1) {
                final String carReg = resp.optString("vehicleRegistration");
                // "-1" means no vehicle has been assigned yet
                if (carReg.equals("-1"))
                    return;

                mBooking.updateCarReg(resp.optString("vehicleRegistration"));
                UiUtils.setText(mRootView, R.id.txt_car_reg, mBooking.getCarRegPlateLabel());
                // The track button is shown for any stored registration, while call-driver follows
                // isCarRegExist.
                if(mTrackMyCarButton != null) {
                    mTrackMyCarButton.setVisibility(View.VISIBLE);
                }
                if(mBooking.isCarRegExist()) {
                    if(mCallDriverButton != null) {
                        mCallDriverButton.setVisibility(View.VISIBLE);
                    }
                }else{
                    if(mCallDriverButton != null) {
                        mCallDriverButton.setVisibility(View.GONE);
                    }
                }
                // A registration has arrived, so the minute loop stops here; the next onResume
                // posts it again.
                mHandler.removeCallbacks(mTimerRefresh);
            }
        }

        /**
         * Request parameters: device uuid and company id from the app settings, plus this
         * booking's reference.
         */
        private HashMap<String, String> getParams() {
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("uuid", AmberApp.getSettings().obtainUuid());
            params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
            params.put("reference", mBooking.reference);
            return params;
        }
    }

    /**
     * Delegates to CallHelper; no booking data is passed from this screen.
     */
    public void onCallDriver(final View btn) {
        new CallHelper(this).callDriver();

    }
    /**
     * Builds the cancel confirmation once; onCancelBooking shows it. A first task is created here
     * so the Yes handler always has a status to check.
     */
    public void initDialog(){
        mCancelationTask = new CancelationTask(this, this);
        dialogCancelBooking = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.dlg_title_cancel_booking))
                .setMessage(getString(R.string.msg_your_booking_will_be_cancelled))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // an AsyncTask can run only once, so a retry needs a fresh task
                        if (mCancelationTask.getStatus() != AsyncTask.Status.PENDING) {
                            mCancelationTask = new CancelationTask(BookingDetailsActivity.this, BookingDetailsActivity.this);
                        }
                        // The task receives the booking, and its result comes back through
                        // onTaskPostExecute.
                        mCancelationTask.execute(mBooking);
                    }
                })
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
    }

    @Override
    public void checkPermissions() {
        // Checks every dangerous permission group, passing contentView along to the base-class
        // check.
        _checkAllPermissions(this, contentView, DangerousPermissionGroup.ALL);
    }

    /**
     * Denials need no handling on this screen.
     */
    @Override
    public void onPermissionDenied(String permission) {

    }
}
