/*
 * Routes a byte payload to one service and characteristic for BleProfile.applyData; the array is
 * stored as passed, not copied.
 */
package com.zalrirel.android.ble.data;

import java.util.UUID;

public class UuidValue {
	public final UUID serviceUuid;
	public final UUID characteristicUuid;
	public final byte[] value;
	
	public UuidValue(UUID serviceUuid, UUID characteristicUuid, byte[] value) {
		super();
		this.serviceUuid = serviceUuid;
		this.characteristicUuid = characteristicUuid;
		this.value = value;
	}
}
