/*
 * Writes a new name for one channel to the device's channel-name characteristic. setChannel must
 * be called before the request is built, because there is no constructor taking these values and
 * the fields start as 0 and null.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.ChannelNameCharacteristic;
import com.zalrirel.android.ble.characteristic.DeviceService;

public class WriteChannelNameTask extends WriteCharacteristicTask {

    private int channelIndex;
    private String channelName;

    public void setChannel(int channelIndex, String channelName) {
        this.channelIndex = channelIndex;
        this.channelName = channelName;
    }

    @Override
    protected GattRequest createRequest() {
        ChannelNameCharacteristic c = (ChannelNameCharacteristic) bleHelper.getTaskController()
                .getService(DeviceService.serviceUuid).getCharacteristic(ChannelNameCharacteristic.uuid);
        // The index is narrowed to a short, so 70000 becomes 4464.
        c.encodeChannelName((short)channelIndex, channelName);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteChannelNameTask";
    }

    @Override
    protected int getFailCode() {
        return 100206;
    }

    public ChannelNameCharacteristic getResponse() {
        // Casts the response held by the base write task to the channel-name type.
        return (ChannelNameCharacteristic) response;
    }

}
