// Stand-in for the BubbleSeekBar view library, which is not served: a seek bar of whole values
// from min to max, handed on to Android's SeekBar (which takes the touches), with the config
// builder and progress listener as VehicleSelectorActivity uses them.
package com.xw.repo;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

/**
 * No bubble is drawn above the thumb, unlike the library.
 */
public class BubbleSeekBar extends FrameLayout {

    public interface OnProgressChangedListener {
        void onProgressChanged(int progress, float progressFloat);

        /** Told when the finger lifts from the bar. */
        void getProgressOnActionUp(int progress, float progressFloat);

        /** Told when the progress has settled: after the finger lifts or after setProgress. */
        void getProgressOnFinally(int progress, float progressFloat);
    }

    private final SeekBar seekBar;

    private float min = 0;

    private float max = 100;

    private int sectionCount = 10;

    /**
     * Stored only: a tap on the track always seeks here, while in the library only touchToSeek
     * allows that.
     */
    private boolean touchToSeek;

    private boolean showSectionMark;

    /**
     * Stored only: no section labels are drawn, unlike the library.
     */
    private boolean showSectionText;

    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        seekBar.setMax(Math.round(max - min));
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                if (listener != null) {
                    // Both values are the whole progress, so progressFloat never has a fraction
                    // here, unlike the library's float mode.
                    listener.onProgressChanged(getProgress(), getProgress());
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (listener != null) {
                    listener.getProgressOnActionUp(getProgress(), getProgress());
                    listener.getProgressOnFinally(getProgress(), getProgress());
                }
            }
        });
    }

    /** A builder holding this bar's settings; its build() applies them to the bar. */
    public ConfigBuilder getConfigBuilder() {
        ConfigBuilder builder = new ConfigBuilder(this);
        builder.min = min;
        builder.max = max;
        builder.sectionCount = sectionCount;
        builder.touchToSeek = touchToSeek;
        builder.showSectionMark = showSectionMark;
        builder.showSectionText = showSectionText;
        return builder;
    }

    private void config(ConfigBuilder builder) {
        int progress = getProgress();
        min = builder.min;
        max = builder.max;
        sectionCount = builder.sectionCount;
        touchToSeek = builder.touchToSeek;
        showSectionMark = builder.showSectionMark;
        showSectionText = builder.showSectionText;
        if (showSectionMark) {
            int size = Math.round(6 * getResources().getDisplayMetrics().density);
            ShapeDrawable mark = new ShapeDrawable(new OvalShape());
            mark.setIntrinsicWidth(size);
            mark.setIntrinsicHeight(size);
            // This mark shows at every whole step from min to max, not per section as in the
            // library, and sectionCount goes unused.
            seekBar.setTickMark(mark);
        } else {
            seekBar.setTickMark(null);
        }
        seekBar.setMax(Math.max(0, Math.round(max - min)));
        setProgress(Math.max(min, Math.min(max, progress)));
    }

    public void setProgress(float progress) {
        seekBar.setProgress(Math.round(progress - min));
        if (listener != null) {
            listener.getProgressOnFinally(getProgress(), getProgress());
        }
    }

    public int getProgress() {
        return Math.round(min) + seekBar.getProgress();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public static class ConfigBuilder {

        private final BubbleSeekBar bar;

        private float min;

        private float max;

        private int sectionCount;

        private boolean touchToSeek;

        private boolean showSectionMark;

        private boolean showSectionText;

        ConfigBuilder(BubbleSeekBar bar) {
            this.bar = bar;
        }

        public ConfigBuilder min(float min) {
            this.min = min;
            return this;
        }

        public ConfigBuilder max(float max) {
            this.max = max;
            return this;
        }

        public ConfigBuilder sectionCount(int sectionCount) {
            this.sectionCount = sectionCount;
            return this;
        }

        public ConfigBuilder touchToSeek() {
            touchToSeek = true;
            return this;
        }

        public ConfigBuilder showSectionMark() {
            showSectionMark = true;
            return this;
        }

        public ConfigBuilder showSectionText() {
            showSectionText = true;
            return this;
        }

        public void build() {
            bar.config(this);
        }
    }
}
