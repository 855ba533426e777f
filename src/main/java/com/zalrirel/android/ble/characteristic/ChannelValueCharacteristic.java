/*
 * Encodes and decodes channel values as a start channel, an end channel and one value byte per
 * channel in that inclusive range. The encode methods overwrite the inherited value buffer. decode
 * reads the buffer into the start, end and values fields, which stay at -1 and null until a
 * payload passes its checks.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class ChannelValueCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e02-a37d-e411-bedb-50ed7800a5a5");

    private int channelStart = -1;
    private int channelEnd = -1;
    private byte[] values;

    private void setChannelStart(int channelStart) {
        this.channelStart = channelStart;
    }

    private void setChannelEnd(int channelEnd) {
        this.channelEnd = channelEnd;
    }

    private void setValues(byte[] values) {
        this.values = values;
    }

    /**
     * Two bytes with no values, the form that decode accepts without a length check.
     */
    public void encodeRange(int channelStart, int channelEnd){
        this.value = new byte[2];
        value[0] = (byte) channelStart;
        value[1] = (byte) channelEnd;
    }

    public void encodeValues(int channelStart, byte[] values){
        this.value = new byte[2 + values.length];
        value[0] = (byte) channelStart;
        // Example: start 4 with three values gives end 6 and the payload 4, 6, v0, v1, v2; an
        // empty values array gives an end of start - 1.
        int channelEnd = channelStart + values.length - 1;
        value[1] = (byte) channelEnd;
        System.arraycopy(values, 0, value, 2, values.length);
    }

    @Override
    protected void decode() {
        if((value == null) || (value.length < 2))
        {
            Logger2.error("ChannelValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        int start = AndroidUtils.toUnsigned(value[0]);
        int end = AndroidUtils.toUnsigned(value[1]);
        // A bare two-byte range is accepted as it is, even when end is below start, and yields an
        // empty values array instead of null.
        if(value.length == 2){
            setChannelStart(start);
            setChannelEnd(end);
            setValues(new byte[0]);
            return;
        }
        // Example: start 1 and end 3 need 3 - 1 + 1 + 2 = 5 bytes; any other length is logged and
        // changes nothing.
        if((end < start) || (value.length != (end - start + 1 + 2)))
        {
            Logger2.error("ChannelValueCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        setChannelStart(start);
        setChannelEnd(end);
        setValues(Arrays.copyOfRange(value, 2, value.length));
    }

    @Override
    public UUID getUuid(){
        return uuid;
    }

    public int getChannelStart(){
        return channelStart;
    }

    public int getChannelEnd(){
        return channelEnd;
    }

    public byte[] getValues(){
        return values;
    }

    public ChannelValueCharacteristic(){
    }

    public ChannelValueCharacteristic(byte[] data){
        setValue(data);
    }

}
