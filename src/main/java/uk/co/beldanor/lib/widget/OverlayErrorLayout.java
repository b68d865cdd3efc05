/*
 * Vertical, centred error panel that inflates an image, a title and a subtitle into itself, with
 * setters for each and a shared stream of subtitle clicks. The child views and the click stream
 * are looked up only outside the layout editor, so in edit mode every setter hits a null field and
 * getSubtitleClicksObservable returns null.
 */
package uk.co.beldanor.lib.widget;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding.view.RxView;

import rx.Observable;

import uk.co.beldanor.lib.R;

public class OverlayErrorLayout extends LinearLayout {

    /**
     * Created once in buildLayout, so every caller of getSubtitleClicksObservable gets the same
     * stream.
     */
    private Observable<Void> mSubtitleClicksObservable;
    private TextView mTvErrorTitle;
    private TextView mTvErrorSubtitle;
    private ImageView mIvError;

    public OverlayErrorLayout(Context context) {
        super(context);
        buildLayout();
    }

    public OverlayErrorLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    public OverlayErrorLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        buildLayout();
    }

    private void buildLayout() {
        // Attaches the inflated children to this layout itself, which is why findViewById below
        // can find them.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_overlay_error, this, true);
        if (!isInEditMode()) {
            mTvErrorTitle = (TextView) findViewById(R.id.tvErrorTitle);
            mTvErrorSubtitle = (TextView) findViewById(R.id.tvErrorSubtitle);
            mIvError = (ImageView) findViewById(R.id.ivError);
            // share() lets several subscribers reuse one click listener on the subtitle,
            // registered when the first subscribes and removed after the last unsubscribes.
            mSubtitleClicksObservable = RxView.clicks(mTvErrorSubtitle).share();
        }
        // These run after the super constructor, so they override orientation and gravity given as
        // XML attributes on this view.
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
    }

    public void setTitleMessage(@StringRes int msgId) {
        mTvErrorTitle.setText(msgId);

    }

    public void setTitleMessage(String msg) {
        mTvErrorTitle.setText(msg);

    }

    public void setTitleVisible(boolean visible){
        mTvErrorTitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setSubtitleVisible(boolean visible){
        mTvErrorSubtitle.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setErrorImage(@DrawableRes int errorImage) {
        // ContextCompat resolves the drawable against this view's context in a way that works
        // across API levels.
        mIvError.setImageDrawable(ContextCompat.getDrawable(getContext(),errorImage));

    }

    public Observable<Void> getSubtitleClicksObservable() {
        return mSubtitleClicksObservable;
    }

    public void setBackGroundDrawable(@DrawableRes int drawableId) {
        setBackground(ContextCompat.getDrawable(getContext(), drawableId));

    }
}
