/*
 * Requests the name of one group. createRequest encodes the group index into the group name
 * characteristic, and matches accepts only a response whose group id equals that index, logging
 * any other id. getResponse exposes the accepted response, and getFailureCode supplies this
 * request's error code.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.GroupNameCharacteristic;
import com.zalrirel.android.util.Logger2;

/**
 * Gets group name for specific group index.
 *
 */

public class GroupNameTask extends GattTask {
    private int groupIndex;

    public GroupNameTask(int groupIndex) {
        setGroupIndex(groupIndex);
    }

    public void setGroupIndex(int groupIndex) {
        this.groupIndex = groupIndex;
    }

    @Override
    protected boolean matches(GattRequest request) {
        if (request instanceof GroupNameCharacteristic) {
            int index = ((GroupNameCharacteristic) request).getGroupId();
            // A response for another group returns false after the warning, so it is not taken as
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
        GroupNameCharacteristic request = (GroupNameCharacteristic) bleHelper.getTaskController().getService(DeviceService.serviceUuid).
                getCharacteristic(GroupNameCharacteristic.uuid);
        // This encoded index is the same groupIndex that matches later compares against.
        request.encodeGroupId(groupIndex);
        return request;
    }

    @Override
    protected String getTaskName() {
        return "GetGroupNameTask";
    }

    @Override
    protected int getFailureCode() {
        return 100214;
    }

    /**
     * Casts the response held by the base class; GroupNamesTask reads it in onDone after the task
     * has finished.
     */
    public GroupNameCharacteristic getResponse() {
        return (GroupNameCharacteristic) response;
    }
}
