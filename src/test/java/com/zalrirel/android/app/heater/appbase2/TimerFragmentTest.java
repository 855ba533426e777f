/*
 * Drives the TIMER tab's per-heater switch and time picker for two simulated heater types, Alpha
 * and Beta, after both are connected and set to power 50. pickTimeIn turns a row's switch on,
 * answers DialogTimePicker with a wall-clock time and confirms it. The assertions then read the
 * countdown the simulated heater holds and the text its row shows.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.Switch;
import android.widget.TextView;

import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.stubs.SimulatedHeater2;
import com.zalrirel.android.stubs.SimulatedPeripheral;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest extends ScreenTestBase {
	private final SimulatedHeater a = new SimulatedHeater("00:11:22:33:44:01", "Alpha");
	private final SimulatedHeater2 b = new SimulatedHeater2("00:11:22:33:44:02", "Beta");

	/** Switches the heater's timer row on and picks the time the given minutes from now. */
	private void pickTimeIn(SimulatedPeripheral h, int minutes) {
		((Switch) row(R.id.timer_list, rowOf(R.id.timer_list, h)).findViewById(R.id.timer_switch)).performClick();
		idle(500);
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogTimePicker");
		TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
		// Only hour and minute go to the picker, so seconds are dropped: picking 120 minutes at
		// 10:15:30 gives 12:15, which is 119.5 minutes away. This is why 119 or 120 are both
		// accepted below.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		dialog.updateTime(time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2000);
	}

	private String timerText(SimulatedPeripheral h) {
		return ((TextView) row(R.id.timer_list, rowOf(R.id.timer_list, h)).findViewById(R.id.timer_text)).getText().toString();
	}

	@Test
	public void timerSwitchWithAPickedTimeSetsTheCountdownAndOffClearsIt() throws InterruptedException {
		launch(a, b);
		connect(a);
		connect(b);
		heater(a).setPower(50);
		heater(b).setPower(50);
		idle(2000);
		showTab("TIMER");

		pickTimeIn(a, 120);
		assertTrue("minutes " + a.getTimerMinutes(), a.getTimerMinutes() >= 119 && a.getTimerMinutes() <= 120);
		Switch timer = (Switch) row(R.id.timer_list, rowOf(R.id.timer_list, a)).findViewById(R.id.timer_switch);
		assertTrue(timer.isChecked());
		timer.performClick();
		idle(2000);
		assertEquals(0, a.getTimerMinutes());

		// the second heater type reports its countdown as it runs, and its row follows it
		pickTimeIn(b, 60);
		String set = timerText(b);
		// After 61 s of looper time the countdown must be below 3540 and the row text must have
		// changed. The row shows 0 hours and the remaining seconds rounded up to minutes: 3530 s
		// gives (3530 + 59) / 60 = 59.
		idle(61000);
		assertTrue(b.getTimerSeconds() < 3540);
		assertNotEquals(set, timerText(b));
		assertEquals(activity.getString(R.string.timer_value, 0, (b.getTimerSeconds() + 59) / 60), timerText(b));

		// switched off, then a pick of the next minute runs to that minute's start (on the wall clock)
		((Switch) row(R.id.timer_list, rowOf(R.id.timer_list, b)).findViewById(R.id.timer_switch)).performClick();
		idle(2000);
		int second;
		while ((second = Calendar.getInstance().get(Calendar.SECOND)) < 5 || second > 50) Thread.sleep(200);
		pickTimeIn(b, 1);
		assertTrue("seconds " + b.getTimerSeconds() + " at " + second, b.getTimerSeconds() > 0 && b.getTimerSeconds() <= 58 - second);
	}
}
