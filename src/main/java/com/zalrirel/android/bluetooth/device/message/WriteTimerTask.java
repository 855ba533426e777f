/*
 * Writes the data for one timer to the device's timer characteristic. The index and bytes are
 * stored at construction or through setTimer. When the request is built, createRequest encodes
 * them into the characteristic taken from the device service.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.TimerCharacteristic;

public class WriteTimerTask extends WriteCharacteristicTask {

    private int timerIndex;
    /**
     * Passed to encodeData as given; this task neither copies nor checks it.
     */
    private byte[] timerData;

    public WriteTimerTask(int timerIndex, byte[] timerData) {
        setTimer(timerIndex, timerData);
    }

    public void setTimer(int timerIndex, byte[] timerData) {
        this.timerIndex = timerIndex;
        this.timerData = timerData;
    }

    @Override
    protected GattRequest createRequest() {
        TimerCharacteristic c = (TimerCharacteristic) bleHelper.getTaskController()
                .getService(DeviceService.serviceUuid).getCharacteristic(TimerCharacteristic.uuid);
        c.encodeData(timerIndex, timerData);
        return c;
    }

    @Override
    protected String getTaskName() {
        return "WriteTimerTask";
    }

    @Override
    protected int getFailCode() {
        return 100216;
    }

}
