/*
 * Shows the locally stored payment cards in a list, keeps them to at most two, and drives both
 * adding and deleting a card against the server. Adding starts in makePreAuth, which opens
 * CardRegistrationActivity. Its result comes back through onActivityResult to
 * processCardRegistration, which builds the card field from the receipt and chains
 * getCardTypeDetails, then UploadCardDetails, then onRegistrationSuccess, which saves the card
 * locally and moves on to CardSavedActivity. Deleting starts with a long press that puts one id in
 * mSelected and opens an action mode whose Delete item runs DeleteCardDetails. The tasks share the
 * one progress dialog pd and the card, receipt and deleteCard fields, so each step reads what the
 * step before it stored.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.judopay.model.CardToken;
import com.judopay.model.Receipt;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberListActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.activities.payments.CardRegistrationActivity;
import uk.co.beldanor.lib.activities.payments.CardSavedActivity;
import uk.co.beldanor.lib.adapters.CardCursorAdapter;
import uk.co.beldanor.lib.db.AmberDataHelper;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.utils.AmberLog;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.exceptions.judo.JudoErrorException;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Screen listing the saved cards. Supports a contextual menu for deleting cards.
 */
public class ListCardsActivity extends AmberListActivity implements AdapterView.OnItemLongClickListener {
		private static final String TAG = "JUDO";
	/**
	 * Cursor over the stored cards. It is requeried after a confirmed delete so the adapter shows
	 * the remaining rows.
	 */
	private Cursor mCursor;
    private ProgressDialog pd;
	private AsyncTask<HashMap<String,String>, String, JSONObject> mRegisterTask;
	private AsyncTask<HashMap<String,String>, String, JSONObject> mDeleteTask;
	private AsyncTask<HashMap<String,String>, String, JSONObject> mDetailsTask;
	private CardCursorAdapter mAdapter;
	/**
	 * The open contextual action mode, or null when none is open. onDestroyActionMode resets it so
	 * the next long press starts a fresh mode.
	 */
	ActionMode mMode;
	private ListView mListView;
    /**
     * Card chosen for deletion. It is set just before DeleteCardDetails starts, and that task's
     * onPostExecute reads it to remove the local row.
     */
    public Card deleteCard;
    /**
     * Receipt from the registration result. UploadCardDetails takes the consumer token from it
     * when it builds its parameters.
     */
    public Receipt receipt;
    /**
     * Card being added: processCardRegistration fills it and getCardTypeDetails adds the service
     * charge. When the screen opens with displayPopup, it instead holds the card passed in the
     * intent, which FirstTimePay reads.
     */
    public Card card;
    private RelativeLayout mRootView;
    public String email;


    public static final String JUDO_AMOUNT = "JudoPay-amount";
	public static final String JUDO_CURRENCY = "JudoPay-currency";
	public static final String JUDO_PAYMENT_REF = "JudoPay-yourPaymentReference";
	public static final String JUDO_CONSUMER = "JudoPay-consumer";
	public static final String JUDO_ID = "JudoPay-judoId";
    /**
     * Request codes for startActivityForResult. Only ACTION_REGISTER_CARD leads to further work in
     * onActivityResult.
     */
    public static final int ACTION_CARD_PAYMENT = 101;
    public static final int ACTION_REGISTER_CARD = 201;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_list_card);
        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        DrawerHelper drawerHelper = new DrawerHelper(ListCardsActivity.this, getSupportActionBar(), toolbar);
        drawerHelper.setTitleAddCard(R.string.card_details);
		mListView = getListView();
		initListView();
        // With the payment extra set, the registration screen opens straight away, still subject
        // to the two-card limit checked in makePreAuth.
        if(getIntent().getBooleanExtra("payment", false)){
            makePreAuth(null);
        }
        pd = new ProgressDialog(this);
        // The card extra must be read before show(), because the dialog's onCreate reads the card
        // field to display its service charge.
        if(getIntent().getBooleanExtra("displayPopup", false)){
            card = getIntent().getParcelableExtra("card");
            FirstTimePay ftp = new FirstTimePay(this);
            ftp.show();
        }
        // The done layout is the add-card control. initListView hides it when two cards are
        // stored, and a confirmed delete shows it again.
        RelativeLayout doneLayout = (RelativeLayout) findViewById(R.id.ly_done);
        doneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                makePreAuth(null);
            }
        });
        mRootView = (RelativeLayout)findViewById(R.id.content);
        TextView branNewText2 = (TextView)findViewById(R.id.branNewText2);
        // The prepay_enabled resource is a string parsed with Boolean.valueOf, so any value other
        // than true, ignoring case, picks the standard text.
        if(Boolean.valueOf(getString(R.string.prepay_enabled))){
            branNewText2.setText(R.string.prepay_brand_new_text1);
        } else {
            branNewText2.setText(R.string.brand_new_text1);
        }
	}

    @Override
    protected void onStop() {
        super.onStop();
        // Closes any progress dialog still open when the activity leaves the screen, for example
        // after onRegistrationSuccess starts CardSavedActivity without dismissing it.
        if (pd != null) pd.dismiss();
    }

	private void initListView() {
		// Loads the cards from the local database. With exactly two stored, the add control is
		// hidden, which matches the limit makePreAuth enforces.
		mCursor = AmberDataHelper.getCards();

		if (mCursor.getCount() == 2) {
			findViewById(R.id.ly_done).setVisibility(View.GONE);
		}

		mListView.setOnItemLongClickListener(this);

		// Create a new list adapter bound to the cursor.
		mAdapter = new CardCursorAdapter(this, mCursor, true,mSelected);

		// Bind to our new adapter.
		mListView.setAdapter(mAdapter);

		// Hands the cursor's lifecycle to the activity, which is why this method does not close
		// it, unlike the count-only cursor in makePreAuth.
		startManagingCursor(mCursor);
	}

	/**
	 * Ids of the selected rows. The field is initialised with the instance, so it already exists
	 * when onCreate passes it to the adapter.
	 */
	private Set<Long> mSelected = new HashSet<Long>();

	/**
	 * Selects the long-pressed row and opens or refreshes the delete action mode. Because the set
	 * is cleared first, it holds only the pressed id, so at most one card is marked at a time.
	 */
	public boolean onItemLongClick(AdapterView<?> adapter, View view, int pos, long id) {

		// Redraws the rows so an earlier highlight is dropped before the new row is marked.
		mListView.invalidateViews();
		mSelected.clear();
		if (mSelected.isEmpty()) {
			mSelected.add(id);
			view.setBackgroundResource(R.drawable.lv_item_selected);
		} else {
			Toast.makeText(ListCardsActivity.this, R.string.msg_only_one, Toast.LENGTH_SHORT).show();
			return true;
		}

		if (mSelected.size() == 0) {
			mMode.finish();
		} else {
			// An open mode is invalidated so its title shows the new count. Otherwise a new mode
			// is started and kept in mMode.
			if (mMode != null) {
				mMode.invalidate();
			} else {
				mMode = startSupportActionMode(new AnActionModeOfEpicProportions());
			}
		}

		// Returning true consumes the long press, so no normal item click follows it.
		return true;
	}

	/**
	 * Opens card registration only when fewer than two cards are stored. With one card the count
	 * is 1 and the screen opens; with two, the error is logged and shown as a toast. The method
	 * takes a View so it can act as a click handler, and callers here pass null.
	 */
	public void makePreAuth(View view) {
        try {
            Cursor cards = AmberDataHelper.getCards();
            int nCardsTotal = cards.getCount();
            // This cursor is used only for counting, so it is closed at once.
            cards.close();
            if(nCardsTotal < 2) {
                Intent cardRegistration = new Intent(getApplicationContext(), CardRegistrationActivity.class);
                startActivityForResult(cardRegistration, ACTION_REGISTER_CARD);
            }else {
                AmberLog.e("ICABBI_JUDO_ERROR", getString(R.string.error_more_than_two_cards));
                Toast.makeText(this, R.string.error_more_than_two_cards, Toast.LENGTH_SHORT).show();
            }

        } catch(Exception e){
            // Any failure here, such as a database error, is only logged, and no screen opens.
            AmberLog.e("ICABBI_JUDO_ERROR", e.getMessage(), e);
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for ACTION_CARD_PAYMENT are ignored, and any other request code matches no case.
        switch(requestCode) {
            case(ACTION_CARD_PAYMENT):  break;
            case(ACTION_REGISTER_CARD): processCardRegistration(resultCode, data, getApplicationContext());
                break;
        }
    }

    /**
     * Maps the registration screen's result code to an outcome. RESULT_OK starts the server chain.
     * RESULT_CANCELED, 1, 2, 5 and 99 each show a toast, and any other code does nothing. The
     * context parameter is used only for the toasts.
     */
    public void processCardRegistration(final int resultCode, Intent data, Context context) {
        switch(resultCode) {
            case Activity.RESULT_CANCELED:
                //cancel
                AmberLog.d(TAG, "Card Registration Cancelled");
                Toast.makeText(context, getString(R.string.err_card_canceled), Toast.LENGTH_SHORT).show();
                Analytics.logEvent("ABORTED_ADDING_CARD");
                break;
            case Activity.RESULT_OK:
                //success
                receipt = data.getParcelableExtra("JudoReceipt");
                String cardName = data.getStringExtra("cardName");
                email = data.getStringExtra("email");
                CardToken cardToken = receipt.getCardDetails();
                card = new Card();
                card.cardType = cardToken.getType();
                card.cardLastfour = cardToken.getLastFour();
                card.cardToken = cardToken.getToken();
                card.endDate = cardToken.getEndDate();
                card.cardName = cardName;
                // cardId starts as the card name and is replaced by the server's id in
                // onRegistrationSuccess.
                card.cardId = cardName;
                card.email = email;
                // Starts the chain of the details lookup, then the upload. The analytics event
                // below is logged when the chain starts, not when the upload succeeds.
                mDetailsTask = new getCardTypeDetails().execute(card.prepareDetailsParams());
                Analytics.logEvent("CARD_ADDED_SUCCESSFULLY");
                break;
            case 1:
                //error
                AmberLog.e(TAG, "Card Registration Error");
                Toast.makeText(context, getString(R.string.err_card), Toast.LENGTH_SHORT).show();
                break;
            case 5:
                //exception
                AmberLog.e(TAG, "Card Registration Connection Error");
                Toast.makeText(context, getString(R.string.err_card), Toast.LENGTH_SHORT).show();
                break;
            case 99:
                //card limit reached
                AmberLog.e("ICABBI_JUDO_ERROR", getString(R.string.error_more_than_two_cards));
                Toast.makeText(context, getString(R.string.error_more_than_two_cards), Toast.LENGTH_SHORT).show();
                break;
            case 2:
                //declined
                AmberLog.e(TAG, "Card Declined Registration Error");
                Toast.makeText(context, getString(R.string.err_card_declined), Toast.LENGTH_SHORT).show();
                break;
        }
    }

	/**
	 * Launches the screen with no extras, so neither the payment path nor the displayPopup path
	 * runs.
	 */
	public static void start(Activity context) {
		Intent myIntent = new Intent(context, ListCardsActivity.class);
		context.startActivity(myIntent);
	}

	/**
	 * Closes the shared progress dialog before showing the error screen. Both upload steps call
	 * this when they fail.
	 */
	private void onRegistrationFailed(String message) {
        pd.dismiss();
		ErrorActivity.show(this, message, true, false);
        Analytics.logEvent("REGISTRATION_CARD_FAILED");
	}

	/**
	 * Stores the server-assigned id, saves the card locally and opens CardSavedActivity, passing
	 * on the fromBooking flag this screen was started with. finish() closes the list behind it. A
	 * missing cardId or a failed insert throws into the catch, which only prints the trace, so the
	 * user stays on this screen.
	 */
	private void onRegistrationSuccess(JSONObject res) {
		Intent intent;
		try {
			card.cardId = res.getString("cardId");
			AmberDataHelper.insertNewCard(card);
			intent = new Intent(getApplicationContext(), CardSavedActivity.class);
			intent.putExtra("card", card);
            intent.putExtra("fromBooking", getIntent().getBooleanExtra("fromBooking",false));
			startActivity(intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Deletes a card on the server and, once the server confirms, removes it locally and refreshes
	 * the list.
	 */
	private class DeleteCardDetails extends AsyncTask<HashMap<String,String>, String, JSONObject> {
        /**
         * Set in onPreExecute on the UI thread and read in doInBackground, which always runs after
         * it.
         */
        private boolean isNetworkAvailable = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			if (!ServerFacade.isOnline(ListCardsActivity.this)) {
				isNetworkAvailable = false;
				Toast.makeText(ListCardsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				pd.setMessage(getString(R.string.lb_deleting_card_progress));
				pd.show();
                isNetworkAvailable = true;
			}
		}

		/**
		 * Deletes the card on the server
		 * */
		@Override
		protected JSONObject doInBackground(HashMap<String,String>... params) {

            // Offline gives a null result, which onPostExecute reports as a failed delete.
            if(!isNetworkAvailable) return null;
			JSONObject result = null;
			try {
				// POSTs the delete parameters. Any I/O, HTTP or JSON error is logged and leaves
				// the result null.
				result = ServerFacade.requestJson(ServerFacade.StoreMethod.POST, "mobileapp/deletecardv1", params[0]);
			} catch (IOException e) {
				AmberLog.e("CARDS", "ListCardsActivity.DeleteCardDetails.doInBackground", e);
			} catch (HttpFailException e) {
				AmberLog.e("CARDS", "ListCardsActivity.DeleteCardDetails.doInBackground", e);
			} catch (JSONException e) {
				AmberLog.e("CARDS", "ListCardsActivity.DeleteCardDetails.doInBackground", e);
			}
			return result;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(final JSONObject response) {
			AmberLog.d(TAG, "Response: " + response);
			pd.dismiss();
            setSupportProgressBarIndeterminateVisibility(false);
            if(response == null) {
                Toast.makeText(ListCardsActivity.this, R.string.error_deleting_card, Toast.LENGTH_SHORT).show();
                return;
            }
			try {
				// Only a success value of 1 counts as confirmed. A missing success key throws
				// JSONException, which is logged with no toast.
				if (response.getInt("success") != 1) {
					AmberLog.e("CARDS", "ListCardsActivity.DeleteCardDetails.onPostExecute", new JudoErrorException(response.toString()));
					Toast.makeText(ListCardsActivity.this, R.string.error_deleting_card, Toast.LENGTH_SHORT).show();
				} else {
					// The local row is deleted and the list refreshed only once the server
					// confirms the delete, so a card the server still holds stays on the device.
					deleteCard.delete();
					// The message is formatted with a count of 1 and a suffix that is s only when
					// more than one id is in mSelected.
					String plurals = (mSelected.size() > 1) ? "s" : "";
					Toast.makeText(ListCardsActivity.this, String.format(getString(R.string.msg_deleted_card), 1, plurals), Toast.LENGTH_SHORT).show();
					// requery reloads the managed cursor so the adapter drops the deleted row. The
					// add control is shown again because a card has just been removed.
					mCursor.requery();
					findViewById(R.id.ly_done).setVisibility(View.VISIBLE);
				}
			} catch (JSONException e) {
				AmberLog.e("CARDS", "ListCardsActivity.DeleteCardDetails.onPostExecute", e);
			}

		}

	}
	/**
	 * Registers the new card on the server using the card's post parameters, which include the
	 * receipt's consumer token. A success value of 1 calls onRegistrationSuccess; a null or
	 * unsuccessful response calls onRegistrationFailed.
	 */
	private class UploadCardDetails extends AsyncTask<HashMap<String,String>, String, JSONObject> {
        private boolean isNetworkAvailable = false;

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			if (!ServerFacade.isOnline(ListCardsActivity.this)) {
				isNetworkAvailable = false;
				Toast.makeText(ListCardsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
			} else {
				pd.setMessage(getString(R.string.lb_register_card_progress));
				pd.show();
                isNetworkAvailable = true;
			}
		}

		/**
		 * Registers the card on the server
		 * */
		@Override
		protected JSONObject doInBackground(HashMap<String,String>... params) {

            // When offline, onPreExecute has already shown a toast, and the null result sends
            // onPostExecute to the failure screen.
            if(!isNetworkAvailable) return null;
			JSONObject result = null;
			try {
				result = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/registercardv1", params[0]);
			} catch (IOException e) {
				AmberLog.e("CARDS", "ListCardsActivity.UploadCardDetails.doInBackground", e);
			} catch (HttpFailException e) {
				AmberLog.e("CARDS", "ListCardsActivity.UploadCardDetails.doInBackground", e);
			} catch (JSONException e) {
				AmberLog.e("CARDS", "ListCardsActivity.UploadCardDetails.doInBackground", e);
			}
			return result;
		}

		/**
		 * Handles the registration response
		 * **/
		@Override
		protected void onPostExecute(JSONObject response) {
			AmberLog.d(TAG, "Response: " + response);
			setSupportProgressBarIndeterminateVisibility(false);
            if(response == null) {
                onRegistrationFailed("Server unavailable");
                AmberLog.e("CARDS", "ListCardsActivity.UploadCardDetails.onPostExecute", new JudoErrorException("RESULT NULL"));
                return;
            }
			try {
				// A success value other than 1 goes to the failure screen. A missing key throws
				// JSONException, which is only logged.
				if (response.getInt("success") == 1) {
					onRegistrationSuccess(response);
				} else {
					AmberLog.e("CARDS", "ListCardsActivity.UploadCardDetails.onPostExecute", new JudoErrorException(response.toString()));
					onRegistrationFailed("failure");
				}
			} catch (JSONException e) {
				AmberLog.e("CARDS", "ListCardsActivity.UploadCardDetails.onPostExecute", e);
			}

		}

	}
    /**
     * First network step after registration. It looks up the card's service charge details and
     * then starts UploadCardDetails.
     */
    private class getCardTypeDetails extends AsyncTask<HashMap<String,String>, String, JSONObject> {
        private boolean isNetworkAvailable = false;

        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            if (!ServerFacade.isOnline(ListCardsActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(ListCardsActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                pd.setMessage(getString(R.string.lb_register_card_progress));
                pd.show();
                isNetworkAvailable = true;
            }
        }

        /**
         * Fetches the card type info from the server
         * */
        @Override
        protected JSONObject doInBackground(HashMap<String,String>... params) {

            if(!isNetworkAvailable) return null;
            JSONObject result = null;
            try {
                result = ServerFacade.requestJson(ServerFacade.StoreMethod.GET, "mobileapp/cardtypeinfov1", params[0]);
            } catch (IOException e) {
                AmberLog.e("CARDS", "ListCardsActivity.getCardDetails.doInBackground", e);
            } catch (HttpFailException e) {
                AmberLog.e("CARDS", "ListCardsActivity.getCardDetails.doInBackground", e);
            } catch (JSONException e) {
                AmberLog.e("CARDS", "ListCardsActivity.getCardDetails.doInBackground", e);
            }
            return result;
        }

        /**
         * Stores the service charge on the card, then uploads the card
         * **/
        @Override
        protected void onPostExecute(JSONObject response) {
            AmberLog.d(TAG, "Response: " + response);
            setSupportProgressBarIndeterminateVisibility(false);
            if(response != null) {

                try {
                    // The service charge fields are set only when success is 1. Otherwise the card
                    // keeps whatever values it already had.
                    if(response.getInt("success")==1){
                        card.serviceChargeType = response.getString("serviceChargeType");
                        card.serviceCharge = response.getString("serviceCharge");
                    }
                } catch (JSONException e) {
                    AmberLog.e("CARDS", "ListCardsActivity.getCardDetails.onPostExecute", e);
                }

                // The upload starts whenever a response arrived, whether or not the lookup
                // reported success.
                mRegisterTask = new UploadCardDetails().execute(card.preparePostParams(receipt.getConsumer().getConsumerToken()));
            } else {
                // A null response ends the flow here: no upload is started, and the dialog closes
                // with the failure screen.
                AmberLog.e("CARDS", "ListCardsActivity.getCardDetails.onPostExecute", new JudoErrorException("RESULT NULL"));
                onRegistrationFailed("Server unavailable");
            }

        }

    }

	/**
	 * Contextual action bar shown after a long press. It offers a single Delete item that acts on
	 * the ids in mSelected.
	 */
	private final class AnActionModeOfEpicProportions implements ActionMode.Callback{
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			// onActionItemClicked matches this item by its title, so the two strings must stay
			// equal.
			menu.add("Delete").setIcon(R.drawable.ic_delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			return true;
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// For example, one selected card gives the title 1 Selected.
			mode.setTitle(mSelected.size() + " Selected");
			return false;
		}

		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			if (item.getTitle().equals("Delete")) {
				// Each selected id loads its card and starts a delete task. deleteCard holds that
				// card for the task's onPostExecute.
				for (long id : mSelected) {
					deleteCard = AmberDataHelper.getCardFromDataBase(id);
					mDeleteTask = new DeleteCardDetails().execute(deleteCard.prepareDeleteParams());
				}
			} else {
				Toast.makeText(ListCardsActivity.this, "Got click: " + item, Toast.LENGTH_SHORT).show();
			}
			// Finishing the mode runs onDestroyActionMode, which clears the selection and the row
			// highlight.
			mode.finish();
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			mSelected.clear();
			mListView.invalidateViews();
			// Cleared so that the next long press starts a new mode instead of invalidating a
			// closed one.
			mMode = null;
		}
	}

    @Override
    public void checkPermissions() {
        // Delegates to the base class helper for every dangerous permission group, passing the
        // root layout.
        this._checkAllPermissions(this, mRootView, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String s) {

    }

    /**
     * Dialog shown when the screen opens with displayPopup. It explains fares and, unless the
     * hide_service_charge resource is true, the service charge of the card field.
     */
    public class FirstTimePay extends Dialog implements
            View.OnClickListener {
        public Dialog dialog;
        public Button yes;
        public Button no;
        public FirstTimePay(Activity context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because window features can only be requested
            // before the content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_first_pay);
            TextView fareText = (TextView)findViewById(R.id.fareText);
            if(Boolean.valueOf(getString(R.string.prepay_enabled))){
                fareText.setText(Html.fromHtml(getString(R.string.prepay_fare)));
            } else {
                fareText.setText(Html.fromHtml(getString(R.string.fare)));
            }
            if(!Boolean.valueOf(getString(R.string.hide_service_charge))){
                displayServiceCharge();
            }

            yes = (Button) findViewById(R.id.btn_ok);
            yes.setOnClickListener(this);
        }

        /**
         * Picks the service charge line. A null or empty type, or a charge of the string null,
         * gives the no-charge text. ABSOLUTE below 1 shows pence: 0.5 times 100 is 50, formatted
         * with no decimals as + 50p. ABSOLUTE of 1 or more shows the currency symbol and the raw
         * string, such as 1.20. Any other type is shown as a percentage, so 5 becomes + 5%.
         */
        private void displayServiceCharge(){
            if (card.serviceChargeType == null || card.serviceChargeType.isEmpty() || card.serviceCharge.equals("null")) {
                    ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml(getString(R.string.add_card_no_service_charge)));
            } else if(card.serviceChargeType.equals("ABSOLUTE")) {
                // Float.parseFloat throws NumberFormatException if the charge is not a number.
                if(Float.parseFloat(card.serviceCharge) < 1){
                    float charge = Float.parseFloat(card.serviceCharge);
                    charge = charge * 100;
                    ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + String.format("%.0f",charge) + "p " + getString(R.string.service_charge)+"</b>"));
                } else {
                    ((TextView)findViewById(R.id.exampleFareText)).setText(Html.fromHtml("<b>+ " + getString(R.string.currency_symbol) + card.serviceCharge + " " + getString(R.string.service_charge)+"</b>"));
                }
            } else {
                (((TextView)findViewById(R.id.exampleFareText))).setText(Html.fromHtml("<b>+ "+ card.serviceCharge +"% " + getString(R.string.service_charge)+"</b>"));
            }
        }

        @Override
        public void onClick(View v){
            // Only the OK button is wired to this listener, and clicking it closes the dialog.
            if (v.getId() == R.id.btn_ok) {
                dismiss();
            }
        }
    }
}
