/*
 * Sets up ReadCharacteristicTask with the Device Information service and its software revision
 * UUID. Callers then get the read model back through getCharacteristic.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;

/**
 * Reads the software revision string of the Device Information service.
 */
public class ReadSoftwareRevisionTask extends ReadCharacteristicTask {

    public ReadSoftwareRevisionTask() {
        super(DeviceInfoService.SERVICE_UUID, DeviceInfoService.SOFTWARE_REVISION_UUID, 100022);
    }

    @Override
    protected String getTaskName() {
        return "ReadSoftwareRevisionTask";
    }

    public DeviceInfoService.SoftwareRevisionCharacteristic getCharacteristic() {
        // Casts result: another model type throws ClassCastException, and null stays null. The
        // model's getStringValue is null until bytes have been decoded.
        return (DeviceInfoService.SoftwareRevisionCharacteristic)result;
    }
}
