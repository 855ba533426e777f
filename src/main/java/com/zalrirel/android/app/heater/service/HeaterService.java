/*
 * Bluetooth service that builds, stores and replaces heater objects for two GATT service UUIDs.
 * Stored HeaterData records are rebuilt by their type in createDeviceFromInfo. Scanned devices are
 * built by service UUID in createDiscoveredDevice, and toDeviceInfo turns devices back into
 * records. onDeviceFound swaps a known device for the other class when the device appears under
 * the other UUID, and event 10009 saves the device's record.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;

import com.zalrirel.android.app.base.device.DeviceInfo;
import com.zalrirel.android.app.base.device.DeviceRepository;
import com.zalrirel.android.app.base.service.BaseBluetoothService;
import com.zalrirel.android.app.heater.service.storage.HeaterData;
import com.zalrirel.android.app.heater.service.storage.HeaterDatabase;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Bluetooth service for two heater kinds: Heater for the heater GATT service UUID and
 * Heater2Device for the DeviceService service UUID.
 */
public class HeaterService extends BaseBluetoothService {

	private static final String TAG = "HeaterService";

	@Override
	protected EngineHost createDeviceFromInfo(Context context, DeviceInfo info, Looper workLooper, boolean autoStart) {

		Heater device;
		// Assumes the repository from createDeviceStorage hands back HeaterData. Any type other
		// than DEFAULT or HEATER_2 throws.
		HeaterData heaterData = (HeaterData) info;
		switch (heaterData.type) {
		case DEFAULT:
			device = new Heater(context, heaterData.name, heaterData.address,
					heaterData.lastPower, heaterData.autoConnect, workLooper, autoStart);
			break;
		case HEATER_2:
			device = new Heater2Device(context, heaterData.name, heaterData.address,
					heaterData.lastPower, heaterData.autoConnect, workLooper, autoStart);
			break;
		default:
			throw new RuntimeException();
		}
		return device;
	}

	@Override
	protected EngineHost createDiscoveredDevice(Context context, UUID serviceUuid, BluetoothDevice deviceInfo,
			int rssi, boolean autoConnect, Looper workLooper, boolean autoStart) {

		Heater device;
		// A UUID outside the two returned by getServiceUuids throws.
		if (com.zalrirel.android.heater.characteristic.HeaterService.SERVICE_UUID.equals(serviceUuid)) {
			device = new Heater(context, deviceInfo, rssi, autoConnect, workLooper, autoStart);
		} else if (DeviceService.serviceUuid.equals(serviceUuid)) {
			device = new Heater2Device(context, deviceInfo, rssi, autoConnect, workLooper, autoStart);
		} else {
			throw new RuntimeException();
		}
		return device;
	}

	@Override
	protected DeviceRepository createDeviceStorage(Context context) {
		return new HeaterDatabase(context);
	}

	@Override
	protected String getServiceName() {
		return TAG;
	}

	@Override
	public void onDeviceFound(BluetoothDevice deviceInfo, UUID serviceUuid, int rssi) {

		Logger2.debug(TAG, "onDeviceScanned(" + deviceInfo.getAddress() + ", " + serviceUuid + ", " + rssi + ")");
		if (devices.containsKey(deviceInfo.getAddress())) {
			EngineHost bleDevice = devices.get(deviceInfo.getAddress());
			Logger2.debug(TAG, "bleDevice="+bleDevice);
			// A known device seen under the other service UUID is recreated with the matching type.
			if ((bleDevice instanceof Heater2Device && com.zalrirel.android.heater.characteristic.HeaterService.SERVICE_UUID.equals(serviceUuid)) ||
					(!(bleDevice instanceof Heater2Device) && DeviceService.serviceUuid.equals(serviceUuid))) {
				// The swap happens only when the old device is in state 0. Otherwise the scan
				// result is dropped and the old object is kept.
				if (bleDevice.getState() == 0) {
					boolean securityEnabled = bleDevice.isSecurityEnabled();
					// The old device is deleted first, so its record and map entry are gone before
					// the new one is stored under the same address.
					deleteDevice(bleDevice);
					EngineHost newDevice = newDiscoveredDevice(serviceUuid, deviceInfo, rssi);
					newDevice.setBusy(securityEnabled);
					persistDevice(newDevice);
					newDevice.setAutoConnect(true);
					// The map is keyed by getDeviceName, the Bluetooth address the lookups above use.
					devices.put(newDevice.getDeviceName(), newDevice);
					notifyDeviceAdded(newDevice);
					Logger2.debug(TAG, "replace device from " + bleDevice + " to " + newDevice);
					// A replacement the user kept connected is connected right away.
					if (securityEnabled) {
						newDevice.connect();
					}
				}
				// Returning here skips the base scan handling for a known device seen under the
				// other UUID, even when no swap took place.
				return;
			}
		}
		// Unknown addresses, and known devices whose class matches the UUID, go to the base
		// handling.
		super.onDeviceFound(deviceInfo, serviceUuid, rssi);
	}

	@Override
	public void onEvent(EngineHost engine, int event, Object obj) {

		switch (event) {
		case 10009: {
			// Event 10009 only re-saves the device and is not passed on to the base class.
			persistDevice(engine);
			break;
		}
		default:
			super.onEvent(engine, event, obj);
			break;
		}
	}

	@Override
	protected DeviceInfo toDeviceInfo(EngineHost bleDevice) {

		HeaterData heaterInfo;
		// Heater2Device extends Heater, so it has to be tested first or the Heater branch would
		// catch it.
		if (bleDevice instanceof Heater2Device) {
			// Heater2 records always store 100 as the power value, matching its fixed getLastPower.
			heaterInfo = new HeaterData(bleDevice.getName(), bleDevice.getDeviceName(),
					HeaterData.HeaterType.HEATER_2.toString(), 100, bleDevice.isSecurityEnabled());
		} else if (bleDevice instanceof Heater) {
			Heater heater = (Heater) bleDevice;
			heaterInfo = new HeaterData(heater.getName(), heater.getDeviceName(),
					HeaterData.HeaterType.DEFAULT.toString(), heater.getLastPower(), heater.isSecurityEnabled());
		} else {
			throw new RuntimeException();
		}
		return heaterInfo;
	}

	@Override
	protected List<UUID> getServiceUuids() {

		// Both UUIDs are listed, one for each class built in createDiscoveredDevice.
		List<UUID> serviceUuids = new ArrayList<UUID>();
		serviceUuids.add(com.zalrirel.android.heater.characteristic.HeaterService.SERVICE_UUID);
		serviceUuids.add(DeviceService.serviceUuid);
		return serviceUuids;
	}
}
