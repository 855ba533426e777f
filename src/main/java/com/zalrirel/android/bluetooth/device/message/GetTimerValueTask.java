/*
 * Reads one timer through the GattTask exchange. createRequest encodes the timer index into the
 * service's timer characteristic, and the default UUID match picks the reply that getResponse
 * returns as a timer characteristic.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.TimerCharacteristic;

/**
 * This task is used to read a timer's value
 */

public class GetTimerValueTask extends GattTask {
    private int timerIndex;

    public GetTimerValueTask(final int timerIndex) {
        setTimerIndex(timerIndex);
    }

    public void setTimerIndex(final int timerIndex) {
        this.timerIndex = timerIndex;
    }

    @Override
    protected GattRequest createRequest() {
        final TimerCharacteristic characteristic = (TimerCharacteristic) bleHelper
                .getTaskController().getService(DeviceService.serviceUuid).getCharacteristic(TimerCharacteristic.uuid);
        // The index is narrowed to a byte, so only the low eight bits of timerIndex reach the
        // device.
        characteristic.encodeIndex((byte) timerIndex);
        return characteristic;
    }

    @Override
    protected int getFailureCode() {
        return 100212;
    }

    @Override
    protected String getTaskName() {
        return "GetTimerValueTask";
    }

    public TimerCharacteristic getResponse() {
        return (TimerCharacteristic) response;
    }
}
