/*
 * Immutable record of a stored device; its type is parsed from an enum constant name.
 */
package com.zalrirel.android.app.base.device;

/**
 * Stored record of a device: name, address and type.
 */
public class DeviceRecord implements DeviceInfo {

	public final String name;

	public final String address;

	public final DeviceType type;

	public enum DeviceType {
		DEFAULT,
	}

	public DeviceRecord(String name, String address, String type) {
		this.name = name;
		this.address = address;
		// valueOf accepts only the exact name DEFAULT. Any other string throws
		// IllegalArgumentException, and null throws NullPointerException.
		this.type = DeviceType.valueOf(type);
	}

	@Override
	public String toString() {
		return "DeviceRecord(" + name + ", " + address + ", " + type + ")";
	}
}
