/*
 * Immutable record of one saved heater, built from stored strings and numbers and passed around as
 * a DeviceInfo: name, address, heater type, last power and auto-connect flag.
 */
package com.zalrirel.android.app.heater.service.storage;

import com.zalrirel.android.app.base.device.DeviceInfo;

/**
 * 가열기 정보
 *
 */
public class HeaterData implements DeviceInfo {
	
	/** 장치명 */
	public final String name;
	
	/** 장치 주소 */
	public final String address;
	
	/** 가열기 종류 */
	public final HeaterType type;
	
	public enum HeaterType {
		DEFAULT,
		HEATER_2,
	}
	
	/** 마지막 설정된 power */
	public final int lastPower;
	
	/** 자동 접속 여부 */
	public final boolean autoConnect;
	
	public HeaterData(String name, String address, String type, int lastPower, boolean autoConnect) {
		this.name = name;
		this.address = address;
		// valueOf throws IllegalArgumentException when the stored text matches no HeaterType
		// constant name exactly (case counts), and NullPointerException on null.
		this.type = HeaterType.valueOf(type);
		this.lastPower = lastPower;
		this.autoConnect = autoConnect;
	}
	
	@Override
	public String toString() {
		return "HeaterData("
				+ name + ", "
				+ address + ", "
				+ type + ", "
				+ lastPower + ", "
				+ autoConnect + ")";
	}
}
