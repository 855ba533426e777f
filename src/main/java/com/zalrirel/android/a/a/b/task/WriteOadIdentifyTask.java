/*
 * Writes a byte array to the identify characteristic of the OAD service; CheckFirmwareTask uses it
 * with {0} and {1}. A failed write reports 100007.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.identify.IdentifyCharacteristic;
import com.zalrirel.android.ble.identify.OadService;

public class WriteOadIdentifyTask extends WriteCharacteristicTask {
    private byte[] data;

    /**
     * Package-private, so only classes in this package create this task.
     */
    WriteOadIdentifyTask(byte[] data) {
        setData(data);
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected GattRequest createRequest() {
        IdentifyCharacteristic request =
                (IdentifyCharacteristic)bleHelper.getTaskController()
                        .getService(OadService.SERVICE_UUID).getCharacteristic(IdentifyCharacteristic.IDENTIFY_UUID);
        // The array is read at start through createRequest, so setData after start has no effect
        // on the write.
        request.setData(data);
        return request;
    }

    @Override
    protected String getTaskName() {
        return "WriteOadIdentifyTask";
    }

    @Override
    protected int getFailCode() {
        return 100007;
    }

}
