/*
 * Reads the identify characteristic at a fixed UUID. parseIdentify splits the stored value into a
 * version from bytes 0–1, a length from bytes 2–3, and a type letter taken from the version's
 * lowest bit. decode does nothing, so parsing only happens when parseIdentify is called, and the
 * value must then hold at least four bytes.
 */
package com.zalrirel.android.ble.identify;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.UUID;

/**
 * type 정보를 읽어오는 characteristic
 */
public class IdentifyCharacteristic extends GattRequest {
	public static final UUID IDENTIFY_UUID = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	
	/**
	 * type 정보를 가져오기 위한 uuid && characteristic
	 * 
	 */
	public IdentifyCharacteristic() {
	}

	public static class IdentifyInfo {
		public final short version;
		public final char type;
		public final short length;
		
		public final byte[] raw = new byte[4];
		
		public IdentifyInfo(short version, char type, short length) {
			super();
			this.version = version;
			this.type = type;
			this.length = length;
		}
		
		/**
		 * Swaps 'A' and 'B'; any other type throws, though parseIdentify only ever produces these
		 * two.
		 */
		public char getTypeChar() {
			switch (type) {
			case 'A':
				return 'B';
			case 'B':
				return 'A';
			}
			
			throw new RuntimeException("unsupported type " + type);
		}
	}
	
	public IdentifyInfo parseIdentify() {
		short version = AndroidUtils.bytesToShort(value[1], value[0]); // 2byte
		// lowest version bit selects the type
		char type = (char)((version & 0x01) == 0x01 ? 'B' : 'A');
		short length = AndroidUtils.bytesToShort(value[3], value[2]); // 2byte
		
		Logger2.debug("IdentifyCharacteristic", "version =" + version + ", type = " + type + ", length = " + length);
		
		return new IdentifyInfo(version, type, length);
	}

	@Override
	public UUID getUuid() {
		return IDENTIFY_UUID;
	}

	@Override
	protected void decode() {
	}
}
