/*
 * Reads the channel definitions through ReadCharacteristicTask and hands the decoded value back
 * typed as ChannelDefinitionCharacteristic.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.ReadCharacteristicTask;
import com.zalrirel.android.ble.characteristic.ChannelDefinitionCharacteristic;
import com.zalrirel.android.ble.characteristic.DeviceService;

/**
 * Reads the channel definitions (8e03); their count is the length of the channel-value array.
 */
public class ReadChannelDefinitionTask extends ReadCharacteristicTask {

    public ReadChannelDefinitionTask() {
        super(DeviceService.serviceUuid, ChannelDefinitionCharacteristic.uuid, 100201);
    }

    @Override
    protected String getTaskName() {
        return "ReadChannelDefinitionTask";
    }

    /**
     * Casts the inherited result, so a null result comes back as null and a result of another
     * class throws ClassCastException.
     */
    public ChannelDefinitionCharacteristic getResult() {
        return (ChannelDefinitionCharacteristic) result;
    }
}
