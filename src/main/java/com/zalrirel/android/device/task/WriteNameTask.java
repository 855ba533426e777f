/*
 * Writes the heater name characteristic with the name held by the task, reusing the characteristic
 * object from the heater service. setName can change the name after construction, but it only
 * takes effect if called before createRequest runs. A failed write reports 100105.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.NameCharacteristic;

public class WriteNameTask extends WriteCharacteristicTask {

    private String name;

    public WriteNameTask(String name) {
        setName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public NameCharacteristic getRequest() {
        return (NameCharacteristic) response;
    }

    @Override
    protected GattRequest createRequest() {
        NameCharacteristic nameCharacteristic = (NameCharacteristic) bleHelper.getTaskController()
                .getService(HeaterService.SERVICE_UUID)
                .getCharacteristic(NameCharacteristic.CHARACTERISTIC_UUID);
        nameCharacteristic.setName(name);
        return nameCharacteristic;
    }

    @Override
    protected String getTaskName() {
        return "WriteNameTask";
    }

    @Override
    protected int getFailCode() {
        return 100105;
    }

}
