/*
 * Holds an on/off flag: the setters build outgoing bytes as a flag byte followed by the text, and
 * decode reads a one-byte value back.
 */
package com.zalrirel.android.ble.data;

public abstract class BooleanValue extends GattRequest {
	protected boolean enabled;
	
	// flag byte 2 followed by the text bytes
	public void setEnableValue(String text) {
		byte[] textBytes = text.getBytes();
		// For text "ab" this gives {2, 'a', 'b'}, using the platform default charset.
		value = new byte[textBytes.length + 1];
		value[0] = 2;
		System.arraycopy(textBytes, 0, value, 1, textBytes.length);
	}
	
	// flag byte 0 followed by the text bytes
	public void setDisableValue(String text) {
		byte[] textBytes = text.getBytes();
		value = new byte[textBytes.length + 1];
		value[0] = 0;
		System.arraycopy(textBytes, 0, value, 1, textBytes.length);
	}
	
	@Override
	protected void decode() {
		if (value != null) {
			// Only a one-byte value updates enabled, and any nonzero byte means true; longer
			// values leave it unchanged.
			if (value.length == 1) {
				enabled = (value[0] == 0) ? false : true;
			}
		}
	}
	
	public boolean isEnabled() {
		return enabled;
	}
}
