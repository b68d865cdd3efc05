// Stand-in for the wheel widget library, which is not served: a vertical wheel that shows its
// adapter's items around the current one (the current item in the middle row). Dragging turns
// it one item per row height, a tap on a row moves that item to the middle; every change of the
// current item is told to the changing listeners, and each turn by the user to the scrolling
// listeners.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.WheelViewAdapter;

public class WheelView extends LinearLayout {

    private WheelViewAdapter viewAdapter;

    private int currentItem;

    private int visibleItems = 5;

    private boolean cyclic;

    /** The item index shown in each row, or -1 for an empty row. */
    private int[] rowItems = new int[0];

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();

    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();

    private final int touchSlop;

    private float lastTouchY;

    private boolean scrolling;

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        this.viewAdapter = viewAdapter;
        invalidateWheel(true);
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidateWheel(false);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidateWheel(false);
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** An index outside the items wraps round on a cyclic wheel and is ignored otherwise. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemsCount();
        if (count == 0) {
            return;
        }
        if (index < 0 || index >= count) {
            if (!cyclic) {
                return;
            }
            index = ((index % count) + count) % count;
        }
        if (index != currentItem) {
            int old = currentItem;
            currentItem = index;
            invalidateWheel(false);
            for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
                listener.onChanged(this, old, index);
            }
        }
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /** Builds the rows again from the adapter; no item views are kept between builds. */
    public void invalidateWheel(boolean clearCaches) {
        removeAllViews();
        int count = itemsCount();
        rowItems = new int[count == 0 ? 0 : visibleItems];
        for (int row = 0; row < rowItems.length; row++) {
            int index = currentItem - visibleItems / 2 + row;
            if (cyclic) {
                index = ((index % count) + count) % count;
            }
            View item;
            if (index >= 0 && index < count) {
                item = viewAdapter.getItem(index, null, this);
                rowItems[row] = index;
            } else {
                // An empty row keeps the height of a real one.
                item = viewAdapter.getItem(0, null, this);
                item.setVisibility(INVISIBLE);
                rowItems[row] = -1;
            }
            addView(item, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || rowItems.length == 0) {
            return false;
        }
        float rowHeight = (float) getHeight() / rowItems.length;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = event.getY();
                scrolling = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - lastTouchY;
                if (!scrolling && Math.abs(dy) > touchSlop) {
                    scrolling = true;
                    notifyScrollingStarted();
                }
                if (scrolling && rowHeight > 0) {
                    int steps = (int) (dy / rowHeight);
                    if (steps != 0) {
                        // Dragging down brings earlier items into the middle.
                        int target = currentItem - steps;
                        if (!cyclic) {
                            target = Math.max(0, Math.min(itemsCount() - 1, target));
                        }
                        setCurrentItem(target, false);
                        lastTouchY += steps * rowHeight;
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                } else if (rowHeight > 0) {
                    int row = Math.min(rowItems.length - 1, Math.max(0, (int) (event.getY() / rowHeight)));
                    int index = rowItems[row];
                    if (index >= 0 && index != currentItem) {
                        notifyScrollingStarted();
                        setCurrentItem(index, true);
                        notifyScrollingFinished();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (scrolling) {
                    scrolling = false;
                    notifyScrollingFinished();
                }
                return true;
            default:
                return true;
        }
    }

    private int itemsCount() {
        return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
    }

    private void notifyScrollingStarted() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingStarted(this);
        }
    }

    private void notifyScrollingFinished() {
        for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
            listener.onScrollingFinished(this);
        }
    }
}
