package com.zalrirel.android.ble.data;

public abstract class IntValue extends DataValue {
	protected int value;
	
	@Override
	protected void parse() {
		// With null rawBytes the previous value is kept.
		if (rawBytes != null) {
			int value2 = 0;
			for (int i = 0; i < rawBytes.length; i++) {
				value2 += (rawBytes[i] & 0xff) << (8 * i);
			}
			value = value2;
		}
	};
}
