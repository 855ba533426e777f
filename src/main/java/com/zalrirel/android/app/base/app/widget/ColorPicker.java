/*
 * Lets the user pick a color by touching an image: the touched pixel is read from the background
 * bitmap, its channels are snapped to a few levels, and the result tints one layer of the
 * indicator drawable. onTouch feeds updateColor, which also limits calls to the registered
 * ColorChangeListener to one per 250 ms, except when the finger lifts. set paints the indicator
 * from code without notifying. lastNotifyTime is the only state carried from one touch event to
 * the next.
 */
package com.zalrirel.android.app.base.app.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.zalrirel.android.app.heater.appbase2.R;
import com.zalrirel.android.util.Logger2;

@SuppressLint("ClickableViewAccessibility")
public class ColorPicker extends FrameLayout implements View.OnTouchListener {
    private ImageView backgroundView;
    /**
     * Wall-clock time of the last delivered notification; it starts at 0, so the first non-black
     * touch always notifies.
     */
    private long lastNotifyTime;
    private View indicatorLayout;

    private ImageView indicatorView;
    /**
     * Single receiver of picked colors; while null, touches only update the indicator.
     */
    private ColorChangeListener listener;

    public ColorPicker(Context context) {
        this(context, null);
    }

    public ColorPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Logger2.ignoreTag("ColorPicker");
        // With attachToRoot true the inflated children are added to this FrameLayout and v is this
        // view; the layout must contain the three ids looked up below, or the casts and later
        // calls fail.
        View v = LayoutInflater.from(context).inflate(R.layout.widget_color_picker, this, true);
        backgroundView = (ImageView) v.findViewById(R.id.color_picker_background);
        // Only the background image receives touches; onTouch relies on it being an ImageView that
        // holds a BitmapDrawable.
        backgroundView.setOnTouchListener(this);
        indicatorView = (ImageView) v.findViewById(R.id.color_picker_indicator);
        indicatorLayout = v.findViewById(R.id.layout_indicator);
    }

    private int quantizeChannel(int channel) {
        // Channels below 40 become 0, 40 to 99 become 100 and the rest stay, so (30, 70, 180)
        // becomes (0, 100, 180); a dark pixel can therefore collapse to pure black.
        return channel < 40 ? 0 : (channel < 100 ? 100 : channel);
    }

    private void updateColor(int color, boolean notify) {
        updateColor(color, notify, false);
    }

    private void updateColor(int color, boolean notify, boolean force) {
        // Pure black coming from a touch is dropped entirely, with no tint and no notification;
        // that covers touches outside the bitmap and pixels whose channels all quantize to 0. set
        // passes notify false, so it applies any color, black included.
        if (!notify || Color.red(color) != 0 || Color.green(color) != 0 || Color.blue(color) != 0) {
            // The indicator drawable must be a LayerDrawable with a GradientDrawable layer whose
            // id is color.
            LayerDrawable layoutDrawable = (LayerDrawable) indicatorView.getDrawable();
            GradientDrawable layer = (GradientDrawable) layoutDrawable.findDrawableByLayerId(R.id.color);
            layer.setColor(color);

            if (notify && listener != null) {
                long now = System.currentTimeMillis();
                // Unless forced, notifies at most once per 250 ms: after a notify at 1000 ms, a
                // move at 1200 is skipped and one at 1300 is delivered; the now > lastNotifyTime
                // test also skips notices while the clock has gone back.
                if (force || (now > lastNotifyTime && now - lastNotifyTime > 250)) {
                    lastNotifyTime = now;
                    listener.onColorChanged(color);
                }
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Logger2.debug("ColorPicker", "onTouch(" + v + ", " + event + ")");
        ImageView view = (ImageView) v;
        // map the touch point into bitmap coordinates
        float[] eventXY = new float[]{event.getX(), event.getY()};
        Matrix invertMatrix = new Matrix();
        // The inverted image matrix undoes the ImageView's scaling and translation, turning view
        // coordinates into bitmap pixel coordinates.
        view.getImageMatrix().invert(invertMatrix);
        invertMatrix.mapPoints(eventXY);

        int x = (int) eventXY[0];
        int y = (int) eventXY[1];
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The bounds check keeps getPixel from throwing for touches over padding or empty space
        // around the image; those touches keep Color.BLACK.
        Rect bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        int color = Color.BLACK; // 0xff000000
        if (bounds.contains(x, y)) {
            color = bitmap.getPixel(x, y);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            color = Color.rgb(quantizeChannel(r), quantizeChannel(g), quantizeChannel(b));
        }

        // The lift is forced past the throttle so the listener gets the final color, unless that
        // color is black.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            updateColor(color, true, true);
        } else {
            updateColor(color, true);
        }
        // Consuming every event keeps the move and up events of the gesture coming to this
        // listener.
        return true;
    }

    public void set(int color) {
        // Paints the indicator only; the listener is not called and lastNotifyTime is unchanged.
        updateColor(color, false);
    }

    public void setIndicatorShown(boolean shown) {
        indicatorLayout.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    public void setOnColorChangedListener(ColorPicker.ColorChangeListener listener) {
        this.listener = listener;
    }

    public interface ColorChangeListener {
        void onColorChanged(int color);
    }
}
