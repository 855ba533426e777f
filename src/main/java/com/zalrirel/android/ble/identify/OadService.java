/*
 * Describes the TI OAD service by its fixed UUID and registers its two characteristic model
 * classes. ServiceRequirement.getCharacteristic can then create one shared instance of each on
 * first lookup.
 */
package com.zalrirel.android.ble.identify;

import com.zalrirel.android.ble.data.ServiceRequirement;

import java.util.UUID;

/**
 * TI OAD service: image identify and image block characteristics.
 */
public class OadService extends ServiceRequirement {
	public static final UUID SERVICE_UUID = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");

	public OadService() {
		characteristicClasses.put(IdentifyCharacteristic.IDENTIFY_UUID, IdentifyCharacteristic.class);
		characteristicClasses.put(OadBlockCharacteristic.CHARACTERISTIC_UUID, OadBlockCharacteristic.class);
	}

	@Override
	public UUID getUuid() {
		return SERVICE_UUID;
	}
}
