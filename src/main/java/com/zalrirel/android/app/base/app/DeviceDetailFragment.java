/*
 * Dialog fragment tied to one EngineHost, looked up by the key.device.address argument, that on
 * start calls onDeviceConnected when the device state is 3 and otherwise dismisses itself.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.connection.EngineHost;

public abstract class DeviceDetailFragment extends ManagedDialogFragment {
	protected EngineHost device;

	protected boolean isDeviceDisconnected() {
		return device == null || device.getState() != 3;
	}

	protected void closeDialog() {
		dismiss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate so componentManager is already set; arguments must be present,
		// as getArguments is dereferenced.
		device = componentManager.getDevice(getArguments().getString("key.device.address"));
	}

	protected abstract void onDeviceConnected();
	
	@Override
	public void onStart() {
		super.onStart();
		// When not connected, it calls closeDialog() instead of onDeviceConnected.
		if (isDeviceDisconnected()) {
			closeDialog();
		} else {
			onDeviceConnected();
		}
	}
	
}
