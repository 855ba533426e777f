package com.zalrirel.android.app.heater.appbase;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.DeviceStateFragment;
import com.zalrirel.android.heater.Heater;

/**
 * A screen that works on one heater: the device of DeviceStateFragment, seen as a Heater.
 */
public abstract class HeaterBaseFragment extends DeviceStateFragment {

    /**
     * The same object as device.
     */
    protected Heater heater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Throws ClassCastException when the device is not a Heater.
        heater = (Heater) device;
    }

    @Override
    public void onStop() {
        // Results are not heard while stopped, so a screen waiting for one stops waiting.
        cancelProgress();
        super.onStop();
    }

    /**
     * Leaves this screen.
     */
    protected void closeFragment() {
        navigateBack();
    }

    /**
     * Hook for screens that show progress while waiting for the heater; called when the screen
     * stops.
     */
    protected void cancelProgress() {
    }

    @Override
    protected void onDeviceConnected() {
    }
}
