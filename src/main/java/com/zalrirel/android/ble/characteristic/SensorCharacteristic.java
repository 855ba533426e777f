/*
 * Checks a sensor payload made of a channel range plus one byte per channel and keeps only the
 * range. The per-channel bytes are counted but not stored.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

public class SensorCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e0b-a37d-e411-bedb-50ed7800a5a5");

    private int channelStart = -1;
    private int channelEnd = -1;

    private void setChannelStart(int channelStart) {
        this.channelStart = channelStart;
    }

    private void setChannelEnd(int channelEnd) {
        this.channelEnd = channelEnd;
    }

    @Override
    protected void decode(){
        // The condition reduces to a length below 2, so two-byte payloads pass and every longer
        // one goes on to the count check.
        if((value == null) || ((value.length != 2) && (value.length < 3))){
            Logger2.error("SensorCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        // Read without AndroidUtils.toUnsigned, so a byte of 0x80 or more gives a negative channel
        // number.
        int start = value[0];
        int end = value[1];
        // Example: start 1 and end 3 need 3 - 1 + 1 + 2 = 5 bytes; a two-byte payload skips this
        // check.
        if((value.length != 2) && ( value.length != (end - start + 1 + 2) )){
            Logger2.error("SensorCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        setChannelStart(start);
        setChannelEnd(end);
    }

    @Override
    public UUID getUuid()
    {
        return uuid;
    }

    public int getChannelStart()
    {
        return channelStart;
    }

    public int getChannelEnd()
    {
        return channelEnd;
    }

    public SensorCharacteristic(){
    }

    public SensorCharacteristic(byte[] data){
        setValue(data);
    }


}
