/*
 * Displays a receipt for one message_history row, whose id arrives as an Intent extra. onCreate
 * and onNewIntent put that id into the loader arguments and start or restart MESSAGE_LOADER.
 * onCreateLoader then builds a background query for that single row. onLoadFinished fills in the
 * amount, payment method, date and optional reference, then marks the message as read on a
 * separate thread. Negative ids produce no loader, so nothing is shown for them.
 */
package uk.co.beldanor.lib.activities;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.DataBaseHelper;
import uk.co.beldanor.lib.db.DbUtils;
import uk.co.beldanor.lib.db.SimpleCursorLoader;
import uk.co.beldanor.lib.registration.splash.SplashActivity;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.UiUtils;

public class ReceiptActivity extends AmberActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String LOG_TAG = "ReceiptActivity";

	/**
	 * Key used both for the Intent extra and for the loader arguments bundle.
	 */
	public static final String MESSAGE_ID = "message_id";

	public static final int MESSAGE_LOADER = 159;

	public static final int REQUEST_CODE = 822;

	private ActionBar mActionBar;

	/**
	 * The window's content frame; UiUtils.setText looks up the target views beneath it.
	 */
	private FrameLayout mRootView;

	/**
	 * Built from the application instance, so a caller needs no activity to create it.
	 */
	public static Intent getIntent(long messageId) {
		Intent result = new Intent(AmberApp.getInstance(), ReceiptActivity.class);
		result.putExtra(MESSAGE_ID, messageId);

		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When UiUtils judges the intent to come from history, the splash screen is started and
		// this activity finishes.
		if (UiUtils.isIntentFromHistory(getIntent())) {
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}

		setContentView(R.layout.activity_receipt);

	    // Set up Toolbar.
        setSupportActionBar((Toolbar) findViewById(R.id.actionBar));
        
		mActionBar = getSupportActionBar();
		// Only the custom view is shown, so the title is set on ab_title inside that layout.
		mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		mActionBar.setCustomView(R.layout.lt_custom_abs_normal);

		
		TextView abTitle = (TextView) findViewById(R.id.ab_title);
		abTitle.setText(R.string.lb_receipt);

		mActionBar.setDisplayHomeAsUpEnabled(true);

		mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
		
		Bundle args = new Bundle();
		// A missing extra becomes -1, which onCreateLoader rejects.
		args.putLong(MESSAGE_ID, getIntent().getLongExtra(MESSAGE_ID, -1L));
		// initLoader reuses an existing loader with this id, for example after a configuration
		// change, instead of querying again.
		getSupportLoaderManager().initLoader(MESSAGE_LOADER, args, this);
		if (getIntent().getBooleanExtra("fromNotification", false)) {
			Analytics.logPushOpened(AmberApp.getSettings().isAppActive());
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Navigates up to the parent screen and plays the same slide animation used for back
			// and Done.
			NavUtils.navigateUpFromSameTask(this);
	        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}
	
	
	/**
	 * Takes a View so it can act as a click handler; it closes the receipt with a slide-out.
	 */
	public void onDone(View v) {
		finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Bundle args = new Bundle();
		args.putLong(MESSAGE_ID, intent.getLongExtra(MESSAGE_ID, -1L));
		// restartLoader drops the previous loader so the receipt reloads for the new message id.
		getSupportLoaderManager().restartLoader(MESSAGE_LOADER, args, this);
	}

	/**
	 * Returns null for an unknown loader id or a negative message id; the latter is logged.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> result = null;
		if (id == MESSAGE_LOADER) {
			final long messageId = args.getLong(MESSAGE_ID, -1L);
			if (messageId >= 0) {
				result = new SimpleCursorLoader(this) {
					@Override
					public Cursor loadInBackground() {
						// The id is bound as a selection argument, so at most one row with that
						// _id is returned.
						return DataBaseHelper.getDB().query("message_history",
															new String[] { "_id", "message", "car", "number_plate_label", "amount", "cardId",
																			"received_time", "booking_reference" },
															"_id = ?", new String[] { messageId + "" }, null, null, null);
					}
				};
			} else {
				AmberLog.e(LOG_TAG, "MessageId in onCreateLoader == " + messageId);
			}
		}
		
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The mismatch is logged and nothing is read, since an empty result has no current row.
		if (data.getCount() != 1 || !data.moveToFirst()) {
			AmberLog.e(LOG_TAG, "Cursor should contain only one row, " + data.getCount() + " found instead or can't move to the first item.");
			return;
		}

		String amount = DbUtils.getString(data, "amount");
		String cardId = DbUtils.getString(data, "cardId");
		String receivedTime = DbUtils.getString(data, "received_time");

		// Load global reference if present and display if present.
		try {
			// Any error while reading or showing the reference is logged, and the rest of the
			// receipt is still filled in.
			String globalReference = DbUtils.getString(data, "booking_reference");
			if (globalReference != null && globalReference.length() > 0) {
				findViewById(R.id.label_receipt_reference).setVisibility(View.VISIBLE);
				findViewById(R.id.txt_receipt_reference).setVisibility(View.VISIBLE);
				UiUtils.setText(mRootView, R.id.txt_receipt_reference, globalReference);
			}
		} catch (Exception e) {
			Timber.tag(LOG_TAG).e(e.getMessage());
		}

		if (amount != null && amount.length() > 0) {
			try {
				// The stored amount has a dot decimal, so it is parsed in the UK locale whatever the
				// device locale, then shown with two decimals, e.g. "7.5" becomes "7.50" after the
				// currency symbol. Parse failures hide the amount.
				NumberFormat formatter = NumberFormat.getInstance(Locale.UK);
				Number parsedNumber = formatter.parse(amount);
				if(parsedNumber != null) {
					UiUtils.setText(mRootView, R.id.amount, getString(R.string.currency_symbol) + new DecimalFormat("#.00").format(parsedNumber)); 
				}
			} catch (Exception e) {
				Timber.tag(LOG_TAG).e(e.getMessage());
				findViewById(R.id.amount).setVisibility(View.GONE);
			}
		} else {
			// With no amount, both the debited label and the amount view are hidden.
			findViewById(R.id.textDebited).setVisibility(View.GONE);
			findViewById(R.id.amount).setVisibility(View.GONE);
		}

		if (cardId != null && cardId.length() > 0) {
			// For example, a cardId of "visa" gives the amount_debited text followed by " VISA
			// CARD".
			UiUtils.setText(mRootView, R.id.textBusinessCard, getString(R.string.amount_debited) + " " + cardId.toUpperCase() + " CARD");
		} else {
			// Without a card id, the debited label is reused for the cash text and the card and
			// receipt-sent lines are hidden.
			UiUtils.setText(mRootView, R.id.textDebited, getString(R.string.receipt_label_cash));
			findViewById(R.id.textBusinessCard).setVisibility(View.GONE);
			findViewById(R.id.textReceiptSent).setVisibility(View.GONE);
		}
		if (receivedTime != null) {
			Calendar calendar = Calendar.getInstance();
			// received_time is read as text and parsed into epoch milliseconds for the calendar.
			calendar.setTimeInMillis(Long.valueOf(receivedTime));
			
			String date = UiUtils.getDateWithDayOfWeek(calendar.getTime());
			UiUtils.setText(mRootView, R.id.dateReceipt, date);
		}
		// Mark message as read.
		final long messageId = DbUtils.getLong(data, "_id");
		// The database write runs off the main thread and nothing waits for it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				AmberDataHelper.updateMessageAsRead(messageId);
			}
		}).start();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is never kept in a field, so there is nothing to release here.
		;
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
	}


	@Override
	public void onPermissionDenied(String permission) {

	}
}
