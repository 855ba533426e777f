package com.zalrirel.android.ble.data;

public abstract class BooleanValue extends BaseValue {
	protected boolean enabled;
	
	// flag byte 2 followed by the text bytes
	public void setEnableValue(String text) {
		// getBytes() uses the platform default charset.
		byte[] textBytes = text.getBytes();
		rawBytes = new byte[textBytes.length + 1];
		rawBytes[0] = 2;
		System.arraycopy(textBytes, 0, rawBytes, 1, textBytes.length);
	}
	
	// flag byte 0 followed by the text bytes
	public void setDisableValue(String text) {
		byte[] textBytes = text.getBytes();
		rawBytes = new byte[textBytes.length + 1];
		rawBytes[0] = 0;
		System.arraycopy(textBytes, 0, rawBytes, 1, textBytes.length);
	}
	
	@Override
	protected void parse() {
		if (rawBytes != null) {
			if (rawBytes.length == 1) {
				enabled = (rawBytes[0] == 0) ? false : true;
			}
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
