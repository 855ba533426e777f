/*
 * Swing on/off characteristic: setSwing writes one byte, 1 for on and 0 for off, and
 * isSwingEnabled reads the stored value back.
 */
package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.IntValue;

import java.util.UUID;

public class SwingCharacteristic extends IntValue {
    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008d10-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    public void setSwing(boolean on) {
        byte[] data = new byte[1];
        data[0] = (byte) (on ? 1 : 0);
        setData(data);
    }

    public boolean isSwingEnabled()  {
        return value>0 ; // any positive value counts as enabled
    }

}
