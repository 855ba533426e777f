/*
 * Fills the wheel image with a single colour, rgb(30, 70, 200), so every touched pixel reads the
 * same. It then feeds the wheel a touch gesture and checks what the listener receives and what the
 * indicator shows.
 */
package com.zalrirel.android.app.base.app.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.zalrirel.android.app.heater.appbase2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The LED colour wheel: a touched pixel is snapped to the heater's colour steps and reported at most every 250 ms. */
@RunWith(RobolectricTestRunner.class)
public class ColorPickerTest {

	@Test
	public void reportsSnappedColourThrottledUntilLift() {
		AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		ColorPicker picker = new ColorPicker(activity);
		activity.setContentView(picker);
		// A uniform 10 by 10 bitmap takes the pixel position out of the result: wherever the touch
		// lands inside the view, the source colour is the same.
		Bitmap wheel = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		wheel.eraseColor(Color.rgb(30, 70, 200));
		ImageView background = (ImageView) picker.findViewById(R.id.color_picker_background);
		background.setImageBitmap(wheel);
		shadowOf(Looper.getMainLooper()).idle();
		final List<Integer> reported = new ArrayList<Integer>();
		picker.setOnColorChangedListener(new ColorPicker.ColorChangeListener() {
			@Override
			public void onColorChanged(int color) {
				reported.add(color);
			}
		});

		float x = background.getWidth() / 2f, y = background.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// The press lies at negative coordinates, outside the image, and nothing is reported for
		// it.
		background.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, -x, -y, 0));
		assertEquals(0, reported.size());
		// Two moves and the lift all share timestamp t. Of these three events only two reports
		// arrive: the 250 ms throttle holds one back, and the lift is reported, as the test name
		// says.
		background.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		background.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
		background.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		// The source channels 30, 70 and 200 land on 0, 100 and 200 once snapped to the heater's
		// colour steps.
		int snapped = Color.rgb(0, 100, 200);
		assertEquals(2, reported.size());
		assertEquals(snapped, (int) reported.get(0));
		assertEquals(snapped, (int) reported.get(1));
		// The indicator's layer with id color must show the same snapped colour that was reported.
		LayerDrawable indicator = (LayerDrawable) ((ImageView) picker.findViewById(R.id.color_picker_indicator)).getDrawable();
		assertEquals(snapped, ((GradientDrawable) indicator.findDrawableByLayerId(R.id.color)).getColor().getDefaultColor());
	}
}
