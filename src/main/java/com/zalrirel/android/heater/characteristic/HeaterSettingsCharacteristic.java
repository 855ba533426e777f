package com.zalrirel.android.heater.characteristic;

import com.zalrirel.android.ble.data.IntValue;

import java.util.UUID;

public class HeaterSettingsCharacteristic extends IntValue {

    public static final UUID CHARACTERISTIC_UUID = UUID.fromString("00008d01-a37d-e411-bedb-50ed7800a5a5");

    @Override
    public UUID getUuid() {
        return CHARACTERISTIC_UUID;
    }

    /**
     * Builds the write payload from only bits 14 and 12; every other bit is written as zero, so
     * the other flags read here are not kept.
     */
    public void setFlags(boolean indicatorOn, boolean tiltOn) {
        int settings = 0;
        settings |= (indicatorOn ? 0x4000 : 0);
        settings |= (tiltOn ? 0x1000 : 0);

        byte[] data = new byte[2];
        // Low byte first: indicator and tilt on gives 0x5000, sent as {0x00, 0x50}.
        data[0] = (byte) (settings & 0xff);
        data[1] = (byte) ((settings >> 8) & 0xff);
        setData(data);
    }

    public boolean isFlagBit4() {
        return (value & 0x0010) > 0;
    }

    public boolean isSuperPasswordVerified() {
        return (value & 0x0080) > 0;
    }

    public boolean isAdminPasswordVerified() {
        return (value & 0x0040) > 0;
    }

    public boolean isIndicatorOn() {
        return (value & 0x4000) > 0;
    }

    public boolean isTiltOn() {
        return (value & 0x1000) > 0;
    }
}
