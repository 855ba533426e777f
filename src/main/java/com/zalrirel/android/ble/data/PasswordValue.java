package com.zalrirel.android.ble.data;

/**
 * A password characteristic: flag byte 0 and the text verify the password, flag byte 2 and the
 * text set it as the new one.
 */
public abstract class PasswordValue extends BooleanValue {

	public void setVerifyPassword(String password) {
		// Verifying uses BooleanValue's disable form, which is flag byte 0.
		setDisableValue(password);
	}

	public void setNewPassword(String password) {
		setEnableValue(password);
	}
}
