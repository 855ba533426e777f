package com.zalrirel.android.device.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

public class ConfigCharacteristic extends GattRequest {
    public static UUID uuid = UUID.fromString("00008d11-a37d-e411-bedb-50ed7800a5a5");

    private boolean flag1;
    private boolean flag2;
    private boolean flag3;
    private boolean flag4;
    private boolean flag5;
    private boolean flag6;
    private int sensitivity = -1;
    
    private void setSensitivity(int percent) {
        this.sensitivity = percent;
    }

    /**
     * Turns the raw byte into a percentage. Raw 0 or below, including the unread -1, gives 0. Raw
     * 1 to 60 counts as 60, giving 100. Raw 100 gives 60. Raw 159 or more gives 1.
     */
    private int computePercent(int unsignedValue) {
        Logger2.debug("ConfigCharacteristic", "getPercentValue(" + unsignedValue + ")");
        if(unsignedValue <= 0) {
            unsignedValue = 0;
        } else if(unsignedValue <= 60) {
            unsignedValue = 60;
        } else if(unsignedValue >= 159) {
            unsignedValue = 159;
        }

        int percent;
        if(unsignedValue == 0) {
            percent = 0;
        } else {
            percent = 160 - unsignedValue;
        }

        Logger2.debug("ConfigCharacteristic", "percent=" + percent);

        return percent;
    }
    
    /**
     * Set flag1 bit.
     * 
     * @param flag1 the flag1 to set.
     */
    private void setFlag1(boolean flag1) {
        this.flag1 = flag1;
    }

    /**
     * Inverse of computePercent for nonzero values: 60 becomes 100 and 100 becomes 60. 0 stays 0.
     * No range check is made.
     */
    private int encodeSensitivity(int unsignedValue) {
        final int value;
        if(unsignedValue != 0) {
            value = 160 - unsignedValue;
        } else {
            value = unsignedValue;
        }
        return value;
    }

    private void setFlag2(boolean flag2) {
        this.flag2 = flag2;
    }
    
    private void setFlag3(boolean flag3) {
        this.flag3 = flag3;
    }

    private void setFlag4(boolean flag4) {
        this.flag4 = flag4;
    }
    
    private void setFlag5(boolean flag5) {
        this.flag5 = flag5;
    }
    
    private void setFlag6(boolean flag6) {
        this.flag6 = flag6;
    }
    
    /**
     * Write the tilt sensitivity into the second byte.
     * 0 is written unchanged; any other value is written as 160 minus the value.
     *
     * @param state the sensitivity to write.
     */
    public void writeSensitivity(int state) {
        value[1] = (byte) encodeSensitivity(state);
    }

    public void setResetTiltBit(boolean on) {
        if (on) {
            // Sets bit 0x10 of the first byte and leaves the other bits unchanged.
            value[0] |= 0x10;
        } else {
            value[0] &= ~0x10;
        }
    }

    public void setIndicatorBit(boolean on) {
        if (on) {
            // Bit 0x80 is the same bit that decode reads as flag6.
            value[0] |= 0x80;
        } else {
            value[0] &= ~0x80;
        }
    }

    @Override
    protected void decode() {
        // On bad length the fields keep their previous values rather than being reset.
        if (value == null
                || !(value.length == 1 || value.length == 2)) {
            // expects 1 byte, or 2 bytes when the sensitivity is included
            Logger2.error("ConfigCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }

        // Bits 0x10 and 0x20 are not read here.
        setFlag1((value[0] & 1) > 0);
        setFlag2((value[0] & 2) > 0);
        setFlag3((value[0] & 4) > 0);
        setFlag4((value[0] & 8) > 0);
        setFlag5((value[0] & 64) > 0);
        setFlag6((value[0] & 128) > 0);

        // A one-byte value leaves the sensitivity from an earlier parse in place, or -1 if none
        // was read.
        if(value.length == 2) {
            int unsignedValue = AndroidUtils.toUnsigned(value[1]);
            setSensitivity(unsignedValue);
        }
    }

    @Override
    public UUID getUuid() {
        return uuid;
    }
    
    /**
     * @return the flag1
     */
    public boolean isFlag1() {
        return flag1;
    }

    /**
     * @return the flag2
     */
    public boolean isFlag2() {
        return flag2;
    }
 
    /**
     * @return the flag3
     */
    public boolean isFlag3() {
        return flag3;
    }

    /**
     * @return the flag4
     */
    public boolean isFlag4() {
        return flag4;
    }

    /**
     * @return the flag5
     */
    public boolean isFlag5() {
        return flag5;
    }

    /**
     * @return the flag6
     */
    public boolean isFlag6() {
        return flag6;
    }

    /**
     * Get the tilt sensitivity as a percentage.
     *
     * @return 0 when disabled or not read;
     *        otherwise 160 minus the raw value clamped to [60, 159].
     */
    public int getPercent() {
        return computePercent(sensitivity);
    }
}
