package com.zalrirel.android.ble.data;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A GATT service a profile needs. Subclasses register the class of each characteristic they
 * know in characteristicClasses; one shared instance per characteristic is made on first use.
 */
public abstract class ServiceRequirement {
	protected Map<UUID, Class<? extends GattRequest>> characteristicClasses = new HashMap<UUID, Class<? extends GattRequest>>();

	private final Map<UUID, GattRequest> characteristics = new HashMap<UUID, GattRequest>();

	public abstract UUID getUuid();

	/**
	 * Returns the shared model of the characteristic, or null if the UUID is not registered.
	 */
	public GattRequest getCharacteristic(UUID uuid) {
		GattRequest request = characteristics.get(uuid);
		if (request == null) {
			Class<? extends GattRequest> clazz = characteristicClasses.get(uuid);
			if (clazz == null) return null;

			try {
				// newInstance needs an accessible no-argument constructor; any failure there,
				// checked or not, is rethrown unchecked.
				request = clazz.newInstance();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			request.setService(this);
			// Cached, so every later lookup of this UUID gets the same object, already tied to
			// this service.
			characteristics.put(uuid, request);
		}
		return request;
	}
}
