/*
 * Requests the name of one preset. createRequest encodes the preset index into the preset name
 * characteristic, and matches accepts only a response whose preset id equals that index, logging
 * any other id. getResponse exposes the accepted response, and getFailureCode supplies this
 * request's error code.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.PresetNameCharacteristic;
import com.zalrirel.android.util.Logger2;

/**
 * Gets preset name for specific preset index.
 *
 */

public class PresetNameTask extends GattTask {
    private int presetIndex;

    public PresetNameTask(int presetIndex) {
        setPresetIndex(presetIndex);
    }

    public void setPresetIndex(int presetIndex) {
        this.presetIndex = presetIndex;
    }

    @Override
    protected boolean matches(GattRequest request) {
        if (request instanceof PresetNameCharacteristic) {
            int index = ((PresetNameCharacteristic) request).getPresetId();
            // A response for another preset returns false after the warning, so it is not taken as
            // this task's answer.
            if (index == presetIndex) {
                return true;
            } else {
                Logger2.warn(getTaskName(), "expected index is " + presetIndex + ", " +
                        "but received index is " + index);
            }
        }
        return false;
    }

    @Override
    protected GattRequest createRequest() {
        PresetNameCharacteristic request = (PresetNameCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                getCharacteristic(PresetNameCharacteristic.uuid);
        // This encoded index is the same presetIndex that matches later compares against.
        request.encodePresetId(presetIndex);
        return request;
    }

    @Override
    protected String getTaskName() {
        return "GetPresetNameTask";
    }

    @Override
    protected int getFailureCode() {
        return 100213;
    }

    /**
     * Casts the response held by the base class; PresetNamesTask reads it in onDone after the task
     * has finished.
     */
    public PresetNameCharacteristic getResponse() {
        return (PresetNameCharacteristic) response;
    }
}
