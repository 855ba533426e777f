/*
 * Reads a preset's name from a payload of one preset byte followed by the name's bytes. Encodes
 * both the request for a preset's name and a write of a new name.
 */
package com.zalrirel.android.ble.characteristic;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.Arrays;
import java.util.UUID;

public class PresetNameCharacteristic extends GattRequest {

    public static final UUID uuid = UUID.fromString("00008e06-a37d-e411-bedb-50ed7800a5a5");

    private int presetId = -1;
    private String name;

    private void setPresetId(byte presetId) {
        this.presetId = AndroidUtils.toUnsigned(presetId);
    }

    private void setName(String name) {
        this.name = name;
    }

    public void encodePresetId(int presetId){
        value = new byte[1];
        value[0] = (byte) presetId;
    }

    /**
     * name must not be null, since its length is read first; an empty name is sent as a single
     * 0x0a byte, so the payload always carries a name byte after the id.
     */
    public void encodePresetName(int presetId, String name){
        if(name.length() == 0){
            byte[] b = new byte[1];
            b[0] = 0x0a;
            name = new String(b);
        }
        // Encoded with the platform default charset, which decode also uses.
        byte[] bytes = name.getBytes();
        this.value = new byte[1 + bytes.length];
        value[0] = (byte) presetId;
        System.arraycopy(bytes, 0, value, 1, bytes.length);
    }

    @Override
    protected void decode(){
        if((value == null) || (value.length < 1))
        {
            Logger2.error("PresetNameCharacteristic", "invalid mValue:" + AndroidUtils.bytesToHex(value));
            return;
        }
        String mName = null;
        // A payload of just the preset byte yields an empty name, while the lone 0x0a that
        // encodePresetName sends comes back as a one-character string, not as empty.
        if(value.length == 1){
            mName = "";
        }else{
            mName = new String(Arrays.copyOfRange(value, 1, value.length));
        }
        setPresetId(value[0]);
        setName(mName);
    }

    @Override
    public UUID getUuid(){
        return uuid;
    }

    public int getPresetId() {
        return presetId;
    }

    public String getName() {
        return name;
    }

    public PresetNameCharacteristic(){
    }

    public PresetNameCharacteristic(byte[] data){
        setValue(data);
    }
}
