/*
 * Holds the heater timer value. setTimer writes a count as two bytes, and getTimer returns the
 * value read back.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.IntValue;

import java.util.UUID;

public class HeaterTimerCharacteristic extends IntValue {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008d03-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    // little-endian 16 bit value
    public void setTimer(int timer) {
        byte[] data = new byte[2];
        data[0] = (byte) ( timer & 0x00ff);
        // Bits above 16 are dropped; for example, 300 becomes the bytes 0x2C, 0x01.
        data[1] = (byte) ((timer & 0xff00) >> 8);
        setData(data);
    }

    public int getTimer() {
        return value;
    }
}
