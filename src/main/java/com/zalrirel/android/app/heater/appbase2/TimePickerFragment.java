/*
 * Shows a 24-hour time picker starting at the current time and reports the outcome to the target
 * fragment: RESULT_OK with key.hour_of_day and key.minute when a time is set, RESULT_CANCELED
 * otherwise.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TimePicker;

import com.zalrirel.android.app.base.app.BaseDialogFragment;

import java.util.Calendar;

public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener {

	/**
	 * Set when a time is chosen so that the dismissal which follows does not also report a cancel.
	 */
	private boolean timeSelected;

	public TimePickerFragment() {
		super();
		setCancelable(false);
	}

	@Override
	public Dialog createDialog(Bundle savedInstanceState) {
		// Use the current time as the default values for the picker
		final Calendar c = Calendar.getInstance();
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);

		// Create a new instance of TimePickerDialog and return it
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}

	@Override
	protected String getLogTag() {
		return "DialogTimePicker";
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		timeSelected = true;
		Intent data = new Intent();
		data.putExtra("key.hour_of_day", hourOfDay);
		data.putExtra("key.minute", minute);

		getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Any dismissal without a chosen time counts as cancelled, giving the target a null-data
		// result.
		if (!timeSelected) {
			getTargetFragment()
					.onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
		}
	}
}
