/*
 * Inflates a date slider layout into itself and configures the SliderContainer it contains. Every
 * constructor except the attribute one funnels into the full constructor. That constructor copies
 * and optionally rounds the initial time, then initUI wires the container with a no-op change
 * listener, the minute interval, the initial time and any bounds. The host context must be an
 * Activity, because the layout inflater is taken from it.
 */
package uk.co.beldanor.lib.view.dateslider;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;

import uk.co.beldanor.lib.R;

public class DateSlider extends FrameLayout {

    protected int mLayoutID;
    protected SliderContainer mContainer;
    protected Calendar minTime, maxTime, mInitialTime;
    protected TextView mTitleText;
    protected OnDateSetListener onDateSetListener;
    protected int minuteInterval;
    /**
     * A no-op listener, so the container always has a listener to call.
     */
    private SliderContainer.OnTimeChangeListener onTimeChangeListener = new SliderContainer.OnTimeChangeListener() {
        @Override
        public void onTimeChange(Calendar time) {
        }
    };

    public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialTime) {
        this(context, layoutID, listener, initialTime, null, null);
    }

    public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialTime, int minuteInterval) {
        this(context, layoutID, listener, initialTime, null, null, minuteInterval);
    }

    public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime) {
        // An interval of 1 means the initial time is not rounded.
        this(context, layoutID, listener, initialTime, minTime, maxTime, 1);
    }

    public DateSlider(Context context, int layoutID, OnDateSetListener listener, Calendar initialTime, Calendar minTime, Calendar maxTime, int minuteInterval) {
        super(context);

        ((Activity) getContext()).getLayoutInflater().inflate(layoutID, this, true);
        onDateSetListener = listener;

        this.minTime = minTime;
        this.maxTime = maxTime;
        // A new Calendar in the same time zone is used, so the rounding below never changes the
        // caller's object.
        mInitialTime = Calendar.getInstance(initialTime.getTimeZone());
        mInitialTime.setTimeInMillis(initialTime.getTimeInMillis());
        this.minuteInterval = minuteInterval;

        // Round the initial time to the nearest minute interval
        if (this.minuteInterval > 1) {
            int minute = mInitialTime.get(Calendar.MINUTE);
            // Integer division rounds to the nearest multiple, with halves rounding up. With an
            // interval of 15, minute 37 gives (37+7)/15*15 = 30, an adjustment of -7. Minute 53
            // gives 60, an adjustment of +7, which Calendar.add carries into the next hour.
            int minuteAdjust = (minute + this.minuteInterval / 2) / this.minuteInterval * this.minuteInterval - minute;
            mInitialTime.add(Calendar.MINUTE, minuteAdjust);
        }

        initUI();
    }

    /**
     * This constructor inflates nothing and leaves mContainer unset, so setTime and getTime need
     * one of the other constructors.
     */
    public DateSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void initUI() {
        mTitleText = (TextView) findViewById(R.id.dateSliderTitleText);
        mContainer = (SliderContainer) findViewById(R.id.dateSliderContainer);

        mContainer.setOnTimeChangeListener(onTimeChangeListener);
        // The interval and the initial time are applied before the optional bounds. A null bound
        // is never forwarded, so the container keeps its own default for that bound.
        mContainer.setMinuteInterval(minuteInterval);
        mContainer.setTime(mInitialTime);

        if (minTime != null)
            mContainer.setMinTime(minTime);
        if (maxTime != null)
            mContainer.setMaxTime(maxTime);
    }

    public void setTime(Calendar time) {
        mContainer.setTime(time);
    }

    protected Calendar getTime() {
        return mContainer.getTime();
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The framework requires the super call; returning null still saves no state for this view.
        super.onSaveInstanceState();
        return null;
    }

    /**
     * The view passed to onDateSet is a DateSliderView, not this class.
     */
    public interface OnDateSetListener {

        /**
         * @param view The view associated with this listener.
         * @param date The date that was set.
         */
        void onDateSet(DateSliderView view, Calendar date);
    }

}
