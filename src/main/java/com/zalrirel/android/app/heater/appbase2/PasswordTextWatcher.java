package com.zalrirel.android.app.heater.appbase2;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error shown on its field as soon as the user edits the text it watches.
 */
public class PasswordTextWatcher implements TextWatcher {

	private final EditText field;

	/**
	 * The watcher must be added to this same field, or the wrong field's error stays.
	 */
	public PasswordTextWatcher(EditText field) {
		this.field = field;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// This runs after every change, including text set in code, so setText also clears the
		// error.
		field.setError(null);
	}
}
