package com.zalrirel.android.ble.data;

import java.util.UUID;

/**
 * Model of one GATT characteristic. The same instance, held by its {@link ServiceRequirement},
 * carries the bytes to write and receives the bytes read or notified (see
 * {@link BleProfile#applyData(UuidValue)}).
 */
public abstract class GattRequest {
	/** Client characteristic configuration descriptor. */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected byte[] value;

	private ServiceRequirement service;

	public abstract UUID getUuid();

	/** Decodes value into the typed fields of the subclass. */
	protected abstract void decode();

	public UUID getCharacteristicUuid() {
		return getUuid();
	}

	public ServiceRequirement getService() {
		return service;
	}

	/**
	 * Package-private, because the ServiceRequirement that holds this instance sets it.
	 */
	void setService(ServiceRequirement service) {
		this.service = service;
	}

	public byte[] getValue() {
		return value;
	}

	/** Stores the received bytes and decodes them. */
	public void setValue(byte[] value) {
		this.value = value;
		// Decodes on every received value, so subclasses have to handle whatever bytes arrive.
		decode();
	}

	/** Stores the bytes to write. */
	public void setData(byte[] data) {
		// Unlike setValue, this does not decode; commit() runs decode once the encoded bytes are
		// final.
		value = data;
	}

	/** Applies the bytes just encoded to the typed fields. */
	protected void commit() {
		decode();
	}
}
