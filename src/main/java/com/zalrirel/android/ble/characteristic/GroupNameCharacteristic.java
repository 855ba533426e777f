/*
 * Reads a group's name from a payload of one group byte followed by the name's bytes, and encodes
 * the one-byte request that names the wanted group.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class GroupNameCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e08-a37d-e411-bedb-50ed7800a5a5");

    /**
     * -1 until a payload is decoded.
     */
    private int groupId = -1;
    private String name;

    private void setGroupId(byte groupId) {
        this.groupId = AndroidUtils.toUnsigned(groupId);
    }

    private void setName(String name) {
        this.name = name;
    }

    /**
     * Only the low eight bits of groupId survive the cast.
     */
    public void encodeGroupId(int groupId){
        this.value = new byte[1];
        value[0] = (byte) groupId;
    }

    @Override
    protected void decode(){
        if((value == null) || (value.length < 1))
        {
            Logger2.error("GroupNameCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        String mName = null;
        // A payload holding only the group byte yields an empty name, not null as
        // ChannelNameCharacteristic gives; any bytes after it are decoded with the platform
        // default charset.
        if(value.length == 1){
            mName = "";
        }else{
            mName = new String(Arrays.copyOfRange(value, 1, value.length));
        }
        setGroupId(value[0]);
        setName(mName);
    }

    @Override
    public UUID getUuid(){
        return uuid;
    }

    public int getGroupId() {
        return groupId;
    }

    public String getName() {
        return name;
    }

    public GroupNameCharacteristic(){
    }

    public GroupNameCharacteristic(byte[] data){
        setValue(data);
    }
}
