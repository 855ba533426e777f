package com.zalrirel.android.device.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

public class ConfigCharacteristic extends GattRequest {
    public static UUID uuid = UUID.fromString("00008d11-a37d-e411-bedb-50ed7800a5a5");

    private boolean swingSupported;
    private boolean tiltSupported;
    private boolean ledSupported;
    private boolean musicSupported;
    private boolean indicatorSupported;
    private boolean indicatorOn;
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
     * Set swingSupported bit.
     * 
     * @param swingSupported the swingSupported to set.
     */
    private void setSwingSupported(boolean swingSupported) {
        this.swingSupported = swingSupported;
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

    private void setTiltSupported(boolean tiltSupported) {
        this.tiltSupported = tiltSupported;
    }
    
    private void setLedSupported(boolean ledSupported) {
        this.ledSupported = ledSupported;
    }

    private void setMusicSupported(boolean musicSupported) {
        this.musicSupported = musicSupported;
    }
    
    private void setIndicatorSupported(boolean indicatorSupported) {
        this.indicatorSupported = indicatorSupported;
    }
    
    private void setIndicatorOn(boolean indicatorOn) {
        this.indicatorOn = indicatorOn;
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
            // Bit 0x80 is the same bit that decode reads as indicatorOn.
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
        setSwingSupported((value[0] & 1) > 0);
        setTiltSupported((value[0] & 2) > 0);
        setLedSupported((value[0] & 4) > 0);
        setMusicSupported((value[0] & 8) > 0);
        setIndicatorSupported((value[0] & 64) > 0);
        setIndicatorOn((value[0] & 128) > 0);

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
     * @return the swingSupported
     */
    public boolean isSwingSupported() {
        return swingSupported;
    }

    /**
     * @return the tiltSupported
     */
    public boolean isTiltSupported() {
        return tiltSupported;
    }
 
    /**
     * @return the ledSupported
     */
    public boolean isLedSupported() {
        return ledSupported;
    }

    /**
     * @return the musicSupported
     */
    public boolean isMusicSupported() {
        return musicSupported;
    }

    /**
     * @return the indicatorSupported
     */
    public boolean isIndicatorSupported() {
        return indicatorSupported;
    }

    /**
     * @return the indicatorOn
     */
    public boolean isIndicatorOn() {
        return indicatorOn;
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
