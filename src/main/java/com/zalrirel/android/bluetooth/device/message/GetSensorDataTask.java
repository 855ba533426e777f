/*
 * Reads sensor data for a channel range through the GattTask exchange. setRange stores the bounds,
 * createRequest encodes them as two bytes into the sensor characteristic, and matches accepts only
 * a sensor reply that echoes the same bounds. When no range is set, start completes at once
 * without any write.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.SensorCharacteristic;
import com.zalrirel.android.util.Logger2;

/**
 * 读取传感器数据
 *
 * 这里可以读一段范围的数据
 */

public class GetSensorDataTask extends GattTask {
    // the range we want to read
    private int startIndex = -1;
    /**
     * A value of -1 in startIndex means no range; start and hasRange test only startIndex.
     */
    private int endIndex = -1;

    @Override
    protected String getTaskName() {
        return "GetSensorDataTask";
    }

    @Override
    public void start() {
        // No range: report done without writing, so getResponse returns whatever response already
        // held, which is null on a fresh task.
        if (startIndex == -1) {
            listener.onDone();
        } else {
            super.start();
        }
    }

    /**
     * 在开启任务前预先设置要读取的数据范围
     */
    public void setRange(final int startIndex, final int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    @Override
    protected boolean matches(final GattRequest data) {
        if (data instanceof SensorCharacteristic) {
            int readStart = ((SensorCharacteristic) data).getChannelStart();
            int readEnd = ((SensorCharacteristic) data).getChannelEnd();
            // Both bounds must match exactly; for example, a request for 0..7 rejects a reply for
            // 0..15, which is logged and left for other tasks.
            if (readStart == startIndex && readEnd == endIndex) {
                return true;
            } else {
                Logger2.warn("GetSensorDataTask", "expected start index is " + startIndex + ", end index is " + endIndex
                        + ", but received start index is " + readStart + ", end index is " + readEnd);
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    protected GattRequest createRequest() {
        final SensorCharacteristic characteristic = (SensorCharacteristic) bleHelper
                .getTaskController().getService(DeviceService.serviceUuid).getCharacteristic(SensorCharacteristic.uuid);
        // Each index is cast to a single byte, so only its low eight bits are sent; for example,
        // 256 goes out as 0.
        characteristic.setValue(new byte[] { (byte) startIndex, (byte) endIndex });
        return characteristic;
    }

    @Override
    protected int getFailureCode() {
        return 100217;
    }

    public boolean hasRange() {
        return startIndex != -1;
    }

    public SensorCharacteristic getResponse() {
        return (SensorCharacteristic) response;
    }
}
