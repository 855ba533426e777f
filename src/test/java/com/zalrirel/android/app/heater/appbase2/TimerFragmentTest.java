package com.zalrirel.android.app.heater.appbase2;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;
import android.widget.Switch;

import com.zalrirel.android.stubs.SimulatedHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TimerFragmentTest extends ScreenTestBase {
	private final SimulatedHeater a = new SimulatedHeater("00:11:22:33:44:01", "Alpha");

	@Test
	public void timerSwitchWithAPickedTimeSetsTheCountdownAndOffClearsIt() {
		launch(a);
		connect(a);
		heater(a).setPower(50);
		idle(2000);
		showTab("TIMER");

		((Switch) row(R.id.timer_list, 0).findViewById(R.id.timer_switch)).performClick();
		idle(500);
		DialogFragment picker = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("DialogTimePicker");
		TimePickerDialog dialog = (TimePickerDialog) picker.getDialog();
		Calendar in2h = Calendar.getInstance();
		in2h.add(Calendar.HOUR_OF_DAY, 2);
		dialog.updateTime(in2h.get(Calendar.HOUR_OF_DAY), in2h.get(Calendar.MINUTE));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(2000);
		assertTrue("minutes " + a.getTimerMinutes(), a.getTimerMinutes() >= 119 && a.getTimerMinutes() <= 120);

		Switch timer = (Switch) row(R.id.timer_list, 0).findViewById(R.id.timer_switch);
		assertTrue(timer.isChecked());
		timer.performClick();
		idle(2000);
		assertEquals(0, a.getTimerMinutes());
	}
}
