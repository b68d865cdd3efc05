// Stand-in for the wheel widget library, which is not served: a wheel of the numbers from min to
// max in steps, each shown through the format. setCurrentValue takes the position of the item
// the wheel has chosen, and that item is shown in bold.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

    private final int minValue;

    private final int maxValue;

    private final String format;

    private final int step;

    private int currentValue;

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
        this(context, minValue, maxValue, format, 1);
    }

    public NumericWheelAdapter(Context context, int minValue, int maxValue, String format, int step) {
        super(context);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.format = format;
        this.step = step;
    }

    /** Marks the item at this position as the chosen one. */
    public void setCurrentValue(int currentValue) {
        this.currentValue = currentValue;
    }

    @Override
    public int getItemsCount() {
        return (maxValue - minValue) / step + 1;
    }

    @Override
    protected CharSequence getItemText(int index) {
        int value = minValue + index * step;
        return format != null ? String.format(format, value) : Integer.toString(value);
    }

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        View view = super.getItem(index, convertView, parent);
        if (view != null) {
            getTextView(view).setTypeface(null, index == currentValue ? Typeface.BOLD : Typeface.NORMAL);
        }
        return view;
    }
}
