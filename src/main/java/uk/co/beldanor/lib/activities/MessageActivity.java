/*
 * Shows one stored message from the local "message_history" table, picked by the row id carried in
 * the launching intent. onCreate builds the toolbar and hands that id to a cursor loader. The
 * loader queries the single matching row on a background thread. onLoadFinished then fills either
 * a plain message layout or a car details layout, and marks the message as read on a separate
 * thread. A newly delivered intent restarts the same loader with its own id, so one instance can
 * switch between messages.
 */
package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.wheresmycar.TrackMyCarActivity;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.registration.splash.SplashActivity;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Displays message from history
 */
public class MessageActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = MessageActivity.class.getSimpleName();

    /**
     * Request code the history list uses when it starts this screen for a result; when the screen
     * returns, the list reloads so the read state shows.
     */
    public static final int REQUEST_CODE  = 821;
    /**
     * The same id is used by initLoader and restartLoader, so a new intent replaces the running
     * query instead of adding a second one.
     */
    public static final int MESSAGE_LOADER = 158;

    private ActionBar mActionBar;

    public static final String MESSAGE_ID = "message_id";

    private FrameLayout mRootView;

    /**
     * Uses the application instance as the context, so it needs no activity. The id is stored as a
     * long extra, and a launch without it falls back to -1 in onCreate.
     */
    public static Intent getIntent(long messageId) {
        Intent intent = new Intent(AmberApp.getInstance(), MessageActivity.class);
        intent.putExtra(MESSAGE_ID, messageId);
        return intent;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relaunched from the recent apps list, the screen starts the splash flow and finishes.
        if (UiUtils.isIntentFromHistory(getIntent())) {
            startActivity(new Intent(this, SplashActivity.class));
            finish();
        }

        setContentView(R.layout.activity_message);
        setSupportActionBar((android.support.v7.widget.Toolbar) this.findViewById(R.id.actionBar));

        mActionBar = getSupportActionBar();
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.lt_custom_abs_normal);
        ((TextView) findViewById(R.id.ab_title)).setText(R.string.lb_notification);

        Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.abc_ic_ab_back_material);
        upArrow.setColorFilter(getResources().getColor(R.color.navbar_text), PorterDuff.Mode.SRC_ATOP);
        getSupportActionBar().setHomeAsUpIndicator(upArrow);
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // The content frame is the root that UiUtils.setText searches to fill the message and car
        // fields.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);

        Bundle args = new Bundle();
        // A missing extra becomes -1, which onCreateLoader rejects by logging and returning null.
        args.putLong(MESSAGE_ID, getIntent().getLongExtra(MESSAGE_ID, -1));
        getSupportLoaderManager().initLoader(MESSAGE_LOADER, args, this);

        // The "fromNotification" extra only feeds analytics and does not change what is shown.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
        }
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void onTrackClicked(View view) {
        TrackMyCarActivity.show(this);
    }

    public void onDone(View view) {
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    /**
     * Reads the id from the newly delivered intent, because getIntent() is not what is passed
     * here, and restarts the loader so the old result is dropped.
     */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle args = new Bundle();
        args.putLong(MESSAGE_ID, intent.getLongExtra(MESSAGE_ID, -1));
        getSupportLoaderManager().restartLoader(MESSAGE_LOADER, args, this);
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {}

    /**
     * Returns a loader only for MESSAGE_LOADER with an id of zero or more; every other case
     * returns null. For example, an id of -1 logs an error and breaks to the final return.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case MESSAGE_LOADER : {
                final long messageId = args.getLong(MESSAGE_ID, -1);
                if (messageId >= 0) {
                    return new SimpleCursorLoader(this) {
                        @Override public Cursor loadInBackground() {
                            SQLiteDatabase db = DataBaseHelper.getDB();
                            // The id is bound as a selection argument, turned to text by
                            // concatenation (42 becomes "42"), and matched against _ID, so at most
                            // one row is expected.
                            Cursor cursor = db.query("message_history",
                                    new String[]{BaseColumns._ID, "message", "car",
                                            "number_plate_label", "title"},
                                    BaseColumns._ID + " = ?", new String[]{messageId + ""}, null, null, null);
                            return cursor;
                        }
                    };
                } else {
                    AmberLog.e(LOG_TAG, "MessageId in onCreateLoader == " + messageId);
                    break;
                }
            }
        }
        return null;
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // A count other than one is logged and nothing is read, since an empty result has no
        // current row, so the layout keeps its defaults.
        if (data.getCount() != 1 || !data.moveToFirst()) {
            AmberLog.e(LOG_TAG, "Cursor should contain only one row, " + data.getCount() + " found instead or can't move to the first " +
                    "item.");
            return;
        }
        String title = DbUtils.getString(data, "title");
        String messageText = DbUtils.getString(data, "message");
        String car = DbUtils.getString(data, "car");
        String plate = DbUtils.getString(data, "number_plate_label");

        final TextView header = (TextView) findViewById(R.id.header);
        final TextView simpleHeader = (TextView) findViewById(R.id.simple_header);
        View carInfoBlock = findViewById(R.id.car_info_block);
        View simpleMessageBlock = findViewById(R.id.simple_message_block);
        // The layout depends on car and plate. It is plain only when both are empty: car "" with
        // plate "AB12" still takes the car branch, and the model field keeps its layout default.
        if (TextUtils.isEmpty(car) && TextUtils.isEmpty(plate)) {
            simpleHeader.setText(R.string.lb_new_message);
            // A non-empty stored title overrides the default heading; the same rule applies to the
            // car heading below.
            if (!TextUtils.isEmpty(title)) simpleHeader.setText(title);
            carInfoBlock.setVisibility(View.GONE);
            simpleMessageBlock.setVisibility(View.VISIBLE);
            // The stored message text is HTML, rendered to styled text before display.
            UiUtils.setText(mRootView, R.id.message, Html.fromHtml(messageText));
        } else {
            simpleMessageBlock.setVisibility(View.GONE);
            header.setText(R.string.lb_on_our_way);

            UiUtils.setText(mRootView, R.id.message_big, Html.fromHtml(messageText));
            if (!TextUtils.isEmpty(title)) header.setText(title);
            if (!TextUtils.isEmpty(car)) UiUtils.setText(mRootView, R.id.txt_model, car);
            if (!TextUtils.isEmpty(plate)) UiUtils.setText(mRootView, R.id.txt_reg, plate);
        }

        // The row's own _ID is marked as read, off the main thread, after the views are filled.
        final  long messageId = DbUtils.getLong(data, BaseColumns._ID);
        new Thread(new Runnable() {
            @Override public void run() {
                AmberDataHelper.updateMessageAsRead(messageId);
            }
        }).start();
    }

    /**
     * Asks for every permission in DangerousPermissionGroup.ALL; a denial is ignored by the empty
     * handler below.
     */
    @Override public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override public void onPermissionDenied(String permission) {
    }
}
