/*
 * Exercises the power tab with one heater of each simulator kind: the circular dial and its
 * thumbs, select-all, the master switch, swing, screen density, returning to the app and the
 * speaker dialog. Dial changes are sent either through the listener read by reflection from the
 * seekbar, or as raw touch events. Each thumb is keyed by the item id of its heater's row in the
 * power list. Checks read the simulators, so each one covers the path from control to heater. The
 * dial's private progress and thumbRadius fields are read by reflection to check what is drawn.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.SeekBar;
import android.widget.ListView;

import com.zalrirel.android.app.heater.appbase2.widget.BaseSeekBar;
import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PowerFragmentTest extends ScreenTestBase {
	private final SimulatedHeater a = new SimulatedHeater("00:11:22:33:44:01", "Alpha");
	private final SimulatedHeater2 b = new SimulatedHeater2("00:11:22:33:44:02", "Beta");

	/** What the dial reports when the user releases a thumb. */
	private BaseSeekBar.SeekBarListener dial() throws Exception {
		// Reads the private listener field so a test can report a thumb release without touch
		// geometry; if the field is renamed, getField throws.
		return (BaseSeekBar.SeekBarListener) ReflectionHelpers.getField(activity.findViewById(R.id.seekbar), "listener");
	}

	private int thumbOf(SimulatedHeater h) {
		ListView list = (ListView) activity.findViewById(R.id.power_list);
		// The power list's item id for the heater's row is the thumb id that the dial listener
		// takes.
		return (int) list.getAdapter().getItemId(rowOf(R.id.power_list, h));
	}

	@Test
	public void dialSetsOneHeaterAllThumbSetsBothMasterSwitchTurnsAllOffAndOn() throws Exception {
		launch(a, b);
		connect(a);
		connect(b);
		showTab("POWER");
		assertEquals(2, ((ListView) activity.findViewById(R.id.power_list)).getAdapter().getCount());

		// Only heater a is set to 40 here.
		dial().onProgressChanged(thumbOf(a), 40);
		idle(2000);
		assertEquals(40, a.getPower());

		activity.findViewById(R.id.select_all).performClick();
		// With select all on, the listener is called with -100 instead of a row id, and both
		// heaters go to 70.
		dial().onProgressChanged(-100, 70);
		idle(2000);
		assertEquals(70, a.getPower());
		assertEquals(70, b.getPower());

		// The first click takes every heater to 0. The second takes them to 100, not back to 70.
		activity.findViewById(R.id.master_switch).performClick();
		idle(2000);
		assertEquals(0, a.getPower());
		assertEquals(0, b.getPower());
		activity.findViewById(R.id.master_switch).performClick();
		idle(2000);
		assertEquals(100, a.getPower());
		assertEquals(100, b.getPower());
	}

	private static MotionEvent touch(int action, float x, float y) {
		// Down time, event time and meta state are all 0, so only the action and the position
		// vary.
		return MotionEvent.obtain(0, 0, action, x, y, 0);
	}

	@Test
	public void dragAboveEightyPercentLowersPowerAndTheTrackStaysOnTheSelectedHeater() {
		launch(a, b);
		connect(a);
		connect(b);
		showTab("POWER");
		heater(a).setPower(90);
		idle(2000);
		ListView list = (ListView) activity.findViewById(R.id.power_list);
		int row = rowOf(R.id.power_list, a);
		// Clicking a's row selects its thumb, which the drag below then moves.
		list.performItemClick(row(R.id.power_list, row), row, list.getAdapter().getItemId(row));

		// the selected thumb is drawn last; at 90% it sits low on the right, where a drag right and
		// a little down runs counter-clockwise
		ViewGroup dial = (ViewGroup) activity.findViewById(R.id.seekbar);
		// The down event goes to the thumb first, and then the whole gesture goes to the dial.
		dial.getChildAt(dial.getChildCount() - 1).onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		dial.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		dial.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 103));
		dial.onTouchEvent(touch(MotionEvent.ACTION_UP, 120, 103));
		idle(2000);
		// Only the direction is checked, not the amount: power must end below the 90 it started
		// at.
		assertTrue("power " + a.getPower(), a.getPower() < 90);

		// the other heater's power changes: the track keeps showing the selected one
		b.setPower(30);
		idle(2000);
		// The dial's private progress must still equal a's power after b's change.
		assertEquals(a.getPower(), (int) ReflectionHelpers.getField(dial, "progress"));
	}

	@Test
	@Config(qualifiers = "xhdpi")
	public void dialTextAndTrackFollowTheScreenDensity() {
		launch();
		showTab("POWER");
		Resources res = activity.getResources();
		ViewGroup dial = (ViewGroup) activity.findViewById(R.id.seekbar);
		// The text of the first view in the dial's third child is compared to the footer text size
		// dimension. A small tolerance is allowed because both are float pixels.
		TextView zero = (TextView) ((ViewGroup) dial.getChildAt(2)).getChildAt(0);
		assertEquals(res.getDimension(R.dimen.power_seekbar_percent_footer_text_size), zero.getTextSize(), 0.01f);
		// track dots: half the 36dp thumb less the 4dp offset, 14dp = 28px
		View track = dial.getChildAt(0);
		assertEquals(28, (int) ReflectionHelpers.getField(track, "thumbRadius"));
	}

	@Test
	public void masterSwitchCountsAHeaterReadyTwiceOnceAndForgetsADeletedOne() {
		launch(a, b);
		connect(a);
		connect(b);
		showTab("POWER");

		// a heater that reports ready again, then goes off, leaves the switch at OFF: a click turns both on
		heater(a).setPower(50);
		idle(2000);
		heater(a).sendMessage(10000, 3);
		heater(a).setPower(0);
		idle(2000);
		// With the switch at OFF, the click turns heaters on, so both reach 100.
		activity.findViewById(R.id.master_switch).performClick();
		idle(2000);
		assertEquals(100, a.getPower());
		assertEquals(100, b.getPower());

		// with the heater that is on deleted, the switch turns the one left on
		heater(b).setPower(0);
		idle(2000);
		// Deletion goes straight through the component manager, not through the list's menu.
		activity.getComponentManager().deleteDevice(heater(a));
		idle(1000);
		activity.findViewById(R.id.master_switch).performClick();
		idle(2000);
		// Only b is checked, because the deleted heater no longer counts for the switch.
		assertEquals(100, b.getPower());
	}

	@Test
	public void swingNeedsPowerThenTogglesOnAndOff() {
		launch(a);
		connect(a);
		showTab("POWER");

		row(R.id.power_list, 0).findViewById(R.id.swing).performClick();
		// With power at 0, the swing tap is refused with this toast and the heater's swing stays
		// off.
		assertEquals(activity.getString(R.string.power_heater_on_first), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isSwingOn());

		heater(a).setPower(50);
		idle(2000);
		// With power at 50, the same tap turns swing on, and the next tap turns it off.
		row(R.id.power_list, 0).findViewById(R.id.swing).performClick();
		idle(2000);
		assertTrue(a.isSwingOn());
		row(R.id.power_list, 0).findViewById(R.id.swing).performClick();
		idle(2000);
		assertFalse(a.isSwingOn());
	}

	@Test
	public void connectedHeatersStayListedAfterReturningToTheApp() {
		launch(a);
		connect(a);
		// Pause and stop, then restart and resume, is the lifecycle of leaving the app and
		// returning to it.
		controller.pause().stop();
		idle(1000);
		controller.restart().resume();
		idle(1000);

		// Row 0 in both the power list and the timer list shows that a is still listed in each
		// tab.
		assertEquals(0, rowOf(R.id.power_list, a));
		assertEquals(0, rowOf(R.id.timer_list, a));
		// the power tab shows its own empty view, not the list tab's
		View powerList = activity.findViewById(R.id.power_list);
		assertEquals(powerList.getParent(), ((ListView) powerList).getEmptyView().getParent());
	}

	@Test
	public void speakerDialogSwitchesMusicAndSetsTheVolume() {
		SimulatedHeater2 speaker = new SimulatedHeater2("00:11:22:33:44:03", "Gamma");
		launch(speaker);
		connect(speaker);
		showTab("POWER");
		row(R.id.power_list, 0).findViewById(R.id.btn_music).performClick();
		idle(500);
		MusicSettingDialog dialog = (MusicSettingDialog) activity.getSupportFragmentManager()
				.findFragmentByTag("DialogMusicSetting");

		// The starting state is read first, so the test holds whichever state the simulator starts
		// in.
		boolean musicOn = speaker.isMusicOn();
		dialog.getDialog().findViewById(R.id.music_on_off).performClick();
		idle(2000);
		assertEquals(!musicOn, speaker.isMusicOn());
		// music switched on the heater itself: the next tap toggles from the heater's state
		speaker.setMusicOn(musicOn);
		idle(2000);
		// After the reset on the heater, this tap must again give the opposite of the first state.
		dialog.getDialog().findViewById(R.id.music_on_off).performClick();
		idle(2000);
		assertEquals(!musicOn, speaker.isMusicOn());

		SeekBar volume = (SeekBar) dialog.getDialog().findViewById(R.id.volume_seekbar);
		volume.setProgress(20);
		// setProgress alone sends nothing. onStopTrackingTouch sends the value, as a release
		// would.
		dialog.onStopTrackingTouch(volume);
		idle(2000);
		// The heater's volume is the bar's progress plus 48, so progress 20 becomes 68.
		assertEquals(48 + 20, speaker.getVolume());

		// at the lowest volume, a tap that leaves the bar where it is keeps that volume
		volume.setProgress(0);
		dialog.onStopTrackingTouch(volume);
		idle(2000);
		dialog.dismiss();
		// The dialog is reopened, so its bar starts again from the heater. Releasing it unmoved
		// must leave the volume at 48, the value for progress 0.
		row(R.id.power_list, 0).findViewById(R.id.btn_music).performClick();
		idle(500);
		dialog = (MusicSettingDialog) activity.getSupportFragmentManager().findFragmentByTag("DialogMusicSetting");
		dialog.onStopTrackingTouch((SeekBar) dialog.getDialog().findViewById(R.id.volume_seekbar));
		idle(2000);
		assertEquals(48, speaker.getVolume());
	}
}
