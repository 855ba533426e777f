/*
 * Encodes requests for a channel's name and decodes replies made of one channel byte followed by
 * the name's bytes. encodeChannel and encodeChannelName overwrite the inherited value buffer, and
 * decode reads that buffer back into the channel and name fields.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class ChannelNameCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e04-a37d-e411-bedb-50ed7800a5a5");

    private int channel = -1;
    private String name;

    private void setChannel(byte channel) {
        this.channel = AndroidUtils.toUnsigned(channel);
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Only the low eight bits of channel survive the cast.
     */
    public void encodeChannel(int channel){
        this.value = new byte[1];
        value[0] = (byte) channel;
    }

    public void encodeChannelName(int channel, String name){
        // A null name is sent as one NUL byte and an empty name as one space, so the payload
        // always carries at least one name byte; decode reads a lone NUL back as null.
        if(name == null){
            name = String.valueOf('\0');
        }else if(name.length() == 0){
            name = " ";
        }
        // Uses the platform default charset, the same one decode uses through new String.
        byte[] bytes = name.getBytes();
        this.value = new byte[1 + bytes.length];
        value[0] = (byte) channel;
        System.arraycopy(bytes, 0, value, 1, bytes.length);
    }

    @Override
    protected void decode(){
        if((value == null) || (value.length < 1))
        {
            Logger2.error("ChannelNameCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        String mName = null;
        // A payload with only the channel byte, or with a single NUL after it, yields a null name.
        if((value.length == 1) || ((value.length == 2) && (value[1] == '\0'))){
            mName = null;
        }else{
            mName = new String(Arrays.copyOfRange(value, 1, value.length));
        }
        setChannel(value[0]);
        setName(mName);
    }
    
    @Override
    public UUID getUuid()
    {
        return uuid;
    }

    public int getChannel()
    {
        return channel;
    }

    public String getName()
    {
        return name;
    }


    public ChannelNameCharacteristic()
    {
    }

    public ChannelNameCharacteristic(byte[] data)
    {
        setValue(data);
    }

}
