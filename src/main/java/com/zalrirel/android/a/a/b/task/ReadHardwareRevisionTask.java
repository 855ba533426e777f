/*
 * Sets up ReadCharacteristicTask with the Device Information service and its hardware revision
 * UUID. Callers then get the read model back through getCharacteristic.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;

/**
 * Reads the hardware revision string of the Device Information service.
 */
public class ReadHardwareRevisionTask extends ReadCharacteristicTask {

    public ReadHardwareRevisionTask() {
        super(DeviceInfoService.SERVICE_UUID, DeviceInfoService.HARDWARE_REVISION_UUID, 100020);
    }

    @Override
    protected String getTaskName() {
        return "ReadHardwareRevisionTask";
    }

    public DeviceInfoService.HardwareRevisionCharacteristic getCharacteristic() {
        // Casts result: another model type throws ClassCastException, and null stays null. The
        // model's getStringValue is null until bytes have been decoded.
        return (DeviceInfoService.HardwareRevisionCharacteristic)result;
    }
}
