/*
 * Writes the heater timer characteristic from a duration given in seconds. The duration is
 * converted to whole minutes and stored by setTimer as a little-endian 16-bit value. A failed
 * write reports 100705.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterTimerCharacteristic;

public class WriteHeaterTimerTask extends WriteCharacteristicTask {

	private final int timerSeconds;
	
	public WriteHeaterTimerTask(int seconds) {
		timerSeconds = seconds;
	}
	
    public HeaterTimerCharacteristic getRequest() {
        return (HeaterTimerCharacteristic) response;
    }
    
    @Override
    protected GattRequest createRequest() {
        HeaterTimerCharacteristic timer = (HeaterTimerCharacteristic) bleHelper.getTaskController()
                .getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(HeaterTimerCharacteristic.CHARACTERISTIC_UUID);
        // seconds rounded up to whole minutes
        int value = timerSeconds / 60 + ((timerSeconds % 60) > 0 ? 1 : 0);
        timer.setTimer(value);
        return timer;
    }

    @Override
    protected String getTaskName() {
        return "WriteHeaterTimerTask";
    }

    @Override
    protected int getFailCode() {
        return 100705;
    }

}
