/*
 * Decodes the raw bytes as a little-endian unsigned integer, so {0x34, 0x12} gives 0x1234.
 */
package com.zalrirel.android.ble.data;

public abstract class IntValue extends GattRequest {
	protected int value;
	
	@Override
	protected void decode() {
		if (getValue() != null) {
			int value2 = 0;
			for (int i = 0; i < getValue().length; i++) {
				value2 += (getValue()[i] & 0xff) << (8 * i);
			}
			value = value2;
		}
	};
}
