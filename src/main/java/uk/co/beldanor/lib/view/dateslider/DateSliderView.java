/*
 * A date slider configured from XML: the styled attributes supply the layout to inflate and the
 * minute interval, and the constructor then finds the SliderContainer in that layout. The initial
 * time, the bounds and the change listener are set later through setters that forward to the
 * container. The container's current time is saved into a Bundle and restored from it. The host
 * context must be an Activity for the inflation to work.
 */
package uk.co.beldanor.lib.view.dateslider;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Calendar;

import uk.co.beldanor.lib.R;

public class DateSliderView extends FrameLayout {
    protected int mLayoutID;
    protected SliderContainer mContainer;
    protected Calendar minTime;
    protected Calendar maxTime;
    protected Calendar mInitialTime;
    protected int minuteInterval;

    public DateSliderView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DateSliderView, 0, 0);
        int layoutId;
        try {

            // The default of -1 marks a missing layout attribute, which is then rejected with an
            // exception. The interval attribute defaults to 1.
            layoutId = typedArray.getResourceId(0, -1);
            minuteInterval = typedArray.getInt(1, 1);

            if (layoutId < 0)
                throw new RuntimeException("Layou Id is not specified for " + this.getClass().getSimpleName());

        } finally {
            // The typed array is recycled even when the missing-layout exception is thrown.
            typedArray.recycle();
        }

        ((Activity) getContext()).getLayoutInflater().inflate(layoutId, this, true);


        // Round the initial time to the nearest minute interval
        if (minuteInterval > 1 && mInitialTime != null) {
            int minute = mInitialTime.get(Calendar.MINUTE);
            int minuteAdjust = (minute + minuteInterval / 2) / minuteInterval * minuteInterval - minute;
            mInitialTime.add(Calendar.MINUTE, minuteAdjust);
        }

        mContainer = (SliderContainer) findViewById(R.id.dateSliderContainer);
        // The container must exist in the inflated layout under this id; every setter below goes
        // through it.
        mContainer.setMinuteInterval(minuteInterval);
    }

    public void setOnTimeChangeListener(SliderContainer.OnTimeChangeListener onTimeChangeListener) {
        mContainer.setOnTimeChangeListener(onTimeChangeListener);
    }

    /**
     * The caller's Calendar object itself is kept, and no interval rounding is applied here.
     */
    public void setInitialTime(Calendar initialTime) {
        mInitialTime = initialTime;
        mContainer.setTime(mInitialTime);
    }

    /**
     * Passing null clears the stored field but leaves any bound already given to the container in
     * place.
     */
    public void setMinTime(Calendar time) {
        minTime = time;
        if (minTime != null)
            mContainer.setMinTime(minTime);
    }

    public void setMaxTime(Calendar time) {
        maxTime = time;
        if (maxTime != null)
            mContainer.setMaxTime(maxTime);
    }

    public void setTime(Calendar time) {
        mContainer.setTime(time);
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The parent's state is nested under its own key so that onRestoreInstanceState can hand
        // it back unchanged.
        Bundle result = new Bundle();
        result.putParcelable("parent_state", super.onSaveInstanceState());
        result.putSerializable("time", getTime());
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The state must be the Bundle built by onSaveInstanceState. A saved time replaces the
        // initial time and is pushed to the container; a missing one leaves both as they are.
        Bundle info = (Bundle) state;
        super.onRestoreInstanceState(info.getParcelable("parent_state"));
        Calendar time = (Calendar) info.getSerializable("time");
        if (time != null) {
            mInitialTime = time;
            mContainer.setTime(mInitialTime);
        }
    }

    public Calendar getTime() {
        return mContainer.getTime();
    }

}
