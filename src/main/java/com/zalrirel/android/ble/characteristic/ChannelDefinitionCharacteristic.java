/*
 * Decodes a channel-definition payload, a channel range followed by one byte per channel, into an
 * array of Channel objects, each with a type and a function. Two static SparseArray tables, filled
 * once when the class loads, turn bit fields of each definition byte into enum values. The range
 * bytes fix how many definition bytes must follow. A payload that fails a check is logged and
 * leaves the earlier channels and first channel untouched.
 */
package com.zalrirel.android.ble.characteristic;

import android.util.SparseArray;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

public class ChannelDefinitionCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e03-a37d-e411-bedb-50ed7800a5a5");

    /**
     * Keyed by the top two bits of a definition byte, so the four entries cover every possible
     * key.
     */
    private static SparseArray<Channel.Type> channelTypes = new SparseArray<>();
    /**
     * Keyed by the low five bits; keys not put here, such as 5 to 15 and 26 to 30, have no entry
     * and decode to a null function.
     */
    private static SparseArray<Channel.Function> channelFunctions = new SparseArray<>();

    /**
     * Holds the start of the decoded range; -1 until a valid payload is decoded.
     */
    private int firstChannel = -1;
    private Channel[] channels;

    static {
        channelTypes.put(0, Channel.Type.BIT);
        channelTypes.put(64, Channel.Type.OTHER);
        channelTypes.put(128, Channel.Type.MAX_100);
        channelTypes.put(192, Channel.Type.MAX_255);

        channelFunctions.put(0, Channel.Function.GENERAL);
        channelFunctions.put(1, Channel.Function.SWITCH);
        channelFunctions.put(2, Channel.Function.HEATER);
        channelFunctions.put(3, Channel.Function.FAN);
        channelFunctions.put(4, Channel.Function.MOTOR);

        channelFunctions.put(16, Channel.Function.WHITE_LED);
        channelFunctions.put(17, Channel.Function.COLD_LIGHT_WHITE_LED);
        channelFunctions.put(18, Channel.Function.WARM_LIGHT_WHITE_LED);
        channelFunctions.put(19, Channel.Function.RED_LED);
        channelFunctions.put(20, Channel.Function.GREEN_LED);
        channelFunctions.put(21, Channel.Function.BLUE_LED);
        channelFunctions.put(22, Channel.Function.YELLOW_LED);
        channelFunctions.put(23, Channel.Function.PURPLE_LED);
        channelFunctions.put(24, Channel.Function.LIGHT_GREEN_LED);
        channelFunctions.put(25, Channel.Function.ORANGE_LED);

        channelFunctions.put(31, Channel.Function.RESERVE);
    }

    /**
     * Masks the top two bits. Example: 0x93 gives 0x80, which maps to MAX_100.
     */
    private Channel.Type decodeType(byte code) {
        int key = code & 0xc0;
        return channelTypes.get(key);
    }

    private void setChannels(Channel[] channels) {
        this.channels = channels;
    }

    /**
     * Bit 0x20 falls in neither mask and is ignored. Example: 0x93 & 0x1f is 19, which maps to
     * RED_LED; a SparseArray lookup of an absent key returns null.
     */
    private Channel.Function decodeFunction(byte code) {
        int key = code & 0x1f;
        return channelFunctions.get(key);
    }

    private void setFirstChannel(byte firstChannel) {
        this.firstChannel = AndroidUtils.toUnsigned(firstChannel);
    }

    @Override
    protected void decode(){
        if((value == null) || (value.length < 2))
        {
            Logger2.error("ChannelDefinitionCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        int start = AndroidUtils.toUnsigned(value[0]);
        int end = AndroidUtils.toUnsigned(value[1]);
        // The range is inclusive and two header bytes lead. Example: start 3 and end 5 describe
        // three channels, so the payload must be 5 - 3 + 1 + 2 = 5 bytes.
        if((end < start) || (value.length != (end - start + 1 + 2)))
        {
            Logger2.error("ChannelDefinitionCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        Channel[] mChannels = new Channel[end - start + 1];
        for(int i = 0; i < mChannels.length; i++){
            // Definition byte i + 2 belongs to channel start + i, and the same byte feeds both
            // lookups.
            mChannels[i] = new Channel(decodeType(value[i + 2]), decodeFunction(value[i + 2]));
        }
        // The fields are set only after every check has passed, so a rejected payload never leaves
        // them half updated.
        setFirstChannel(value[0]);
        setChannels(mChannels);
    }

    @Override
    public UUID getUuid()
    {
        return uuid;
    }

    /**
     * The decoded definitions, one per channel from the first channel on; null until a valid
     * payload was decoded.
     */
    public Channel[] getChannels()
    {
        return channels;
    }

    public ChannelDefinitionCharacteristic()
    {
    }

    public ChannelDefinitionCharacteristic(byte[] data)
    {
        setValue(data);
    }

}
