/*
 * A FrameLayout that reports the start and end of each touch gesture inside it to one listener,
 * while still passing every event on to its children unchanged.
 */
package uk.co.beldanor.lib.activities.patterns;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Reports touch down and touch up events of its children to a listener.
 */
public class TouchableWrapper extends FrameLayout {

    public TouchableWrapper(Context context) {
        super(context);
    }

    public interface OnTouchListener {
        void onTouch();
        void onRelease();
    }

    /**
     * Null until setTouchListener is called; setting null again silences the callbacks.
     */
    private OnTouchListener touchListener;

    public void setTouchListener(OnTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first finger down and the final finger up match; pointer and ACTION_CANCEL
        // events give no callback, so a cancelled gesture gets onTouch without onRelease.
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if(this.touchListener != null) {
                    this.touchListener.onTouch();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(this.touchListener != null) {
                    this.touchListener.onRelease();
                }
                break;
        }
        // Always defers to FrameLayout, so observing touches never consumes or alters them.
        return super.dispatchTouchEvent(ev);
    }
}
