package com.zalrirel.android.app.base.app;

import com.zalrirel.android.app.base.service.BaseBluetoothService;
import com.zalrirel.android.ble.connection.EngineHost;

import java.util.Map;

/**
 * The activity's view of the devices: follows the Bluetooth service and tells registered
 * listeners about added, changed and removed devices.
 */
public interface ComponentManager {

	void attachService(BaseBluetoothService service);

	void resume();

	void pause();

	void release();

	void register(ComponentListener listener);

	void unregister(ComponentListener listener);

	/**
	 * Looks a device up by the same string key that getDevices() uses.
	 */
	EngineHost getDevice(String id);

	Map<String, EngineHost> getDevices();

	void deleteDevice(EngineHost device);

	void startScan();

	void stopScan();

	interface ComponentListener {

		void onDeviceAdded(EngineHost device);

		/**
		 * Passes event and data on as given. What data holds depends on event.
		 */
		void onEvent(EngineHost device, int event, Object data);

		void onDeviceRemoved(EngineHost device);
	}
}
