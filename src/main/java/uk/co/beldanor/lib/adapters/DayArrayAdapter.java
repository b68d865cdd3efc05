package uk.co.beldanor.lib.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

import uk.co.beldanor.lib.R;

/**
 * Day wheel items: item i is the day of the given calendar plus i days, shown like "Mon 02 Jun"
 * in the default locale, in the same item layout as the hour and minute wheels. The item set by
 * setCurrentValue is shown in bold.
 */
public class DayArrayAdapter extends AbstractWheelTextAdapter {

    /**
     * The booking screen offers the day of its calendar and the day after.
     */
    private static final int DAYS_COUNT = 2;

    private final Calendar mFirstDay;

    private int mCurrentValue;

    public DayArrayAdapter(Context context, Calendar calendar) {
        super(context, R.layout.wheel_text_item, R.id.text);
        // A copy, so later changes to the caller's calendar do not move the days.
        mFirstDay = (Calendar) calendar.clone();
    }

    /**
     * Marks the item at this position as the chosen day.
     */
    public void setCurrentValue(int currentValue) {
        mCurrentValue = currentValue;
    }

    @Override
    public int getItemsCount() {
        return DAYS_COUNT;
    }

    @Override
    protected CharSequence getItemText(int index) {
        Calendar day = (Calendar) mFirstDay.clone();
        day.add(Calendar.DATE, index);
        return new SimpleDateFormat("EEE dd MMM", Locale.getDefault()).format(day.getTime());
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);
        if (view != null) {
            getTextView(view).setTypeface(null, index == mCurrentValue ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
