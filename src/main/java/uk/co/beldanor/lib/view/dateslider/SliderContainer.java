package uk.co.beldanor.lib.view.dateslider;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.Calendar;

/**
 * The LinearLayout of a date slider layout (id dateSliderContainer) that holds the slider views
 * and the time they show. The time is kept on the minute interval (earlier minutes are dropped to
 * the interval's slot) and within the min and max time; each change is told to the listener.
 */
public class SliderContainer extends LinearLayout {

    private Calendar mTime;
    private Calendar minTime;
    private Calendar maxTime;
    private int minuteInterval = 1;
    private OnTimeChangeListener onTimeChangeListener;

    public SliderContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTimeChangeListener(OnTimeChangeListener onTimeChangeListener) {
        this.onTimeChangeListener = onTimeChangeListener;
    }

    public void setMinuteInterval(int minuteInterval) {
        this.minuteInterval = minuteInterval;
    }

    /**
     * Takes a copy of the time, so the caller's Calendar is never changed.
     */
    public void setTime(Calendar time) {
        Calendar newTime = Calendar.getInstance(time.getTimeZone());
        newTime.setTimeInMillis(time.getTimeInMillis());
        if (minuteInterval > 1) {
            int minute = newTime.get(Calendar.MINUTE);
            newTime.add(Calendar.MINUTE, minute / minuteInterval * minuteInterval - minute);
        }
        if (minTime != null && newTime.before(minTime)) {
            newTime.setTimeInMillis(minTime.getTimeInMillis());
        }
        if (maxTime != null && newTime.after(maxTime)) {
            newTime.setTimeInMillis(maxTime.getTimeInMillis());
        }
        mTime = newTime;
        if (onTimeChangeListener != null) {
            onTimeChangeListener.onTimeChange(getTime());
        }
    }

    /**
     * A copy of the time shown, or null before any time is set.
     */
    public Calendar getTime() {
        return mTime == null ? null : (Calendar) mTime.clone();
    }

    /**
     * A time already set that is earlier is moved up to it.
     */
    public void setMinTime(Calendar minTime) {
        this.minTime = minTime;
        if (mTime != null && mTime.before(minTime)) {
            setTime(minTime);
        }
    }

    /**
     * A time already set that is later is moved back to it.
     */
    public void setMaxTime(Calendar maxTime) {
        this.maxTime = maxTime;
        if (mTime != null && mTime.after(maxTime)) {
            setTime(maxTime);
        }
    }

    public interface OnTimeChangeListener {

        void onTimeChange(Calendar time);
    }
}
