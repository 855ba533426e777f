/*
 * Reads characteristic 8e01 of the ble characteristic package's DeviceService. It passes that
 * service UUID, the characteristic UUID and a numeric code to ReadCharacteristicTask and adds only
 * a task name.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.ble.characteristic.BasicInformationCharacteristic;
import com.zalrirel.android.ble.characteristic.DeviceService;

/**
 * Reads the basic information characteristic (8e01).
 */
public class ReadBasicInformationTask extends ReadCharacteristicTask {

    public ReadBasicInformationTask() {
        super(DeviceService.serviceUuid, BasicInformationCharacteristic.uuid, 100200);
    }

    @Override
    protected String getTaskName() {
        return "ReadBasicInformationTask";
    }
}
