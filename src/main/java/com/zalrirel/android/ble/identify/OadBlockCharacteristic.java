package com.zalrirel.android.ble.identify;

import com.zalrirel.android.ble.data.GattRequest;

import java.util.UUID;

/**
 * TI OAD image block: the block index (two bytes, low first) followed by the block data. The
 * device notifies the index of the block it wants next.
 */
public class OadBlockCharacteristic extends GattRequest {
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");

	@Override
	public UUID getUuid() {
		return CHARACTERISTIC_UUID;
	}

	@Override
	protected void decode() {
	}
}
