/*
 * Lists every stored message, newest first, by loading the "message_history" table through a
 * cursor loader into MessageCursorAdapter. A tap opens ReceiptActivity or MessageActivity for a
 * result. A long press toggles the row id in a selection set shared with the adapter, and that set
 * drives a contextual action bar offering Delete. The list reloads after a return from
 * MessageActivity, when a new push broadcast arrives, and after deletion. Back always goes on to
 * the home screen.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.adapters.MessageCursorAdapter;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.fcm.enums.PushAction;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Displays a list of messages from history
 */
public class MessageHistoryListActivity extends AmberListActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Looked up again by getLoader in onActivityResult and in the broadcast receiver, to force a
     * reload.
     */
    private static final int MESSAGE_LIST_LOADER_ID = 1235;

    /**
     * Holds the latest cursor from the loader; it is still null when the adapter is built and is
     * replaced on each load.
     */
    private Cursor mDbCursor;

    private MessageCursorAdapter mAdapter;

    private NotificationManager mNotificationManager;

    private ListView mListView;

    /**
     * Same as show(activity, false), opened with a fade transition.
     */
    public static void show(Activity activity) {
        show(activity, false);
    }

    public static void show(Activity activity, boolean navigateToHome) {
        Intent intent = new Intent(activity, MessageHistoryListActivity.class);
        intent.putExtra("navigateToHomeOnBackClicked", navigateToHome);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * The push receiver is registered here and unregistered in onDestroy, so it stays active for
     * the activity's whole lifetime, not only while it is in the foreground.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_message_history);

        android.support.v7.widget.Toolbar toolbar =
                (android.support.v7.widget.Toolbar) MessageHistoryListActivity.this.findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        DrawerHelper drawerHelper = new DrawerHelper(this, getSupportActionBar(), toolbar);
        drawerHelper.setTitle(R.string.message_history_lowercase);

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        initListView();

        registerReceiver(mNewPushNotificationReceiver,
                new IntentFilter("uk.co.beldanor.lib.gcm.new_notification_received"));

        logEventes();
    }

    /**
     * Toggles the row id in mSelected and swaps the row background to match. An empty set ends the
     * action bar. Otherwise the bar is started, or invalidated so its title is recounted. For
     * example, select two rows and clear one: the count is 1 and the title becomes "1 Selected".
     */
    @Override public boolean onItemLongClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
        if (mSelected.contains(id)) {
            view.setBackgroundResource(R.drawable.bg_list_item);
            mSelected.remove(id);
        } else {
            mSelected.add(id);
            view.setBackgroundResource(R.drawable.lv_item_selected);
        }

        if (mSelected.size() == 0) {
            mMode.finish();
            return true;
        }

        if (mMode != null) {
            mMode.invalidate();
        } else {
            mMode = (this.startSupportActionMode(new AnActionModeOfEpicProportions()));
        }

        return true;
    }

    private void logEventes() {
        Analytics.logEvent("INBOX_VIEWED");
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
        }
    }

    /**
     * MessageActivity marks its message read, so coming back from it forces a reload. Other
     * request codes are ignored.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case MessageActivity.REQUEST_CODE:
                getSupportLoaderManager().getLoader(MESSAGE_LIST_LOADER_ID).forceLoad();
                break;
            default:
                break;
        }
    }

    /**
     * Ignores id and args and returns all rows ordered by received_time, newest first.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, final Bundle args) {
        return new SimpleCursorLoader(this) {
            @Override
            public Cursor loadInBackground() {
                SQLiteDatabase db = DataBaseHelper.getDB();
                Cursor cursor = db.query("message_history",
                        new String[]{BaseColumns._ID, "message", "title",
                                "received_time", "is_read", "pushAction"},
                        null, null, null, null, "received_time DESC");
                return cursor;
            }
        };
    }

    private void initListView() {
        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setOnItemLongClickListener(this);
        mListView.setOnItemClickListener(this);
        // The adapter receives the selection set object itself, so later toggles are visible to it
        // without being passed again.
        mAdapter = new MessageCursorAdapter(this, mDbCursor, true, mSelected);
        mListView.setAdapter(mAdapter);
        getSupportLoaderManager().initLoader(MESSAGE_LIST_LOADER_ID, null, this);
    }

    /**
     * Forces a reload when the new-notification broadcast arrives; the null check covers a loader
     * that has not been created.
     */
    private BroadcastReceiver mNewPushNotificationReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            Loader<Cursor> loader = getSupportLoaderManager().getLoader(MESSAGE_LIST_LOADER_ID);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    @Override protected void onDestroy() {
        unregisterReceiver(mNewPushNotificationReceiver);
        super.onDestroy();
    }

    @Override public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        mDbCursor = cursor;
        mAdapter.changeCursor(mDbCursor);
        // Every load, including reloads triggered by a push, clears all of this app's shown
        // notifications.
        mNotificationManager.cancelAll();
    }

    @Override public void onLoaderReset(Loader<Cursor> loader) {
        mAdapter.changeCursor(null);
    }

    /**
     * Row ids (_ID values from the list) of the items selected for deletion.
     */
    private Set<Long> mSelected = new HashSet<>();

    /**
     * Non-null only while the contextual action bar is shown; onDestroyActionMode sets it back to
     * null.
     */
    ActionMode mMode;

    private final class AnActionModeOfEpicProportions implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, android.view.Menu menu) {
            // The item is recognised later by its title string, so this text and the check in
            // onActionItemClicked must match.
            menu.add("Delete").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override public boolean onPrepareActionMode(ActionMode mode, android.view.Menu menu) {
            mode.setTitle(mSelected.size() + " Selected");
            return false;
        }

        @Override public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {

            if (item.getTitle().equals("Delete")) {
                // Deletes the selected ids one at a time. The toast suffix is "" for one item and
                // "s" for more (3 gives "s"), and it fills the format string along with the count.
                for (Long deleteMe : mSelected) {
                    AmberDataHelper.deleteMessage(deleteMe);
                }
                String msg = mSelected.size() > 1 ? "s" : "";
                Toast.makeText(MessageHistoryListActivity.this, String.format(getString(R.string.msg_deleted_message),
                        mSelected.size(), msg), Toast.LENGTH_SHORT).show();
                // Re-runs the query on the current cursor so deleted rows drop out of the list.
                mDbCursor.requery();
            } else {
                Toast.makeText(MessageHistoryListActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
            }

            // Finishing the mode triggers onDestroyActionMode, which clears the selection.
            mode.finish();
            return true;
        }

        /**
         * Redraws the rows so their selection backgrounds are reset once the set is empty.
         */
        @Override public void onDestroyActionMode(ActionMode mode) {
            mSelected.clear();
            mListView.invalidateViews();
            mMode = null;
        }
    }

    @Override public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override public void onPermissionDenied(String permission) {
    }

    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A row opens the receipt screen when its holder's action is SHOW_RECEIPT or its shown
        // text contains "receipt"; any other row opens the message screen. Both receive the row
        // _ID.
        boolean show_receipt = PushAction.SHOW_RECEIPT == ((MessageCursorAdapter.ViewHolder) view.getTag()).getAction();
        if (show_receipt || ((TextView) view.findViewById(R.id.message_text)).getText().toString().contains("receipt")) {
            startActivityForResult(ReceiptActivity.getIntent(id), ReceiptActivity.REQUEST_CODE);
        } else {
            startActivityForResult(MessageActivity.getIntent(id), MessageActivity.REQUEST_CODE);
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * After the default back handling, the home screen is opened and this activity is finished.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();

        HomeActivity.show(this);

        this.finish();
    }
}
