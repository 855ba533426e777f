/*
 * Sets up ReadCharacteristicTask with the Device Information service and its firmware revision
 * UUID. Callers then get the read model back through getCharacteristic.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;

/**
 * Reads the firmware revision string of the Device Information service.
 */
public class ReadFirmwareRevisionTask extends ReadCharacteristicTask {

    public ReadFirmwareRevisionTask() {
        super(DeviceInfoService.SERVICE_UUID, DeviceInfoService.FIRMWARE_REVISION_UUID, 100021);
    }

    @Override
    protected String getTaskName() {
        return "ReadFirmwareRevisionTask";
    }

    public DeviceInfoService.FirmwareRevisionCharacteristic getCharacteristic() {
        // Casts result: another model type throws ClassCastException, and null stays null. The
        // model's getStringValue is null until bytes have been decoded.
        return (DeviceInfoService.FirmwareRevisionCharacteristic)result;
    }
}
