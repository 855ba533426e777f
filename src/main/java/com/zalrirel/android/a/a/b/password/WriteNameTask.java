/*
 * Writes a name to the name characteristic of the device service. Once a successful write has been
 * parsed, getResult exposes the characteristic, and a failed write reports 100105.
 */
package com.zalrirel.android.a.a.b.password;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.lock.engine.ble.profile.device.DeviceService;
import com.zalrirel.android.lock.engine.ble.profile.device.NameCharacteristic;
import com.zalrirel.android.a.a.b.task.WriteCharacteristicTask;

public class WriteNameTask extends WriteCharacteristicTask {
    private String name;

    public WriteNameTask(String name) {
        // The name is read only in createRequest, which runs at start, so setName takes effect
        // only if called before start.
        setName(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    protected GattRequest createRequest() {
        // Fetches the name characteristic object from the task controller by service and
        // characteristic UUID, sets the name on it and returns it as the request.
        NameCharacteristic request =
            (NameCharacteristic)bleHelper.getTaskController()
                    .getService(DeviceService.SERVICE_UUID).getCharacteristic(NameCharacteristic.CHARACTERISTIC_UUID);
        request.setName(name);
        return request;
    }
    
    @Override
    protected String getTaskName() {
        return "WriteNameTask";
    }
    
    @Override
    protected int getFailCode() {
        return 100105;
    }

    /*
     * 返回Write的结果
     */
    public NameCharacteristic getResult() {
        // Null until a successful write callback has set response through applyData.
        return (NameCharacteristic)response;
    }

}
