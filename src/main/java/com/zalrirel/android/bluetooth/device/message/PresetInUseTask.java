/*
 * Reads which preset is in use by writing a stop request to the preset value characteristic and
 * taking the index from the response. PresetConfigurationTask runs it as its second step.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;

/**
 * Gets active preset.
 *
 */

public class PresetInUseTask extends GattTask {
    @Override
    protected GattRequest createRequest() {
        PresetValueCharacteristic request = (PresetValueCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                getCharacteristic(PresetValueCharacteristic.uuid);
        request.encodeStopRequest();
        return request;
    }

    @Override
    protected String getTaskName() {
        return "GetPresetInUseTask";
    }

    @Override
    protected int getFailureCode() {
        return 100211;
    }

    /**
     * Casts the base class response, so this is only valid once the task has finished.
     */
    public int getPresetInUse() {
        return ((PresetValueCharacteristic) response).getIndex();
    }
}
