/*
 * Writes one block of bytes to the OAD block characteristic. A failed write reports 100013, and
 * once a write succeeds the parsed characteristic is available from getResult.
 */
package com.zalrirel.android.a.a.b.task;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.identify.OadBlockCharacteristic;
import com.zalrirel.android.ble.identify.OadService;

public class WriteOadBlockTask extends WriteCharacteristicTask {

    private byte[] data;

    /**
     * Package-private, so only classes in this package create blocks.
     */
    WriteOadBlockTask(byte[] data) {
        setData(data);
    }

    /**
     * Takes effect only if called before start, since createRequest reads the data then.
     */
    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    protected GattRequest createRequest() {
        OadBlockCharacteristic request =
            (OadBlockCharacteristic)bleHelper.getTaskController()
                    .getService(OadService.SERVICE_UUID).getCharacteristic(OadBlockCharacteristic.CHARACTERISTIC_UUID);
        // The byte array is handed to the characteristic object as the block to write.
        request.setData(data);
        return request;
    }

    @Override
    protected String getTaskName() {
        return "WriteOadBlockTask";
    }

    @Override
    protected int getFailCode() {
        return 100013;
    }

    /*
     * package
     */
    byte[] getData() {
        // Returns the same array that was set, for classes in this package.
        return data;
    }

    /*
     * 返回Write的结果
     */
    public OadBlockCharacteristic getResult() {
        // Null until a successful write callback has set response.
        return (OadBlockCharacteristic)response;
    }

}
