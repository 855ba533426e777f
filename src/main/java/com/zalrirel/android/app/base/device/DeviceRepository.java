/*
 * Store of DeviceInfo records: list, save and delete them, then close the store.
 */
package com.zalrirel.android.app.base.device;

import java.util.List;

/**
 * Storage of the known devices.
 */
public interface DeviceRepository {
	List<DeviceInfo> getDevices();

	void saveDevice(DeviceInfo deviceInfo);

	void deleteDevice(DeviceInfo deviceInfo);

	void close();
}
