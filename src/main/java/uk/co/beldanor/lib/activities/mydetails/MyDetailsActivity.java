/*
 * Shows the user's phone number and optional email read-only and lets them edit and save their
 * name through MyDetailsPresenter. The activity exposes name edits and save clicks as observables,
 * and the presenter calls back through the returned functions to show an empty-name error and the
 * start, failure or completion of an update. bindView builds the presenter with a profile
 * repository and a credentials repository on Schedulers.io(), and the resulting subscription lives
 * in mSubscriptions until onDestroy. Back and toolbar-home presses check whether the privacy text
 * view is visible and hide it with a slide-down animation, whose end callback resets the title.
 */
package uk.co.beldanor.lib.activities.mydetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding.view.RxView;
import com.jakewharton.rxbinding.widget.RxTextView;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.home.HomeActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.app.Settings;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.registration.credentials.CredentialsRepositoryImpl;
import uk.co.beldanor.lib.registration.privacypolicy.PrivacyPolicyActivity;
import uk.co.beldanor.lib.registration.userprofile.UserProfileRepositoryImpl;
import uk.co.beldanor.lib.registration.userprofile.api.UserApi;
import uk.co.beldanor.lib.utils.UiUtils;
import uk.co.beldanor.lib.view.drawer.DrawerHelper;

/**
 * Acts as the animation listener for the slide-down started in hidePolicy, so the title can be
 * chosen once that animation ends.
 */
public class MyDetailsActivity extends AmberActivity implements Animation.AnimationListener, MyDetailsView {

    private Settings mAppSettings;
    private TextView mPrivacyPolicy;
    private TextView mTitle;
    private FrameLayout mLayoutProgressBar;
    private FrameLayout mRootView;
    private RelativeLayout lyDone;
    private EditText mEditTextName;
    private Button mSaveButton;
    private MyDetailsPresenter mPresenter;

    /**
     * Created in bindView and holds the presenter binding; onDestroy unsubscribes it so no
     * presenter callback reaches a destroyed activity.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * Opens this screen from any activity with a fade in and fade out; the source activity is not
     * finished.
     */
    public static void show(Activity source) {
        source.startActivity(new Intent(source, MyDetailsActivity.class));
        source.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this call comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.actv_settings);

        final Toolbar actionBar = (Toolbar) findViewById(R.id.actionBar);
        setSupportActionBar(actionBar);

        mAppSettings = AmberApp.getSettings();

        final DrawerHelper drawerHelper = new DrawerHelper(this, getSupportActionBar(), actionBar);
        drawerHelper.setTitleFeedback(R.string.my_details_lowercase);

        mPrivacyPolicy = (TextView) findViewById(R.id.txt_privacy);
        mLayoutProgressBar = (FrameLayout) findViewById(R.id.layoutProgressBar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

                // Any drawer movement hides the soft keyboard so it cannot stay over the drawer;
                // the privacy view only supplies a token for this window.
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mPrivacyPolicy.getWindowToken(), 0);
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        mTitle = (TextView) findViewById(R.id.ab_title);

        mPrivacyPolicy.setMovementMethod(new ScrollingMovementMethod());

        // The window's content frame, used by setUiEnabled to find the name, email and save views
        // by id.
        mRootView = (FrameLayout) getWindow().getDecorView().findViewById(android.R.id.content);
        lyDone = (RelativeLayout) findViewById(R.id.ly_done);
        mEditTextName = (EditText) findViewById(R.id.etxt_name);
        mSaveButton = (Button) findViewById(R.id.btn_save);

        // The done bar starts hidden, and tapping it runs the same hide as back and home.
        lyDone.setVisibility(View.GONE);
        lyDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hidePolicy();
            }
        });
        // initUi fills the name field before the presenter subscribes, so that setText produces
        // only the initial emission, which onNameTextChanged drops, and is not reported as an
        // edit.
        initUi();
        bindView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionUtils.unsubscribe(mSubscriptions);
    }

    private void initUi() {

        // The phone number always comes from settings and cannot be edited here.
        EditText numberEditText = (EditText) findViewById(R.id.etxt_number);
        numberEditText.setText(mAppSettings.getPhoneNumber());
        numberEditText.setTextColor(getResources().getColor(R.color.registration_icons));
        numberEditText.setEnabled(false);

        EditText emailEditText = (EditText) findViewById(R.id.etxt_email);

        ImageView emailIcon = (ImageView) findViewById(R.id.email_ic);
        // Boolean.valueOf gives true only for the text "true" in any case, so any other resource
        // value hides both the email field and its icon.
        if (!Boolean.valueOf(getString(R.string.app_user_email_is_shown))) {
            emailEditText.setVisibility(View.GONE);
            emailIcon.setVisibility(View.GONE);
        } else {
            emailEditText.setText(mAppSettings.getEmail());
            Drawable emailDrawable = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_email, R.color.registration_icons);
            emailIcon.setImageDrawable(emailDrawable);
            ((ImageView) findViewById(R.id.email_ic)).setImageDrawable(emailDrawable);
            emailEditText.setTextColor(getResources().getColor(R.color.registration_icons));
            emailEditText.setEnabled(false);
        }

        Drawable drawableForPhone = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_phone, R.color.registration_icons);
        Drawable drawableForName = UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_name, R.color.registration_icons);

        ((ImageView) findViewById(R.id.phone_ic)).setImageDrawable(drawableForPhone);
        ((ImageView) findViewById(R.id.name_ic)).setImageDrawable(drawableForName);
        mEditTextName.setText(mAppSettings.getUserName());
    }

    private void bindView() {
        mSubscriptions = new CompositeSubscription();
        // Both repositories receive Schedulers.io(), so their work runs off the main thread; RxUi
        // then applies the results to the views.
        mPresenter = new MyDetailsPresenter(
                new UserProfileRepositoryImpl(ICabbiServiceProvider.createService(UserApi.class, this, false), Schedulers.io()),
                new CredentialsRepositoryImpl(Schedulers.io()));

        mSubscriptions.add(mPresenter.bind(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home is consumed only while the privacy text is visible; otherwise false lets normal
        // menu handling go on.
        switch (item.getItemId()) {
            case android.R.id.home:
                if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
                    hidePolicy();
                    return true;
                } else {
                    return false;
                }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // With the policy text hidden, back opens the home screen and then finishes this activity,
        // so back does not return here.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            hidePolicy();
        } else {
            HomeActivity.show(this);
            super.onBackPressed();
            finish();
        }
    }

    /**
     * Opens the policy screen only while the inline privacy view is gone.
     */
    public void onPolicyClick(View v) {
        if (mPrivacyPolicy.getVisibility() == View.GONE) {
            showPolicy();
        }
    }

    private void showPolicy() {
        startActivity(new PrivacyPolicyActivity.IntentBuilder(MyDetailsActivity.this)
                .withUIOptionsHidden()
                .build());
    }

    private void hidePolicy() {
        // A 500 ms slide-down whose listener is this activity, so onAnimationEnd runs once it
        // ends.
        Animation slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_down);
        slideDownAnimation.setDuration(500);
        slideDownAnimation.setAnimationListener(this);
        mPrivacyPolicy.startAnimation(slideDownAnimation);
        mPrivacyPolicy.setVisibility(View.GONE);
        lyDone.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The title follows the privacy view's visibility when the animation ends: visible gives
        // the privacy-policy title, gone gives the my-details title.
        if (mPrivacyPolicy.getVisibility() == View.VISIBLE) {
            mTitle.setText(R.string.lb_privacy_policy);
        } else {
            mTitle.setText(R.string.my_details_lowercase);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Email stays disabled whatever the argument: initUi shows it read-only, and an update never
     * saves it.
     */
    public void setUiEnabled(final boolean enabled) {
        // Each view is found by id under mRootView and enabled or disabled there.
        UiUtils.setViewEnabled(mRootView, R.id.etxt_name, enabled);
        UiUtils.setViewEnabled(mRootView, R.id.etxt_email, false);
        UiUtils.setViewEnabled(mRootView, R.id.btn_save, enabled);
    }

    private void onUpdateFailed(final String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @NotNull
    @Override
    public Observable<CharSequence> onNameTextChanged() {
        // RxTextView emits the current text as soon as it is subscribed; skip(1) drops that, so if
        // the field shows "abc" from settings and the user deletes one letter, only "ab" reaches
        // the presenter.
        return RxTextView.textChanges(mEditTextName).skip(1);
    }

    @NonNull
    @Override
    public Func1<Observable<CharSequence>, Subscription> showNameEmptyError() {

        // RxUi.ui turns this action into a function from an observable to a subscription; the
        // presenter applies it to its empty-name stream, and each emission focuses the name field
        // and shows the error on it.
        return RxUi.ui(new Action1<CharSequence>() {
            @Override
            public void call(CharSequence text) {
                mEditTextName.requestFocus();
                mEditTextName.setError(getString(R.string.msg_please_enter_value));
            }
        });
    }

    @NotNull
    @Override
    public Observable<Void> onSaveClicked() {
        return RxView.clicks(mSaveButton);
    }

    @NotNull
    @Override
    public Func1<Observable<FetchingStart>, Subscription> showUpdateDetailsStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart s) {
                // Showing progress and disabling name and save stops a second save while an update
                // is running.
                mLayoutProgressBar.setVisibility(View.VISIBLE);
                setUiEnabled(false);
            }
        });
    }

    @NotNull
    @Override
    public Func1<Observable<FetchingError>, Subscription> showUpdateDetailsError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError e) {
                // On failure the inputs come back and a short toast reports the error; the typed
                // name stays in the field.
                mLayoutProgressBar.setVisibility(View.GONE);
                setUiEnabled(true);
                onUpdateFailed(getString(R.string.error_saving_details));
            }
        });
    }

    @NotNull
    @Override
    public Func1<Observable<Unit>, Subscription> showUpdateDetailsComplete() {
        return RxUi.ui(new Action1<Unit>() {
            @Override
            public void call(Unit unit) {
                mLayoutProgressBar.setVisibility(View.GONE);
                setUiEnabled(true);
                // Reloads the field from the stored settings name, so it shows whatever settings
                // hold after the update.
                updateUserDetails();
                Toast.makeText(MyDetailsActivity.this, R.string.msg_changes_made, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void updateUserDetails() {

        final String name = AmberApp.getSettings().getUserName();

        mEditTextName.setText(name);
    }

    @Override
    public void checkPermissions() {
        // Checks the whole ALL permission group, passing null as the second argument.
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {

    }
}
