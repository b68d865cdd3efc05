/*
 * Shows the locally stored booking history, newest first. A tap opens a booking's details, and a
 * long press selects one booking for a contextual Delete action. Confirming Delete sends each
 * selected booking down one of two paths. A booking that is not yet cancelled gets a cancellation
 * confirmation, which runs a CancelationTask that reports back through onTaskPreExecute and
 * onTaskPostExecute. An already cancelled booking gets a plain removal from history. cancelledId
 * carries the id awaiting cancellation from the dialog to the task result, and a covering view
 * blocks touches while the task runs.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.tasks.CancelationTask;
import uk.co.beldanor.lib.activities.tasks.OnTaskExecutionListener;
import uk.co.beldanor.lib.adapters.BookingsHistoryAdapter;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.entities.Booking;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class MyBookingsActivity extends AmberListActivity implements OnTaskExecutionListener, AdapterView.OnItemLongClickListener, AdapterView.OnItemClickListener {

	private ListView mListView;
	private Cursor mCursor;
    /**
     * Full-screen overlay shown while the cancellation task runs; its click listener consumes taps
     * so the list underneath gets none.
     */
    private View mViewLocker;
    
    private CancelationTask mTask;
    /**
     * Ids of the selected history rows; the same set is handed to the adapter, and at most one id
     * is held because each long press clears it first.
     */
    private Set<Long> mSelected = new HashSet<Long>();
    
    /**
     * Id of the booking whose cancellation is pending, or -1 when none; onTaskPostExecute deletes
     * this id from history on success.
     */
    private long cancelledId = -1;

	public static void show(Activity activity) {
		activity.startActivity(new Intent(activity, MyBookingsActivity.class));
        // Fades the new screen in and the old one out instead of using the default transition.
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before the content view is set, so this comes first;
		// it enables the spinner used while the task runs.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		super.onCreate(savedInstanceState);

		// Set the layout
		setContentView(R.layout.actv_my_bookings);
		// The spinner starts hidden and is shown only in onTaskPreExecute.
		setSupportProgressBarIndeterminateVisibility(false);

		// Init ABS bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);
		// Drawer
		DrawerHelper drawerHelper = new DrawerHelper(this, getSupportActionBar(), toolbar);
		drawerHelper.setTitle(R.string.nav_my_bookings); // set initial state

		mListView = getListView();

		initListView();
        initiLockerView();
        Analytics.logEvent("RECENT_BOOKINGS_VIEWED");
	}

    /**
     * The empty click handler is what lets the overlay swallow touches when visible.
     */
    private void initiLockerView() {
        mViewLocker = findViewById(R.id.view_lock);
        mViewLocker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ignore
            }
        });
    }

    /**
     * Dialogs do not block, so the loop ends and the cursor is requeried before the user answers;
     * the dialog handlers therefore requery or start the task themselves.
     */
    private void deleteSelectedBookings(int resString) {
		Booking b;
		for (long selectedId : mSelected) {
		    b = AmberDataHelper.getBookingFromDataBase(selectedId);
		    boolean isCanceled = b.isCanceled;
		    
		    if (!b.isCanceled) {
		        //Create the confirm dialog
		    	cancelledId = b._id;
		        // Storing the id before showing the dialog is what allows cancelBooking to start
		        // the task when OK is pressed.
		        showCancelConfirmDialog(R.string.dlg_title_cancel_booking, R.string.msg_your_booking_will_be_cancelled, b);
		    }
		    else {
		        //Create the simple delete
		        Crashlytics.log(Log.ERROR, "MyBookingsActivity", "Simple Delete");
		    	showDeleteOnlyConfirmDialog(R.string.lb_cannot_cancel, R.string.msg_cannot_cancel, selectedId);
		    }
    	}
		mCursor.requery();
	}
	
	/**
	 * OK removes the row from local history and requeries so the list drops it; Cancel leaves
	 * everything as is.
	 */
	private void showDeleteOnlyConfirmDialog(int title, int message, final long bookingId) {
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
         .setMessage(message)
         .setCancelable(true);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Simple Delete
                AmberDataHelper.deleteBookingFromHistory(bookingId);
                mCursor.requery();
                Toast.makeText(getApplicationContext(), R.string.msg_booking_has_been_deleted, Toast.LENGTH_SHORT).show();
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog myBookingAlert = builder.create();
        myBookingAlert.show();
	}
	
	/**
	 * OK hands the booking to cancelBooking; Cancel resets cancelledId to -1, so cancelBooking
	 * will not run and a later result cannot delete that row.
	 */
	private void showCancelConfirmDialog(int title, int message, final Booking b) {
	    
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
         .setMessage(message)
         .setCancelable(true);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	//Cancel Allowed - cancel booking
                Crashlytics.log(Log.ERROR, "MyBookingsActivity", "CancelAllowed");
            	cancelBooking(b);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	cancelledId = -1;
            }
        });
        
        AlertDialog myBookingAlert = builder.create();
        myBookingAlert.show();
	}

	/**
	 * OK runs deleteSelectedBookings before finishing the action mode, because ending the mode
	 * clears mSelected, which that method iterates.
	 */
	private void showConfirmDialog(String title, String message) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title)
				.setMessage(message)
				.setCancelable(true);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				deleteSelectedBookings(R.string.msg_deleted_booking);

				if (mMode != null) {
					mMode.finish();
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		AlertDialog myBookingAlert = builder.create();
		myBookingAlert.show();
	}

	private void initListView() {
		// Reads every column of the history table, ordered by bookingTime descending;
		// startManagingCursor ties the cursor's lifecycle to this activity.
		mCursor = DataBaseHelper.getDB().query("history", null, null, null, null, null, " bookingTime DESC");
		mListView.setAdapter(new BookingsHistoryAdapter(this, mCursor, true, mSelected, this));
		startManagingCursor(mCursor);
		mListView.setOnItemLongClickListener(this);
		mListView.setOnItemClickListener(this);
	}

	/**
	 * The current contextual action mode, or null when none is shown; onDestroyActionMode sets it
	 * back to null.
	 */
	ActionMode mMode;

	/**
	 * Replaces any earlier selection with the pressed row and highlights it. It then starts the
	 * action mode, or invalidates the open one so its title count is rebuilt. Returning true marks
	 * the long press as handled.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long itemId) {
	    //Reset any pending cancellation
	    cancelledId = -1;
	    
		// reset selection
		mListView.invalidateViews();
		mSelected.clear();

		/*
		 * Ensure we're only dealing with one at a time as otherwise the
		 * context bar is far too complicated and every multiple action
		 * involves a dialog confirmation
		 */
		if (mSelected.isEmpty()) {
			mSelected.add(itemId);
			view.setBackgroundResource(R.drawable.lv_item_selected);
		} else {
			Toast.makeText(this, R.string.msg_only_one, Toast.LENGTH_SHORT).show();

			return true;
		}
		

		
		if (mSelected.size() == 0) {
			// nothing selected, finish action mode and return
			mMode.finish();
			return true;
		}

		if (mMode != null) {
			mMode.invalidate();
		} else {
			mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
		}

		return true;
	}


	/**
	 * Action mode callback with a single Delete item, which is recognised by its title text.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback {
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuItem delete = menu.add("Delete");
			delete.setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// For example, one selected row gives the title "1 Selected"; returning false reports
			// that the menu itself is unchanged.
			mode.setTitle(mSelected.size() + " Selected");

			return false;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			// The title compared here must stay identical to the one added in onCreateActionMode.
			if (item.getTitle().equals("Delete")) {

				// Pluralises the noun for the message, e.g. 1 gives "booking" and 2 gives
				// "bookings".
				String suffix = (mSelected.size() > 1)? ("booking"+"s"): ("booking");

				showConfirmDialog(getString(R.string.lb_delete_now),
				                String.format(getString(R.string.msg_deleting_recent_booking),
				                              mSelected.size(),
				                              suffix));
			} else {
				// placeholder handler
				Toast.makeText(MyBookingsActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Clearing the selection and redrawing the rows removes the highlight; nulling mMode
			// makes the next long press start a fresh mode.
			mSelected.clear();
			mListView.invalidateViews();
			mMode = null; // destroy mode

		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId) {

		if (position >= 0) {
		    // The id is taken from the adapter at this position, and that booking is loaded from
		    // the database and passed to the details screen.
		    Booking selectedBooking = AmberDataHelper.getBookingFromDataBase(mListView.getAdapter().getItemId(position));
		    BookingDetailsActivity.show(this, selectedBooking);
		}

	}
	
	/**
	 * The task starts only while cancelledId is set, with this activity as both its context and
	 * its listener.
	 */
	public void cancelBooking(Booking booking) {
	    if(cancelledId != -1) {
    	    mTask = new CancelationTask(this, this);
    	    mTask.execute(booking);
	    }
	}
	
	@Override
	public void onBackPressed() {
		// After the default back handling, opens the home screen and finishes so this screen does
		// not remain in the back stack.
		super.onBackPressed();
		// loose the stack
		HomeActivity.show(this);
		finish();
	}

    @Override
    public void onTaskPreExecute() {
        setUiEnabled(false);
        setSupportProgress(Window.PROGRESS_END);
        setSupportProgressBarIndeterminateVisibility(true);
    }
    
    /**
     * The overlay is shown or hidden rather than enabling or disabling individual views.
     */
    private void setUiEnabled(boolean enabled) {
        // toggle visibility of the locker view instead of enabling
        if (enabled) {
            mViewLocker.setVisibility(View.GONE);
        } else {
            mViewLocker.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onTaskPostExecute(JSONObject result) {
      
        // The spinner and overlay are cleared before the null check, so a null result still
        // unlocks the screen.
        setSupportProgressBarIndeterminateVisibility(false);
        setUiEnabled(true);

        if(result == null) {
            return;
        }

        // optInt returns 0 when "success" is missing, so only an explicit 1 deletes the
        // cancelledId row, requeries, clears the id and informs the user; any other value leaves
        // the row and cancelledId unchanged.
        switch(result.optInt("success")) {
            case 1:
                //Success - remove booking and update list view
                AmberDataHelper.deleteBookingFromHistory(cancelledId);
                mCursor.requery();
                cancelledId = -1;
                showDialog(R.string.title_booking_cancelled, R.string.msg_your_booking_has_been_cancelled);
                break;
            case 0:
            default:
               break;
        }
    }

    
    /**
     * Information-only dialog whose single OK button just closes it.
     */
    private void showDialog(int title, int message) {
    
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
         .setMessage(message)
         .setCancelable(true);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog myBookingAlert = builder.create();
        myBookingAlert.show();
    }

    @Override
    public void checkPermissions() {
        // Checks every dangerous permission group, passing null as the second argument.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }
}
