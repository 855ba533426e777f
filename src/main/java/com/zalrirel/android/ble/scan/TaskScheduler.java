package com.zalrirel.android.ble.scan;

import android.bluetooth.BluetoothDevice;

import java.util.List;
import java.util.UUID;

/**
 * Repeated BLE scanning; found devices go to the {@link ScanListener}.
 */
public interface TaskScheduler {

	void startScan();

	void stopScan();

	void setScanListener(ScanListener listener);

	/**
	 * Sets the service UUIDs the scan filters on; onDeviceFound names the service of each find.
	 */
	void setFilterUuids(List<UUID> uuids);

	void destroy();

	interface ScanListener {
		void onDeviceFound(BluetoothDevice device, UUID serviceUuid, int rssi);
	}
}
