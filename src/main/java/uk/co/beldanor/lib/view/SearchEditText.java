/*
 * Turns taps on an edit text's compound drawables into callbacks, and reports keys seen before the
 * input method gets them. setCompoundDrawables records each non-null drawable so that onTouchEvent
 * can hit-test its bounds on a press. The drawables are tested in the order bottom, top, left,
 * right, and the first one hit decides the outcome. Both listeners are optional and are held until
 * they are replaced.
 */
package uk.co.beldanor.lib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class SearchEditText extends AppCompatEditText {

    private int mHeight;
    int actionX, actionY;
    private Drawable drawableTop, drawableBottom, drawableRight, drawableLeft;
    private DrawableClickListener clickListener;
    private KeyImeChange keyImeChangeListener;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    /**
     * The height is stored before the superclass gets the new size.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        mHeight = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * A null argument leaves the previously stored drawable in place, so that drawable is still
     * hit-tested even after it has been removed from display.
     */
    @Override
    public void setCompoundDrawables(Drawable left, Drawable top, Drawable right, Drawable bottom) {
        if (left != null) {
            drawableLeft = left;
        }
        if (right != null) {
            drawableRight = right;
        }
        if (top != null) {
            drawableTop = top;
        }
        if (bottom != null) {
            drawableBottom = bottom;
        }
        super.setCompoundDrawables(left, top, right, bottom);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only presses are hit-tested; moves, releases and every other action go straight to the
        // default handling.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionX = (int) event.getX();
            actionY = (int) event.getY();

            if (drawableBottom != null && drawableBottom.getBounds().contains(actionX, actionY)) {
                if (clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.BOTTOM);
                }
                // After a top or bottom hit the event still reaches the default handling, so the
                // field still gets focus and cursor placement as for a normal tap.
                return super.onTouchEvent(event);
            }

            if (drawableTop != null && drawableTop.getBounds().contains(actionX, actionY)) {
                if (clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.TOP);
                }
                return super.onTouchEvent(event);
            }

            if (drawableLeft != null) {
                Rect bounds = null;
                int x, y;
                // The extra tap area is 13 dp converted to pixels and rounded to the nearest whole
                // pixel; at density 2.0 it is 13*2+0.5 = 26.5, which becomes 26.
                int extraTapArea = (int) (13 * getResources().getDisplayMetrics().density + 0.5);

                bounds = drawableLeft.getBounds();

                x = actionX;
                y = actionY;

                // A touch outside the bounds is retried at a point moved up and left by the extra
                // area. On each axis the original value is kept if the moved value would not be
                // positive, and then y is lowered to x if x is smaller. For example, with an extra
                // area of 26 and a touch at (40, 30), the retried point is (14, 4).
                if (!bounds.contains(actionX, actionY)) {

                    x = this.actionX - extraTapArea;
                    y = this.actionY - extraTapArea;

                    if (x <= 0) {
                        x = this.actionX;
                    }

                    if (y <= 0) {
                        y = this.actionY;
                    }

                    if (x < y) {
                        y = x;
                    }
                }

                // A hit with no listener set does not consume the touch; control falls through to
                // the right-drawable check.
                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.LEFT);
                    // Turning a hit into a cancel and skipping the default handling keeps the
                    // field from reacting to the tap as it would to a normal one.
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
            }

            if (drawableRight != null) {

                Rect bounds = null;

                // Unlike the left check, this extra area is a raw 13 pixels and is not scaled by
                // density.
                int x, y, extraTapArea = 13;

                bounds = drawableRight.getBounds();

                x = actionX + extraTapArea;
                y = actionY - extraTapArea;

                x = getWidth() - x;

                if (x <= 0) {
                    x += extraTapArea;
                }

                if (y <= 0) {
                    y = actionY;
                }

                if (bounds.contains(x, y) && clickListener != null) {
                    clickListener.onClick(DrawableClickListener.DrawablePosition.RIGHT);
                    event.setAction(MotionEvent.ACTION_CANCEL);
                    return false;
                }
                // Once a right drawable is set, every press that misses it returns from here with
                // the default handling.
                return super.onTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void finalize() throws Throwable {
        drawableRight = null;
        drawableBottom = null;
        drawableLeft = null;
        drawableTop = null;
        super.finalize();
    }

    public void setDrawableClickListener(DrawableClickListener listener) {
        this.clickListener = listener;
    }

    public void setKeyImeChangeListener(KeyImeChange listener) {
        this.keyImeChangeListener = listener;
    }

    /**
     * The listener only observes the key. Returning false lets the normal pre-IME handling and the
     * input method still process it.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (null != this.keyImeChangeListener) {
            this.keyImeChangeListener.onKeyIme(keyCode, event);
        }
        return false;
    }

    public interface DrawableClickListener {

        public static enum DrawablePosition {TOP, BOTTOM, LEFT, RIGHT}

        public void onClick(DrawablePosition target);
    }

    public interface KeyImeChange {
        public void onKeyIme(int keyCode, KeyEvent event);
    }
}
