/*
 * Reads the name of one channel from the device over GATT. createRequest takes the channel-name
 * characteristic from the device service and encodes the requested index into it. matches accepts
 * a returned request only when it is a channel-name characteristic for that same index.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.ChannelNameCharacteristic;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.util.Logger2;

public class GetChannelNameTask extends GattTask {

    private int channelIndex;

    public GetChannelNameTask(int channelIndex) {
        setChannelIndex(channelIndex);
    }

    public void setChannelIndex(int channelIndex) {
        this.channelIndex = channelIndex;
    }

    @Override
    protected boolean matches(GattRequest request) {
        if (request instanceof ChannelNameCharacteristic) {
            int index = ((ChannelNameCharacteristic)request).getChannel();
            if (index == channelIndex) {
                return true;
            }
            // A channel-name reply for a different index is rejected with a warning; requests of
            // any other type are rejected without one.
            Logger2.warn("GetChannelNameTask", "expected index is " + channelIndex +
                    ", but received index is " + index);
        }
        return false;
    }

    @Override
    protected GattRequest createRequest() {
        ChannelNameCharacteristic c = (ChannelNameCharacteristic) bleHelper.getTaskController()
                .getService(DeviceService.serviceUuid).getCharacteristic(ChannelNameCharacteristic.uuid);
        c.encodeChannel(channelIndex);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "GetChannelNameTask";
    }

    @Override
    protected int getFailureCode() {
        // The failure code for a failed channel-name read.
        return 100207;
    }

    public ChannelNameCharacteristic getResponse() {
        return (ChannelNameCharacteristic) response;
    }
}
