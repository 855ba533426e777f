/*
 * Requests the values of one group. createRequest encodes the group index into the group value
 * characteristic, and matches accepts only a response whose group index equals the requested one,
 * logging any other. getResponse exposes the accepted response, and getFailureCode supplies this
 * request's error code.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.GroupValueCharacteristic;
import com.zalrirel.android.util.Logger2;

/**
 * Gets values for specific group index.
 *
 */

public class GroupValueTask extends GattTask {
    private int groupIndex;

    public GroupValueTask(int groupIndex) {
        setGroupIndex(groupIndex);
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    @Override
    protected boolean matches(GattRequest request) {
        if (request instanceof GroupValueCharacteristic) {
            int index = ((GroupValueCharacteristic) request).getGroupIndex();
            // A response for another group returns false after the warning, so it is not used as
            // this task's answer.
            if (index == groupIndex) {
                return true;
            } else {
                Logger2.warn(getTaskName(), "expected index is " + groupIndex + ", " +
                        "but received index is " + index);
            }
        }
        return false;
    }

    @Override
    protected GattRequest createRequest() {
        GroupValueCharacteristic request = (GroupValueCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                getCharacteristic(GroupValueCharacteristic.uuid);
        // This encoded index is the same groupIndex that matches later compares against.
        request.encodeGroupIndex(groupIndex);
        return request;
    }

    @Override
    protected String getTaskName() {
        return "GetGroupValueTask";
    }

    @Override
    protected int getFailureCode() {
        return 100208;
    }

    /**
     * Casts the response held by the base class; GroupValuesTask reads it in onDone after the task
     * has finished.
     */
    public GroupValueCharacteristic getResponse() {
        return (GroupValueCharacteristic) response;
    }
}
