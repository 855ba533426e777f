/*
 * Fragment tied to one EngineHost, found by the key.device.address argument, that on start pops
 * the back stack unless the device state is 3 and otherwise calls onDeviceConnected.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.connection.EngineHost;

public abstract class DeviceStateFragment extends ManagedFragment {
	protected EngineHost device;

	protected boolean isDeviceDisconnected() {
		return device == null || device.getState() != 3;
	}

	protected void navigateBack() {
		getFragmentManager().popBackStack();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Depends on ManagedFragment.onCreate, called just before, having set componentManager;
		// arguments must be present.
		device = componentManager.getDevice(getArguments().getString("key.device.address"));
	}

	protected abstract void onDeviceConnected();
	
	@Override
	public void onStart() {
		super.onStart();
		if (isDeviceDisconnected()) {
			navigateBack();
		} else {
			onDeviceConnected();
		}
	}

}
