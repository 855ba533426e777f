/*
 * Converts tilt sensitivity between a percent and the raw byte the heater uses: raw 0 means 0
 * percent, and any other raw value gives 160 minus raw. Reads clamp the raw value to 60..159
 * before converting, so a reported percent is either 0 or in 1..100. Writes commit right after
 * setting the data.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.IntValue;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

public class TiltSensitivityCharacteristic extends IntValue {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008d09-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public void setTiltSensitivity(int percentValue) {
        Logger2.debug("TiltSensitivityCharacteristic", "setTiltSensitivity(" + percentValue + ")");
        int realValue = toRawValue(percentValue);
        Logger2.debug("TiltSensitivityCharacteristic", "realValue=" + realValue);
        byte[] data = new byte[1];
        // For example, percent 100 gives raw 60 and percent 1 gives raw 159.
        data[0] = (byte) realValue;
        setData(data);

        commit();
    }

    public int getTiltSensitivity() {
        Logger2.debug("TiltSensitivityCharacteristic", "getTiltSensitivity()");

        return toPercent(value);
    }



    public boolean isSensitivityValid() {
        return (value == 0 || (value >= 60 && value <= 159));
    }

    private int toPercent(int realValue) {
        Logger2.debug("TiltSensitivityCharacteristic", "getPercentValue(" + realValue + ")");
        int percent;

        // Raw values from 1 to 60 become 60 and values of 159 or more become 159, so raw 200 reads
        // as 1 percent.
        if (realValue <= 0)
            realValue = 0;
        else if (realValue <= 60)
            realValue = 60;
        else if(realValue >= 159)
            realValue = 159;
        percent = (realValue == 0) ? 0 : (160 - realValue);
        Logger2.debug("TiltSensitivityCharacteristic", "percent=" + percent);
        return percent;
    }

    private int toRawValue(int percent) {
        return (percent == 0) ? 0 : (160 - percent);
    }
}
