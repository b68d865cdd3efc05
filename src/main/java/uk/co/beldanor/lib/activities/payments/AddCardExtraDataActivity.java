/*
 * Collects an email address and a label for a newly registered card, then hands both back to the
 * caller as the "cardName" and "email" extras with RESULT_OK. The label comes from one of the
 * preset radio buttons. When the "other" button is chosen, a free-text field slides in to replace
 * the radio group, and its right-hand cross slides the group back. Whether that field is visible
 * decides where the label is read from. The pay button, the Done key on either field and the email
 * field's Next key all lead to one save path, which validates the form before finishing.
 */
package uk.co.beldanor.lib.activities.payments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.SearchEditText;

/**
 * Activity for the screen that ask some extra data on card registration.
 */
public class AddCardExtraDataActivity extends AmberActivity {

	private ActionBar actionBar;
	private EditText email;
	/**
	 * Used as the label source only while it is visible; its visibility is the switch between
	 * free-text mode and radio mode.
	 */
	private SearchEditText cardName;
	private RadioGroup radioCardGroup;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actv_add_card_extra_info);

		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
		setSupportActionBar(toolbar);

		// Set custom ABS
		actionBar = getSupportActionBar();
		// Passing only DISPLAY_SHOW_CUSTOM replaces every other display option, which is why
		// home-as-up is switched back on separately below.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.lt_custom_abs_normal);

		// The title view belongs to the custom action bar layout set just above, so it can only be
		// found after setCustomView.
		TextView title = (TextView)findViewById(R.id.ab_title);
		title.setText(R.string.card_details);

		// Show "Up" button on the action bar
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		email = (EditText) findViewById(R.id.etxt_email);
		// The text watcher is attached further down, so this prefill does not change the pay
		// button's visibility; only later edits do.
		email.setText(AmberApp.getSettings().getEmail());
		Drawable icon_email = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_email_card, R.color.orange);
		email.setCompoundDrawablesWithIntrinsicBounds(icon_email, null, null, null);

		cardName = (SearchEditText) findViewById(R.id.etxt_card_name);
		//When we clicked on the cross we display again the radio buttons and hide the editText.
		Drawable icon_cross = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_cross, R.color.orange);
		// SearchEditText reports taps on this right-hand drawable as DrawablePosition.RIGHT, which
		// the click listener below handles.
		cardName.setCompoundDrawablesWithIntrinsicBounds(null, null, icon_cross, null);

		radioCardGroup = ((RadioGroup) findViewById(R.id.radioCard));
		radioCardGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int i) {
				// Only radioOther switches to free-text mode; choosing personal or business just
				// hides any open keyboard.
				if (i == R.id.radioOther) {

					// Load the animations
					Animation inFromRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_right);
					Animation outToLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_left);

					// Set the animation on the views
					cardName.startAnimation(inFromRightAnimation);
					radioCardGroup.startAnimation(outToLeftAnimation);

					// Change the visibility
					cardName.setVisibility(View.VISIBLE);
					radioCardGroup.setVisibility(View.GONE);

					// The keyboard is shown only if focus actually moved to the field.
					if (cardName.requestFocus()) {
						UiUtils.showSoftKeyboard(cardName);
					}
				} else {
					UiUtils.hideSoftKeyboard(cardName);
				}
			}
		});

		RadioButton radioPersonal = (RadioButton) findViewById(R.id.radioPersonal);
		RadioButton radioBusiness = (RadioButton) findViewById(R.id.radioBusiness);
		RadioButton radioOther = (RadioButton) findViewById(R.id.radioOther);

		// Each button gets its own drawable instance, because a Drawable carries its own state and
		// bounds and one view's check state would otherwise affect the others.
		radioPersonal.setButtonDrawable(getCheckStateDrawable());
		radioBusiness.setButtonDrawable(getCheckStateDrawable());
		radioOther.setButtonDrawable(getCheckStateDrawable());

		cardName.setDrawableClickListener(new SearchEditText.DrawableClickListener() {
			@Override
			public void onClick(DrawablePosition target) {
				switch (target) {
					case RIGHT:
						// Clearing the text means a later return to "other" starts empty; while
						// the field is hidden, its text is never read anyway.
						cardName.setText("");
						// Load the animations
						Animation outToRightAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_right);
						Animation inFromLeftAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_left);
						// Set the animation on the views
						cardName.startAnimation(outToRightAnimation);
						radioCardGroup.startAnimation(inFromLeftAnimation);
						// Change the visibility
						cardName.setVisibility(View.GONE);		//Hide the editText
						radioCardGroup.setVisibility(View.VISIBLE);
						// Checking radioPersonal fires the group listener with a non-other id, so
						// the keyboard is hidden and the form is back in radio mode.
						radioCardGroup.requestFocus();
						((RadioButton)findViewById(R.id.radioPersonal)).setChecked(true);
						((RadioButton)findViewById(R.id.radioOther)).setChecked(false);
						break;
					default:
						break;
				}
			}

		});

		email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Next moves focus to whichever label input is showing; the radio group takes no
				// typing, so the keyboard is hidden for it.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					if (radioCardGroup.getVisibility() == View.VISIBLE) {
						radioCardGroup.requestFocus();
						UiUtils.hideSoftKeyboard(cardName);
					} else {
						cardName.requestFocus();
						UiUtils.showSoftKeyboard(cardName);
					}
					// Returning true consumes the action, so the framework's default focus move
					// does not also run.
					return true;
				} else if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveCardExtraDetails();
					return true;
				}

				return false;
			}
		});

		email.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

			}

			@Override
			public void afterTextChanged(Editable editable) {
				// Runs on every edit, so the pay button appears and disappears as the typed text
				// moves in and out of a valid address.
				if (UiUtils.validEmailAddres(editable.toString())) {
					findViewById(R.id.payButton).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.payButton).setVisibility(View.GONE);
				}
			}
		});

		cardName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					saveCardExtraDetails();
					return true;
				} else {
					return false;
				}
			}
		});

		findViewById(R.id.payButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveCardExtraDetails();
			}
		});
	}

	/**
	 * Builds the radio button image: the orange-tinted tick when checked, the plain tick when
	 * unchecked. StateListDrawable uses the first entry whose states match, so the order of
	 * addState calls matters.
	 */
	private StateListDrawable getCheckStateDrawable() {
		Drawable icon = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_selected_tick, R.color.orange);

		StateListDrawable drawable = new StateListDrawable();
		drawable.addState(new int[] {android.R.attr.state_checked}, icon);
		drawable.addState(new int[] {-android.R.attr.state_checked}, ContextCompat.getDrawable(this,R.drawable.ic_tick));
		drawable.addState(new int[] {android.R.attr.state_pressed}, icon);

		return drawable;
	}

	/**
	 * Does nothing beyond the validation toast when the form is invalid. Otherwise it shows the
	 * loading overlay, gathers the label and email, and finishes with RESULT_OK.
	 */
	private void saveCardExtraDetails() {
		if (isValidForm()) {
			showLoadingSpinner(true);
			String cardNameParam;
			if (cardName.getVisibility() == View.VISIBLE) {
				cardNameParam = cardName.getText().toString();
			}else {
				// In radio mode the label is the visible text of the checked button, so what is
				// returned is whatever string that button displays.
				cardNameParam = ((RadioButton) findViewById(radioCardGroup.getCheckedRadioButtonId())).getText().toString();
			}
			String emailParam = email.getText().toString();

			// If the activity is already finishing, the result is not set again and finish is not
			// repeated.
			if (!this.isFinishing()) {
				Intent returnIntent = new Intent();
				returnIntent.putExtra("cardName", cardNameParam);
				returnIntent.putExtra("email", emailParam);
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		}
	}

	/**
	 * The card name is required only in free-text mode: an empty field fails there, while radio
	 * mode skips the check. Only the first failing check shows a toast.
	 */
	public boolean isValidForm() {

		if (cardName.getVisibility() == View.VISIBLE && cardName.getText().length() == 0) {
			Toast.makeText(this, "" + getString(R.string.all_required_card), Toast.LENGTH_SHORT).show();
			return false;
		}

		if (!UiUtils.validEmailAddres(email.getText().toString())) {
			Toast.makeText(this, "" + getString(R.string.err_wrong_email), Toast.LENGTH_SHORT).show();
			return false;
		}

		return true;
	}

	public void onClickToggle(final View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Applies the flip transition when leaving by back.
		overridePendingTransition(R.anim.flip_activity_first, R.anim.flip_activity_final);
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button returns RESULT_CANCELED, as back does, and uses the same flip transition.
		if (item.getItemId() == android.R.id.home) {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.flip_activity_first, R.anim.flip_activity_final);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Posts its work to the UI thread, so it can be called from any thread. It hides the keyboard
	 * using the pay button's window token before it shows or hides the loading layout.
	 */
	public void showLoadingSpinner(final boolean show) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(findViewById(R.id.payButton).getWindowToken(),0);
				findViewById(R.id.loadingLayout).setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	@Override
	public void checkPermissions() {
		_checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
	}

	@Override
	public void onPermissionDenied(String permission) {
	}
}
