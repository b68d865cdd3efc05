/*
 * Collects a star rating and a comment with a 200-character counter. It posts them, with the
 * device uuid, the taxi company id and an optional booking reference, to the server's feedback
 * endpoint. sendFeedBack builds the form and starts FeedbackTask: onPreExecute checks connectivity
 * and locks the inputs, doInBackground posts off the main thread, and onPostExecute unlocks the
 * inputs and shows either a failure toast or a confirmation dialog whose dismissal opens Home. The
 * isSending flag stops a second tap from starting a parallel upload. A launch flag picks a drawer
 * or a custom action bar and whether back also opens Home.
 */
package uk.co.beldanor.lib.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.networking.ServerFacade;
import uk.co.beldanor.lib.networking.http.exception.HttpFailException;
import uk.co.beldanor.lib.networking.http.model.MobitexiResponse;
import uk.co.beldanor.lib.utils.Analytics;
import uk.co.beldanor.lib.utils.CrashlyticsWrapper;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

public class LeaveFeedbackActivity extends AmberActivity
{

    public static void show(Activity activity) {
        show(activity, false);
    }

    /**
     * The fade animations must be set right after startActivity to apply to this transition.
     */
    public static void show(Activity activity, boolean navigateToHomeOnBackClicked) {
        Intent intent = new Intent(activity, LeaveFeedbackActivity.class);
        intent.putExtra("navigateToHomeOnBackClicked", navigateToHomeOnBackClicked);
        activity.startActivity(intent);
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private boolean isNavigateToHomeOnBack = false;
    private EditText comment;
    private TextView counter;
    /**
     * True from the moment an online upload starts until its onPostExecute; only setUiEnabled
     * changes it.
     */
    private boolean isSending;
    private ProgressDialog pd;
    private RelativeLayout lyDone;
    private FrameLayout mRootView;
    private AsyncTask<HashMap<String, String>, Void, String> mTask;
    /**
     * Overwritten in onCreate by the bookingRef extra, which neither show overload puts, so it is
     * null unless a caller adds it.
     */
    private String bookingReference = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before setContentView because a window feature cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_feedback);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        isNavigateToHomeOnBack = getIntent().getBooleanExtra("navigateToHomeOnBackClicked", false);
        bookingReference = getIntent().getStringExtra("bookingRef");

        comment = (EditText) findViewById(R.id.etxt_comment);
        counter = (TextView) findViewById(R.id.txt_counter);
        pd = new ProgressDialog(this);
        pd.setMessage(getString(R.string.lb_feedback_progress));

        // With the Home-on-back flag, the drawer supplies navigation and the title. Otherwise a
        // custom action bar view with a tinted accept icon is used and its register button is
        // hidden.
        if (isNavigateToHomeOnBack) {
            DrawerHelper drawerHelper = new DrawerHelper(this, actionBar, toolbar);
            drawerHelper.setTitleFeedback(R.string.leave_feedback_lowercase);

            DrawerLayout mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
            mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View view, float v) {
                    // Hides the soft keyboard tied to the comment field whenever the drawer moves.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(comment.getWindowToken(), 0);
                }

                @Override
                public void onDrawerOpened(View view) {

                }

                @Override
                public void onDrawerClosed(View view) {

                }

                @Override
                public void onDrawerStateChanged(int i) {

                }
            });
        }
        else {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            actionBar.setCustomView(R.layout.action_bar_with_button);
            findViewById(R.id.btn_register).setVisibility(View.GONE);

            Drawable actionIcon = UiUtils.getTintedDrawable(this, getResources(), R.drawable.new_ic_action_accept, R.color.orange);
            ImageView img = (ImageView) findViewById(R.id.imgDone);
            img.setImageDrawable(actionIcon);

            TextView textView = (TextView) findViewById(R.id.actionbar_title);
            textView.setText(R.string.lb_leave_feedback);
        }

        // The content frame is kept so sendFeedBack can read the comment through UiUtils.getText.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        TextView txtTitle = (TextView) findViewById(R.id.done_title);
        txtTitle.setText(R.string.submit);
        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        lyDone.setVisibility(View.VISIBLE);
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendFeedBack();
            }
        });

        comment.addTextChangedListener(mTextEditorWatcher);
        // Puts the cursor after any text already in the field.
        comment.setSelection(comment.getText().length());

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // A non-null reference, even a blank one, switches the heading to the rate-your-journey
        // text.
        if (bookingReference != null) {
            TextView txtJourney = (TextView) findViewById(R.id.anc_title);
            txtJourney.setText(getString(R.string.lb_rate_your_journey));
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the upload so onPostExecute does not touch a destroyed activity, and so dismisses
        // its progress dialog here.
        if (mTask != null)
            mTask.cancel(true);
        pd.dismiss();

        super.onDestroy();
    }

    public void sendFeedBack() {
        String feedback = UiUtils.getText(mRootView, R.id.etxt_comment);
        RatingBar mRatingBar = (RatingBar) findViewById(R.id.rating);
        // Rounds the bar's float rating to the nearest whole number, so 3.5 stars is sent as 4.
        int rating = Math.round(mRatingBar.getRating());

        HashMap<String, String> postData = new HashMap<>();
        // The reference is only sent when it has non-whitespace content; null, empty or blank
        // values leave the key out.
        if (bookingReference != null && !bookingReference.trim().isEmpty())
            postData.put("reference", bookingReference);

        postData.put("feedback", feedback);
        postData.put("rating", String.valueOf(rating));
        postData.put("uuid", AmberApp.getSettings().obtainUuid());
        postData.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());

        // A tap while an upload is running (isSending) starts no second task.
        if (isSending)
            return;

        // execute runs onPreExecute at once on this thread, so isSending is already true when the
        // next tap arrives if the device is online.
        mTask = new FeedbackTask();
        mTask.execute(postData);
    }

    class FeedbackTask extends AsyncTask<HashMap<String, String>, Void, String> {
        private boolean isNetworkAvailable = false;

        @Override
        protected void onPreExecute() {
            // Offline, the inputs stay enabled and isSending stays false, so the user can tap
            // again; the toast here is the only message shown for this case.
            if (!ServerFacade.isOnline(LeaveFeedbackActivity.this)) {
                isNetworkAvailable = false;
                Toast.makeText(LeaveFeedbackActivity.this, R.string.msg_newtwork_unavailable, Toast.LENGTH_SHORT).show();
            } else {
                Analytics.logEvent("SUBMIT_FEEDBACK_BUTTON");
                isNetworkAvailable = true;

                UiUtils.hideSoftKeyboard((EditText) findViewById(R.id.etxt_comment));
                setUiEnabled(false);
                pd.show();
            }
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            // Skips the request when onPreExecute found no network; onPostExecute then sees null
            // without a failure toast.
            if (!isNetworkAvailable) return null;

            try {
                // Waits two seconds before posting; cancel(true) from onDestroy interrupts this
                // wait, which lands in the InterruptedException branch.
                Thread.sleep(2000);
                return ServerFacade.store(ServerFacade.StoreMethod.POST, "mobileapp/feedback", params[0]);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (HttpFailException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // An I/O or HTTP failure ends here, giving null so onPostExecute reports the server as
            // unavailable.
            return null;
        }

        @Override
        protected void onPostExecute(String res) {
            pd.dismiss();
            // Re-enables input and clears isSending on every outcome, so a failed send can be
            // retried.
            setUiEnabled(true);

            if (res == null) {
                if (isNetworkAvailable)
                    onFeedbackFailed("Server unavailable");

                return;
            }

            // The built-in thank-you text is kept when the response cannot be parsed. Parse errors
            // go to the crash log rather than failing the send.
            String reply = getString(R.string.msg_thakx_for_feedback);
            try {
                Gson gson = new Gson();
                MobitexiResponse response = gson.fromJson(res, MobitexiResponse.class);
                reply = response.getReply();
            }catch (Exception e){
                CrashlyticsWrapper.log(e);
            }

            onFeedbackSuccess(reply);
        }
    }

    private void setUiEnabled(boolean enabled) {
        findViewById(R.id.etxt_comment).setEnabled(enabled);
        (findViewById(R.id.rating)).setEnabled(enabled);

        // Disabled input means a send is in progress; this is the flag sendFeedBack checks before
        // starting a task.
        isSending = !enabled;
        // Asks the framework to rebuild the options menu after the sending state changes.
        invalidateOptionsMenu();
    }

    private void onFeedbackSuccess(String reply) {
        // The dialog is shown on this screen; Home is opened and this screen finished once it is
        // dismissed.
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(this);
        dlgBuilder.setTitle(getString(R.string.lb_fb_confirmed))
                .setMessage(reply)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        HomeActivity.show(LeaveFeedbackActivity.this);
                        finish();
                    }
                })
                .show();
    }

    private void onFeedbackFailed(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void onHome(View view) {
        finish();
    }

    // Shows how many of the 200 characters are left
    private final TextWatcher mTextEditorWatcher = new TextWatcher() {
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The counter shows 200 minus the current length, so 150 typed characters show 50.
            int remain = 200 - s.length();
            counter.setText(String.valueOf(remain));
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public void onBackPressed() {
        // Home is opened after the default back handling only when the screen was launched with
        // the Home-on-back flag.
        super.onBackPressed();
        if (isNavigateToHomeOnBack) {
            HomeActivity.show(this);
        }
        finish();
    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public void checkPermissions()    {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }
}
