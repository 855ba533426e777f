package com.zalrirel.android.app.heater.appbase2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A seek bar with one numbered thumb per device and an "ALL" thumb (id -100) that stands for every
 * device at once. Subclasses draw the thumbs and report moves and presses to the listener.
 */
public abstract class BaseSeekBar extends RelativeLayout {

    public interface SeekBarListener {

        /**
         * id is a device thumb's id, or -100 for the ALL thumb.
         */
        void onProgressChanged(int id, int progress);

        /**
         * Called when a thumb is pressed, with -100 when it is the ALL thumb.
         */
        void onThumbSelected(int id);
    }

    protected SeekBarListener listener;

    /**
     * True while the "ALL" thumb is shown in place of the per-device thumbs.
     */
    protected boolean allThumbMode;

    /**
     * This is the only constructor, so subclasses pass all three arguments.
     */
    public BaseSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setListener(SeekBarListener listener) {
        this.listener = listener;
    }

    /**
     * -100 is the ALL thumb's id, so device thumbs need other ids.
     */
    public abstract void addThumb(int id, int progress);

    public abstract void removeThumb(int id);

    public abstract void clearThumbs();

    public abstract void selectThumb(int id);

    public abstract void setThumbProgress(int id, int progress);

    /**
     * Shows the "ALL" thumb and hides the per-device thumbs.
     */
    public abstract void selectAll();

    /**
     * Leaves "ALL" mode: hides the "ALL" thumb and shows the per-device thumbs again.
     */
    public abstract void deselectAll();
}
