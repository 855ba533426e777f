/*
 * Heater power level, held as one byte of the heater service.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.IntValue;

import java.util.UUID;

/**
 * Heating power, one byte: 0 is off, up to 100.
 */
public class PowerCharacteristic extends IntValue {

    public static final UUID POWER_UUID = UUID.fromString("00008d02-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return POWER_UUID;
    }

    /**
     * The cast keeps only the low eight bits, so 300 is sent as 44 and 200 becomes the negative
     * byte -56.
     */
    public void setPower(int power) {
        byte[] data = new byte[1];
        data[0] = (byte) power;
        setData(data);
    }

    public int getPower() {
        return value;
    }
}
