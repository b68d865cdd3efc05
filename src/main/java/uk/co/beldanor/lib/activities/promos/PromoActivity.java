/*
 * Shows the rider's promotion codes in a list, lets them type a new code into a dialog, and lets
 * them share a referral invite from the toolbar. The activity is the passive side of a presenter:
 * it exposes PublishSubjects as input streams and, for each kind of result, returns a handler that
 * the presenter wires to its matching state stream. Every handler ends in setState, which switches
 * the list, progress bar, error overlay and share-menu visibility as a group. Views must be looked
 * up before bindView runs, and the Realm instance and subscriptions created there are released in
 * onDestroy.
 */
package uk.co.beldanor.lib.activities.promos;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.realm.Realm;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;
import rx.subscriptions.CompositeSubscription;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.promos.api.PromotionAPI;
import uk.co.beldanor.lib.activities.promos.api.model.Promotion;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingError;
import uk.co.beldanor.lib.common.rx.loaders.stateful.states.FetchingStart;
import uk.co.beldanor.lib.common.rx.ui.RxUi;
import uk.co.beldanor.lib.common.subscriptions.SubscriptionUtils;
import uk.co.beldanor.lib.networking.ICabbiServiceProvider;
import uk.co.beldanor.lib.view.DividerItemDecoration;
import uk.co.beldanor.lib.widget.OverlayErrorLayout;

public class PromoActivity extends AmberActivity implements PromoView {

    /**
     * Values accepted by setState; the IntDef below limits callers to these seven at compile time,
     * and setState throws for anything else.
     */
    private static final int STATE_HAS_CONTENT = 0;
    private static final int STATE_PROGRESS = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_NO_ITEMS = 3;
    private static final int STATE_INVALID_VOUCHER = 4;
    private static final int STATE_REFERRAL_RECIEVED = 5;
    private static final int STATE_PROMO_VALIDATED = 6;
    /**
     * A package name ending in this suffix has it removed before the store link is built, so the
     * link names the package without the suffix.
     */
    private static final String BETA_SUFFIX = ".beta";
    private static final Pattern BETA_SUFFIX_PATTERN = Pattern.compile(BETA_SUFFIX, Pattern.LITERAL);
    /**
     * Size in pixels of the scaled invite icon; Bitmap.createScaledBitmap works in pixels, not
     * density-independent units.
     */
    private static final int DST_WIDTH = 48;
    private static final int DST_HEIGHT = 48;

    @IntDef({STATE_HAS_CONTENT, STATE_PROGRESS, STATE_ERROR, STATE_NO_ITEMS, STATE_INVALID_VOUCHER
            , STATE_REFERRAL_RECIEVED, STATE_PROMO_VALIDATED})
    @Retention(RetentionPolicy.SOURCE)
    @interface PromoCodeLayoutStates {
    }

    /**
     * Emits the promotion behind a tapped row; onBindViewHolder pushes into it.
     */
    private final PublishSubject<PromoViewModel> mPromoSelectedSubject = PublishSubject.create();
    /**
     * Emits the code typed into the promo dialog; the presenter reads it through validateClicked
     * and sends each value to the service.
     */
    private final PublishSubject<String> mValidateClickedSubject = PublishSubject.create();
    /**
     * Each emission asks the presenter to fetch the promotion list again; the payload is always
     * null and only the event matters.
     */
    private final PublishSubject<Void> mLoadLocalPromosSubject = PublishSubject.create();

    /**
     * Backs the adapter. showPromotionList replaces the reference and showValidPromoCode appends
     * to it, so the adapter reads this field on every call rather than holding its own copy.
     */
    private List<PromoViewModel> mPromoList = new ArrayList<>();
    private RecyclerView mRvPromos;
    private PromoRecyclerViewAdapter mAdapter;
    private ProgressBar mProgressBar;
    private OverlayErrorLayout mErrorLayout;
    private FloatingActionButton mFab;
    private Realm mRealm;
    private CompositeSubscription mSubscriptions;
    private String mReferralCode;
    /**
     * Read by onCreateOptionsMenu; stays false until a referral code arrives, so the invite item
     * is hidden until then.
     */
    private boolean mShowShareButton;
    /**
     * Refreshed each time the promo dialog opens, so the OK handler reads the wrapper of the
     * dialog that is open.
     */
    private TextInputLayout mPromoCodeWrapper;


    public static void show(@NonNull Context context) {
        context.startActivity(new Intent(context, PromoActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promos);
        initViews();
        setupRecyclerView();
        setupDrawer();
        setupFab();
        bindView();
    }

    private void initViews() {
        mRvPromos = (RecyclerView) findViewById(R.id.rvPromos);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mErrorLayout = (OverlayErrorLayout) findViewById(R.id.errorLayout);
        mFab = (FloatingActionButton) findViewById(R.id.fab);
    }

    private void setupFab() {
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                promptForPromoCode();
            }
        });
    }

    private void setupDrawer() {
        bootstrapDrawer().setTitle(getString(R.string.activity_promo_codes));
    }

    /**
     * Opens the Realm, builds the presenter around it and subscribes. It runs after initViews
     * because mErrorLayout must already be found.
     */
    private void bindView() {
        mSubscriptions = new CompositeSubscription();
        // Passed to the referral repository and closed in onDestroy.
        mRealm = Realm.getDefaultInstance();
        PromoPresenter presenter = new PromoPresenter(new PromotionServiceImpl(ICabbiServiceProvider.createService(PromotionAPI.class, this, false)
                , Schedulers.io()), new ReferralRepositoryImpl(mRealm));
        // The presenter must subscribe before the first trigger below: a PublishSubject does not
        // replay, so an emission made with no subscriber would be lost and the list would never
        // load.
        mSubscriptions.add(presenter.bind(this, AmberApp.getSettings().getTaxiCompanyId(),
                AmberApp.getSettings().obtainUuid(), AmberApp.getSettings().getPhoneNumber()));
        // Tapping the error overlay's subtitle retries the list load through the same subject as
        // the first load.
        mSubscriptions.add(mErrorLayout.getSubtitleClicksObservable().subscribe(new Action1<Void>() {
            @Override
            public void call(Void aVoid) {
                mLoadLocalPromosSubject.onNext(null);
            }
        }));
        // First load of the promotion list, made only once the presenter is bound.
        mLoadLocalPromosSubject.onNext(null);
    }

    /**
     * Vertical, non-reversed list with a divider drawable between rows.
     */
    private void setupRecyclerView() {
        mAdapter = new PromoRecyclerViewAdapter();
        mRvPromos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRvPromos.addItemDecoration(new DividerItemDecoration(ContextCompat.getDrawable(this,
                R.drawable.list_divider_mat), true, true));
        mRvPromos.setAdapter(mAdapter);
    }

    @Override
    public void checkPermissions() {

    }

    @Override
    public void onPermissionDenied(String permission) {

    }

    @Override
    public Observable<Void> loadPromotionList() {
        return mLoadLocalPromosSubject.asObservable();
    }

    /**
     * Each of these factories wraps an action with the main-thread scheduler, because every action
     * changes views, and views may only be touched on that thread.
     */
    @Override
    public Func1<Observable<FetchingStart>, Subscription> showLoadPromotionListStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                setState(STATE_PROGRESS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> showLoadPromotionListError() {
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                setState(STATE_ERROR);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<PromoViewModel>>, Subscription> showEmptyPromotionList() {
        return RxUi.ui(new Action1<List<PromoViewModel>>() {
            @Override
            public void call(List<PromoViewModel> promoViewModels) {
                setState(STATE_NO_ITEMS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<List<PromoViewModel>>, Subscription> showPromotionList() {
        return RxUi.ui(new Action1<List<PromoViewModel>>() {
            @Override
            public void call(List<PromoViewModel> promotions) {
                setState(STATE_HAS_CONTENT);
                // The old list is emptied before the field is pointed at the list the presenter
                // emitted; later appends from showValidPromoCode go into the emitted list.
                mPromoList.clear();
                mPromoList = promotions;
                mAdapter.notifyDataSetChanged();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<PromoViewModel>, Subscription> showValidPromoCode() {
        return RxUi.ui(new Action1<PromoViewModel>() {
            @Override
            public void call(PromoViewModel promotion) {
                setState(STATE_PROMO_VALIDATED);
                // A validated code is appended at the end of the current list, so it shows as the
                // last row without a fresh fetch.
                mPromoList.add(promotion);
                mAdapter.notifyDataSetChanged();
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<String>, Subscription> showReferralCode() {
        // Stores the code for shareInviteCode and, through STATE_REFERRAL_RECIEVED, makes the
        // invite menu item visible.
        return RxUi.ui(new Action1<String>() {
            @Override
            public void call(String referralCode) {
                setState(STATE_REFERRAL_RECIEVED);
                mReferralCode = referralCode;
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<Promotion>, Subscription> showPromoNotValid() {
        // Called when validation completes but yields no promotion; it hides the spinner and shows
        // an alert without changing the list.
        return RxUi.ui(new Action1<Promotion>() {
            @Override
            public void call(Promotion promotion) {
                mProgressBar.setVisibility(View.GONE);
                setError(getString(R.string.promotions_promo_invalid));
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingStart>, Subscription> loadPublishPromoCodeStarted() {
        return RxUi.ui(new Action1<FetchingStart>() {
            @Override
            public void call(FetchingStart fetchingStart) {
                setState(STATE_PROGRESS);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Func1<Observable<FetchingError>, Subscription> loadPublishPromoCodeError() {
        // A failed validation request goes to STATE_INVALID_VOUCHER, which shows an alert and the
        // empty layout if the list has no rows.
        return RxUi.ui(new Action1<FetchingError>() {
            @Override
            public void call(FetchingError fetchingError) {
                setState(STATE_INVALID_VOUCHER);
            }
        }, AndroidSchedulers.mainThread());
    }

    @Override
    public Observable<String> validateClicked() {
        return mValidateClickedSubject.asObservable();
    }

    /**
     * Runs again after every invalidateOptionsMenu, so the item's visibility follows
     * mShowShareButton.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.promotional_menu, menu);
        MenuItem item = menu.findItem(R.id.action_invite);
        item.setVisible(mShowShareButton);
        // The cast requires the menu icon to be a bitmap resource; a vector or other drawable
        // would throw ClassCastException here.
        Bitmap originalIcon = ((BitmapDrawable) menu.findItem(R.id.action_invite).getIcon()).getBitmap();
        // The last argument false turns off filtering, so scaling uses nearest-neighbour sampling.
        Bitmap scaledIcon = Bitmap.createScaledBitmap(originalIcon, DST_WIDTH, DST_HEIGHT, false);
        // The scaled bitmap is wrapped so DrawableCompat can tint it on all API levels; tinting
        // makes the icon white whatever its source colours.
        Drawable drawable = DrawableCompat.wrap(new BitmapDrawable(getResources(), scaledIcon));
        DrawableCompat.setTint(drawable, ContextCompat.getColor(this, R.color.white));
        item.setIcon(drawable);
        return true;
    }

    /**
     * Every item is reported as handled, including ones other than the invite item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_invite) {
            shareInviteCode();
        }
        return true;
    }

    /**
     * Builds a plain-text share message with a download link and the referral code, and lets the
     * user pick the app that sends it. The menu item that calls this is hidden until
     * showReferralCode has set mReferralCode.
     */
    public void shareInviteCode() {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        String packageName = getPackageName();

        // replaceAll removes every literal match of the suffix, not only the trailing one:
        // "a.b.beta" becomes "a.b", and "a.beta.b.beta" becomes "a.b".
        if (packageName.endsWith(BETA_SUFFIX)) {
            packageName = BETA_SUFFIX_PATTERN.matcher(packageName).replaceAll(Matcher.quoteReplacement(""));
        }

        // The package name fills a placeholder in the store-link format string.
        String downloadLink = getString(R.string.app_store_link, packageName);

        //override if explicitly set, else default to the download link
        if (!TextUtils.isEmpty(getString(R.string.promo_referral_app_link))) {
            downloadLink = getString(R.string.promo_referral_app_link);
        }

        String appName = getString(R.string.company_name);
        // The company name fills two placeholders, together with the user's name, the link and the
        // referral code.
        String messageText = getString(R.string.invite_shared, AmberApp.getSettings()
                .getUserName(), appName, downloadLink, mReferralCode, appName);
        String subject = getString(R.string.free_trip);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, messageText);
        intent.setType(getString(R.string.intent_text_plain));
        startActivity(Intent.createChooser(intent, getResources().getText(R.string.share_invite)));
    }

    /**
     * Opens a dialog for a code. The OK handler only sends the code to the presenter and closes
     * the dialog when the field holds text; otherwise it shows an error on the field and leaves
     * the dialog open.
     */
    void promptForPromoCode() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.enter_promo));
        // The decor view is passed only so the layout's root parameters are resolved; attachToRoot
        // is false, so the dialog, not the window, holds the view.
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_promo_code, (ViewGroup) getWindow().getDecorView(), false);
        mPromoCodeWrapper = (TextInputLayout) view.findViewById(R.id.promo_code_wrapper);
        builder.setView(view);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setNegativeButton(android.R.string.cancel, null);

        final AlertDialog alertDialog = builder.create();

        alertDialog.show();
        // getButton only returns a button once the dialog is shown, so the listener is set after
        // show(). Replacing the listener this way skips the dialog's automatic dismiss, which is
        // what keeps it open on empty input.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText editText = mPromoCodeWrapper.getEditText();
                // Only the empty string is rejected; a code of only spaces is sent as typed.
                if (editText != null && !editText.getText().toString().isEmpty()) {
                    mValidateClickedSubject.onNext(editText.getText().toString());
                    alertDialog.dismiss();
                } else {
                    // Sets the error both on the wrapper and on the EditText, so it shows
                    // whichever of the two draws it.
                    mPromoCodeWrapper.setErrorEnabled(true);
                    mPromoCodeWrapper.setError(getString(R.string.enter_promo));
                    if (mPromoCodeWrapper.getEditText() != null) {
                        mPromoCodeWrapper.getEditText().setError(getString(R.string.enter_promo));
                    }
                }
            }
        });
    }

    /**
     * Shows a dialog whose title is the message, with a single OK button that closes it.
     */
    private void setError(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PromoActivity.this)
                .setTitle(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

    /**
     * Maps each state to fixed visibilities. States that do not mention a view leave it as it was;
     * for example, STATE_PROMO_VALIDATED only hides the progress bar.
     */
    private void setState(@PromoCodeLayoutStates int state) {
        switch (state) {
            case STATE_HAS_CONTENT: {
                mRvPromos.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.GONE);
                break;
            }
            case STATE_NO_ITEMS: {
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mRvPromos.setVisibility(View.GONE);
                mErrorLayout.setTitleVisible(true);
                mErrorLayout.setSubtitleVisible(false);
                mErrorLayout.setErrorImage(R.drawable.ic_promo_sticker);
                break;
            }
            case STATE_ERROR: {
                mRvPromos.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                mErrorLayout.setVisibility(View.VISIBLE);
                mErrorLayout.setTitleVisible(true);
                mErrorLayout.setSubtitleVisible(true);
                mErrorLayout.setTitleMessage(R.string.oops_something_went_wrong);
                mErrorLayout.setErrorImage(R.drawable.ic_error_outline);
                break;
            }
            // After the alert, the empty-list layout is shown only when no promotions are listed;
            // with rows present, the list stays as it was.
            case STATE_INVALID_VOUCHER: {
                setError(getString(R.string.invalid_promo_code));
                mProgressBar.setVisibility(View.GONE);
                if (mPromoList.isEmpty()) {
                    mErrorLayout.setVisibility(View.VISIBLE);
                    mRvPromos.setVisibility(View.GONE);
                    mErrorLayout.setTitleVisible(true);
                    mErrorLayout.setSubtitleVisible(false);
                    mErrorLayout.setErrorImage(R.drawable.ic_promo_sticker);
                }
                break;
            }
            // The list stays visible under the progress bar, so rows already loaded remain on
            // screen during a reload or a validation.
            case STATE_PROGRESS: {
                mRvPromos.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mErrorLayout.setVisibility(View.GONE);
                break;
            }
            // Changes no layout views; invalidateOptionsMenu triggers onCreateOptionsMenu, which
            // now makes the invite item visible.
            case STATE_REFERRAL_RECIEVED: {
                mShowShareButton = true;
                invalidateOptionsMenu();
                break;
            }
            case STATE_PROMO_VALIDATED: {
                mProgressBar.setVisibility(View.GONE);
                break;
            }
            default:
                throw new IllegalArgumentException("Illegal argument, use IntDef values.");
        }
    }

    /**
     * Subscriptions are dropped before the Realm is closed, so no presenter stream can reach the
     * repository after its Realm is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SubscriptionUtils.unsubscribe(mSubscriptions);
        mRealm.close();
    }

    /**
     * Inner class, so it reads mPromoList and mPromoSelectedSubject from the enclosing activity.
     */
    private class PromoRecyclerViewAdapter extends RecyclerView.Adapter<PromoRecyclerViewAdapter.PromoViewHolder> {

        @Override
        public PromoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_promo, parent, false);
            return new PromoViewHolder(view);
        }

        @Override
        public void onBindViewHolder(PromoViewHolder holder, int position) {
            // The promotion is captured at bind time, so a tap emits the row's promotion even if
            // the list changes later.
            final PromoViewModel promo = mPromoList.get(position);
            holder.mLayoutAvailablePromo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPromoSelectedSubject.onNext(promo);
                }
            });

            holder.mTvDescription.setText(promo.getDescription());
            holder.mTvCode.setText(promo.getCode());

            if (promo.getExpiryDate() != null) {
                holder.mTvExpiryDate.setText(getString(R.string.promo_valid_until, promo.getExpiryDate()));
                holder.mTvExpiryDate.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the space the date line takes, so rows with and
                // without an expiry date have the same layout.
                holder.mTvExpiryDate.setVisibility(View.INVISIBLE);
            }

            // Every known discount type currently gets the same icon; any other type throws.
            switch (promo.getDiscountType()) {
                case UNIT_OFF: {
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                }
                case AMOUNT_OFF: {
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                }
                case PERCENT_OFF: {
                    holder.mIvSymbol.setImageResource(R.drawable.ic_gift);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Illegal argument, use PromoType values.");
            }
        }

        /**
         * Reads the live field, so the count follows a replaced or appended list after
         * notifyDataSetChanged.
         */
        @Override
        public int getItemCount() {
            return mPromoList.size();
        }

        /**
         * Looks up the row's views once, when the holder is created, so binding does not search
         * the hierarchy again.
         */
        class PromoViewHolder extends RecyclerView.ViewHolder {

            private final ImageView mIvSymbol;
            private final TextView mTvDescription;
            private final TextView mTvCode;
            private final TextView mTvExpiryDate;
            private final View mLayoutAvailablePromo;

            PromoViewHolder(View v) {
                super(v);
                mIvSymbol = (ImageView) v.findViewById(R.id.ivSymbol);
                mTvDescription = (TextView) v.findViewById(R.id.tvTitle);
                mTvCode = (TextView) v.findViewById(R.id.tvCode);
                mTvExpiryDate = (TextView) v.findViewById(R.id.tvExpiryDate);
                mLayoutAvailablePromo = v.findViewById(R.id.layoutPromo);
            }
        }
    }

}
