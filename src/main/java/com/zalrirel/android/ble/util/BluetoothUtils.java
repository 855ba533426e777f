package com.zalrirel.android.ble.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.zalrirel.android.util.AndroidUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothUtils {
	public static BluetoothAdapter getAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		
		// Throws NullPointerException if the Bluetooth system service is unavailable.
		return manager.getAdapter();
	}
	
	public static boolean isEnabled(Context context) {
		return getAdapter(context).isEnabled();
	}
	
	/**
	 * Bluetooth 데이터를 파싱한다.
	 */
	public static List<UUID> parseServiceUuids(byte[] advData) {
		final List<UUID> uuids = new ArrayList<UUID>();

		int offset = 0;
		// Stops with fewer than three bytes left, since a structure needs a length, a type and at
		// least one data byte.
		while (offset < (advData.length - 2)) {
			// The length byte is unsigned, so lengths of 128 or more skip forward.
			int len = AndroidUtils.toUnsigned(advData[offset++]);
			if (len == 0)
				break;

			byte type = advData[offset++];
			switch (type) {
			case 0x02: // Partial list of 16-bit UUIDs
			case 0x03: // Complete list of 16-bit UUIDs
				while (len > 1) {
					int uuid16 = AndroidUtils.toUnsigned(advData[offset++]);
					uuid16 = (AndroidUtils.toUnsigned(advData[offset++]) << 8) | uuid16;
					// A 16-bit UUID is expanded onto the Bluetooth base UUID, e.g. 0x180D gives
					// 0000180d-0000-1000-8000-00805f9b34fb.
					uuids.add(UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", uuid16)));
					len -= 2;
				}
				break;
			case 0x06:// Partial list of 128-bit UUIDs
			case 0x07:// Complete list of 128-bit UUIDs
				// Loop through the advertised 128-bit UUID's.
				while (len >= 16) {
					try {
						// Wrap the advData bytes in a Java nio Buffer, so we
						// can take advantage of the .getLong() convenience
						// method.
						final ByteBuffer buffer = ByteBuffer.wrap(advData, offset++, 16).order(ByteOrder.LITTLE_ENDIAN);
						final long mostSignificantBit = buffer.getLong();
						final long leastSignificantBit = buffer.getLong();
						uuids.add(new UUID(leastSignificantBit, mostSignificantBit));
					} catch (IndexOutOfBoundsException e) {
						throw new RuntimeException(e);
					} finally {
						// Move the offset to read the next uuid.
						offset += 15;
						len -= 16;
					}
				}
				break;
			default:
				// len includes the type byte already read, so len-1 skips the data.
				offset += (len - 1);
				break;
			}
		}

		return uuids;
	}
}
