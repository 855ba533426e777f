/*
 * Decodes the fixed-layout basic-information payload into eleven integer fields, each read from
 * one byte through AndroidUtils.toUnsigned and exposed through getters. decode is the only place
 * the fields are filled. It accepts a payload only when the first byte is 1 and the payload is
 * exactly 12 bytes long. Any other payload is logged or ignored and leaves every field as it was.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

public class BasicInformationCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e01-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Stays -1 until a payload is accepted, so a decoded object can be told apart from a fresh
     * one; the other fields start at 0.
     */
    private int version = -1;
    private int deviceType;
    private int subType;
    private int ratedPower;
    private int hardwareRevision;
    private int firmwareRevision;
    private int batteryLevel;
    private int uptime;
    private int temperature;
    private int mode;
    private int status;

    private void setVersion(byte version) {
        this.version = AndroidUtils.toUnsigned(version);
    }

    private void setDeviceType(byte deviceType) {
        this.deviceType = AndroidUtils.toUnsigned(deviceType);
    }

    private void setSubType(byte subType) {
        this.subType = AndroidUtils.toUnsigned(subType);
    }

    private void setRatedPower(byte ratedPower) {
        this.ratedPower = AndroidUtils.toUnsigned(ratedPower);
    }

    private void setHardwareRevision(byte hardwareRevision) {
        this.hardwareRevision = AndroidUtils.toUnsigned(hardwareRevision);
    }

    private void setFirmwareRevision(byte firmwareRevision) {
        this.firmwareRevision = AndroidUtils.toUnsigned(firmwareRevision);
    }

    private void setBatteryLevel(byte batteryLevel) {
        this.batteryLevel = AndroidUtils.toUnsigned(batteryLevel);
    }

    private void setUptime(byte uptime) {
        this.uptime = AndroidUtils.toUnsigned(uptime);
    }

    private void setTemperature(byte temperature) {
        this.temperature = AndroidUtils.toUnsigned(temperature);
    }

    private void setMode(byte mode) {
        this.mode = AndroidUtils.toUnsigned(mode);
    }

    private void setStatus(byte status) {
        this.status = AndroidUtils.toUnsigned(status);
    }

    @Override
    protected void decode() {
        // Checking for null and empty first keeps the read of value[0] below from throwing.
        if((value == null) || (value.length == 0))
        {
            Logger2.error("BasicInformationCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        // The first byte selects the layout and only layout 1 is known, so a payload starting with
        // any other byte falls through without logging and changes nothing.
        switch(AndroidUtils.toUnsigned(value[0])) {
            case 1:
                // Layout 1 is 12 bytes: byte 0 is the layout number, byte 1 is not read, and bytes
                // 2 to 11 go in order to the ten fields set below.
                if(value.length != 12)
                {
                    Logger2.error("BasicInformationCharacteristic", "invalid mValue for version " + version +
                            ":" + AndroidUtils.bytesToHex(value));
                    return;
                }
                // Case 1 was matched, so version always becomes 1 here.
                setVersion(value[0]);
                setDeviceType(value[2]);
                setSubType(value[3]);
                setRatedPower(value[4]);
                setHardwareRevision(value[5]);
                setFirmwareRevision(value[6]);
                setBatteryLevel(value[7]);
                setUptime(value[8]);
                setTemperature(value[9]);
                setMode(value[10]);
                setStatus(value[11]);
                break;
        }
    }

    @Override
    public UUID getUuid()
    {
        return uuid;
    }

    public int getVersion()
    {
        return version;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public int getSubType()
    {
        return subType;
    }

    public int getRatedPower()
    {
        return ratedPower;
    }

    public int getHardwareRevision()
    {
        return hardwareRevision;
    }

    public int getFirmwareRevision()
    {
        return firmwareRevision;
    }

    public int getBatteryLevel()
    {
        return batteryLevel;
    }

    public int getUptime()
    {
        return uptime;
    }

    public int getTemperature()
    {
        return temperature;
    }

    public BasicInformationCharacteristic()
    {
    }

}
