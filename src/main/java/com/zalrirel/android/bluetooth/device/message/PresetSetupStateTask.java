/*
 * Reads the preset setup state by writing a start request to the preset value characteristic and
 * returning the response's alt values. PresetConfigurationTask runs it as its first step.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;

/**
 * Gets preset setup state.
 *
 */

public class PresetSetupStateTask extends GattTask {
    @Override
    protected GattRequest createRequest() {
        PresetValueCharacteristic request = (PresetValueCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                getCharacteristic(PresetValueCharacteristic.uuid);
        request.encodeStartRequest();
        return request;
    }

    @Override
    protected String getTaskName() {
        return "GetPresetSetupStateTask";
    }

    @Override
    protected int getFailureCode() {
        return 100210;
    }

    /**
     * Casts the base class response, so this is only valid once the task has finished; the bytes
     * become configData.
     */
    public byte[] getSetupState() {
        return ((PresetValueCharacteristic) response).getAltValues();
    }
}
