package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.ble.characteristic.BasicInformationCharacteristic;
import com.zalrirel.android.ble.characteristic.ChannelDefinitionCharacteristic;
import com.zalrirel.android.ble.characteristic.ChannelNameCharacteristic;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.characteristic.GroupNameCharacteristic;
import com.zalrirel.android.ble.characteristic.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic.NotificationCharacteristic;
import com.zalrirel.android.ble.characteristic.PresetNameCharacteristic;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;
import com.zalrirel.android.ble.characteristic.SensorCharacteristic;
import com.zalrirel.android.ble.characteristic.TimerCharacteristic;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;
import com.zalrirel.android.ble.core.gatt.service.security.GattUuids;
import com.zalrirel.android.ble.core.gatt.service.security.SecurityRequest;
import com.zalrirel.android.device.characteristic.ConfigService;
import com.zalrirel.android.lock.engine.ble.profile.device.AdminPasswordCharacteristic;
import com.zalrirel.android.lock.engine.ble.profile.device.NameCharacteristic;
import com.zalrirel.android.lock.engine.ble.profile.device.PasswordStateCharacteristic;
import com.zalrirel.android.lock.engine.ble.profile.device.SuperPasswordCharacteristic;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the second heater type (the W31x device the app drives as Heater2Device): device
 * service 8e00 whose requests (8e02..8e0b) are answered through notifications of 8e0a sent
 * before the write response, config 8d11 in service 8d00, the security word 8f01 (service 8f00),
 * the password/name characteristics 8c01..8c04 (service 8c00), plus Device Information and OAD.
 * Channel values: byte 0 relay bits (bit 0 swing, bit 1 music, bit 2 speaker pairing),
 * byte 1 heat level 0..100, bytes 2..5 colour LED (effect level, R, G, B), byte 6 volume;
 * 8 colour presets (group 17 applies one to the LED), timer 0 switches the heat level off and
 * reports its countdown each time the remaining whole minute changes,
 * sensor 0 is the tilt switch.
 */
public class SimulatedHeater2 extends SimulatedPeripheral {
	// config byte 0 (ConfigCharacteristic): capability flags, reset-tilt command, indicator
	private static final int CONFIG_SWING = 0x01;      // swingSupported
	private static final int CONFIG_TILT = 0x02;       // tiltSupported
	private static final int CONFIG_LED = 0x04;        // ledSupported
	private static final int CONFIG_MUSIC = 0x08;      // musicSupported
	private static final int CONFIG_RESET_TILT = 0x10; // command, not read back
	private static final int CONFIG_INDICATOR_FEATURE = 0x40; // indicatorSupported
	private static final int CONFIG_INDICATOR = 0x80;  // indicatorOn
	private static final int CAPABILITIES = CONFIG_SWING | CONFIG_TILT | CONFIG_LED | CONFIG_MUSIC | CONFIG_INDICATOR_FEATURE;

	// notification types of 8e0a: the low byte of the answering characteristic's id
	private static final int TYPE_CHANNEL_VALUE = 0x02;
	private static final int TYPE_CHANNEL_NAME = 0x04;
	private static final int TYPE_PRESET_VALUE = 0x05;
	private static final int TYPE_PRESET_NAME = 0x06;
	private static final int TYPE_GROUP_VALUE = 0x07;
	private static final int TYPE_GROUP_NAME = 0x08;
	private static final int TYPE_TIMER = 0x09;
	private static final int TYPE_SENSOR = 0x0b;

	private static final int MAX_CHANNEL_VALUES_PER_NOTIFICATION = 16;
	private static final int MAX_PRESET_VALUES_PER_NOTIFICATION = 17;
	private static final int PRESET_COUNT = 8;
	private static final int COLOR_GROUP = 17;
	private static final int COLOR_OFFSET = 2;
	private static final int COLOR_LENGTH = 4;
	private static final int NO_PRESET = 0x1f;

	// channel definitions: type in bits 7..6 (00 BIT, 01 OTHER, 10 MAX_100, 11 MAX_255), function in bits 4..0
	private static final byte[] CHANNEL_DEFINITIONS = {
			(byte) 0x01, // BIT, SWITCH: relays
			(byte) 0x82, // MAX_100, HEATER: heat level
			(byte) 0xc0, // MAX_255, GENERAL: LED effect level
			(byte) 0xd3, // MAX_255, RED_LED
			(byte) 0xd4, // MAX_255, GREEN_LED
			(byte) 0xd5, // MAX_255, BLUE_LED
			(byte) 0x80, // MAX_100, GENERAL: volume
	};

	// security word (SecurityRequest) and password state (PasswordStateCharacteristic)
	private static final int SECURITY_BUSY = 0x0010;     // bit 4: a password is set and not verified on this link
	private static final int SECURITY_VALID = 0x0040;    // bit 6: admin-verified on this link
	private static final int SECURITY_READY = 0x0080;    // bit 7: super-verified on this link
	private static final int SECURITY_ENGINEER = 0x1000; // bit 12
	private static final int SECURITY_LEVEL = 0x4000;    // bit 14
	private static final int STATE_PASSWORD_SET = 0x01;
	private static final int STATE_ADMIN_VERIFIED = 0x02;
	private static final int STATE_SUPER_VERIFIED = 0x04;
	private static final int STATE_WRITE_FAILED = 0x80;

	private boolean engineerMode;
	private boolean securityLevel;
	// per link
	private boolean superVerified;
	private boolean adminVerified;
	private boolean passwordWriteFailed;
	private String stagedPassword;

	private boolean indicatorOn;

	private final byte[] channelValues = {0, 0, 0, 0, 0, 0, 60};
	private final byte[][] channelNames = new byte[CHANNEL_DEFINITIONS.length][];
	private final byte[][] presetValues = new byte[PRESET_COUNT][];
	private final byte[][] presetNames = new byte[PRESET_COUNT][];
	private int presetInUse = NO_PRESET;
	private final Map<Integer, byte[]> groupValues = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> groupNames = new HashMap<Integer, byte[]>();
	/** Timer 0: mode 1 (set a channel), channel 1 (heat level), value 0, seconds (4 bytes LE). */
	private final byte[] timer0 = {1, 1, 0, 0, 0, 0, 0};
	private long timerElapsedMs;

	/** A heater with LED, speaker and indicator, firmware 2.0. */
	public SimulatedHeater2(String address, String name) {
		this(address, name, "W31X-5.0", HeaterProfile.FIRMWARE_KEY + "-2.0", "SW-3.1");
	}

	public SimulatedHeater2(String address, String name, String hardwareRevision, String firmwareRevision,
			String softwareRevision) {
		super(address, name, hardwareRevision, firmwareRevision, softwareRevision);
		for (int i = 0; i < PRESET_COUNT; i++) {
			presetValues[i] = filled(channelValues.length, 0xff); // empty slot
			presetNames[i] = new byte[0];
		}
		for (int i = 0; i < channelNames.length; i++) channelNames[i] = new byte[0];
	}

	private static byte[] filled(int length, int value) {
		byte[] b = new byte[length];
		Arrays.fill(b, (byte) value);
		return b;
	}

	// ---------------------------------------------------------------- state (panel, sensors)

	public boolean isSwinging() {
		return (channelValues[0] & 0x01) != 0;
	}

	public int getPower() {
		return channelValues[1] & 0xff;
	}

	/** Heat level set on the heater itself; reported to the app as an unsolicited channel value. */
	public void setPower(int power) {
		channelValues[1] = (byte) power;
		notifyValue(NotificationCharacteristic.uuid, channelReply(1, 1, 0));
	}

	/** ARGB colour of the LED (0xff000000 = off) and its effect level. */
	public int getLedColor() {
		return 0xff000000 | ((channelValues[3] & 0xff) << 16) | ((channelValues[4] & 0xff) << 8) | (channelValues[5] & 0xff);
	}

	public int getLedLevel() {
		return channelValues[2] & 0xff;
	}

	public int getVolume() {
		return channelValues[6] & 0xff;
	}

	public boolean isMusicOn() {
		return (channelValues[0] & 0x02) != 0;
	}

	/** Music switched on the heater itself; reported to the app as an unsolicited channel value. */
	public void setMusicOn(boolean on) {
		channelValues[0] = (byte) (on ? channelValues[0] | 0x02 : channelValues[0] & ~0x02);
		notifyValue(NotificationCharacteristic.uuid, channelReply(0, 0, 0));
	}

	/** Remaining seconds of the switch-off timer (0 = none). */
	public int getTimerSeconds() {
		return (timer0[3] & 0xff) | ((timer0[4] & 0xff) << 8) | ((timer0[5] & 0xff) << 16) | ((timer0[6] & 0xff) << 24);
	}

	public String getPresetName(int index) {
		return new String(presetNames[index]);
	}

	/** The security word as the app reads it now. */
	public int getSecurityFlags() {
		int s = 0;
		if (password != null && !superVerified && !adminVerified) s |= SECURITY_BUSY;
		if (adminVerified) s |= SECURITY_VALID;
		if (superVerified) s |= SECURITY_READY;
		if (engineerMode) s |= SECURITY_ENGINEER;
		if (securityLevel) s |= SECURITY_LEVEL;
		return s;
	}

	public boolean isIndicatorOn() {
		return indicatorOn;
	}

	/** Sensor 0 goes to 1 and is notified. */
	@Override
	protected void notifyTilt() {
		notifyValue(NotificationCharacteristic.uuid, sensorReply(0, 0));
	}

	// ---------------------------------------------------------------- GATT

	@Override
	protected UUID getServiceUuid() {
		return DeviceService.serviceUuid;
	}

	@Override
	protected List<BluetoothGattService> createServices() {
		int r = BluetoothGattCharacteristic.PROPERTY_READ;
		int w = BluetoothGattCharacteristic.PROPERTY_WRITE;
		BluetoothGattService s = new BluetoothGattService(DeviceService.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(s, BasicInformationCharacteristic.uuid, r);
		addCharacteristic(s, ChannelValueCharacteristic.uuid, w);
		addCharacteristic(s, ChannelDefinitionCharacteristic.uuid, r);
		addCharacteristic(s, ChannelNameCharacteristic.uuid, w);
		addCharacteristic(s, PresetValueCharacteristic.uuid, w);
		addCharacteristic(s, PresetNameCharacteristic.uuid, w);
		addCharacteristic(s, GroupValueCharacteristic.uuid, w);
		addCharacteristic(s, GroupNameCharacteristic.uuid, w);
		addCharacteristic(s, TimerCharacteristic.uuid, w);
		addCharacteristic(s, NotificationCharacteristic.uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		addCharacteristic(s, SensorCharacteristic.uuid, w);
		BluetoothGattService config = new BluetoothGattService(ConfigService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(config, ConfigCharacteristic.uuid, r | w);
		BluetoothGattService security = new BluetoothGattService(GattUuids.SECURITY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(security, SecurityRequest.SECURITY_CHARACTERISTIC, r | w);
		BluetoothGattService passwords = new BluetoothGattService(
				com.zalrirel.android.lock.engine.ble.profile.device.DeviceService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(passwords, AdminPasswordCharacteristic.CHARACTERISTIC_UUID, r | w);
		addCharacteristic(passwords, SuperPasswordCharacteristic.CHARACTERISTIC_UUID, w);
		addCharacteristic(passwords, NameCharacteristic.CHARACTERISTIC_UUID, w);
		addCharacteristic(passwords, PasswordStateCharacteristic.CHARACTERISTIC_UUID, r);
		List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
		list.add(s);
		list.add(config);
		list.add(security);
		list.add(passwords);
		return list;
	}

	@Override
	protected void onLinkDown() {
		superVerified = false;
		adminVerified = false;
		passwordWriteFailed = false;
		stagedPassword = null;
	}

	@Override
	protected void onTick() {
		int seconds = getTimerSeconds();
		if (timer0[0] != 1 || seconds <= 0) {
			timerElapsedMs = 0;
			return;
		}
		timerElapsedMs += TICK_MS;
		if (timerElapsedMs < 1000) return;
		timerElapsedMs = 0;
		seconds--;
		putSeconds(seconds);
		if (seconds == 0) {
			// the timer sets its channel to its value (the heat level to 0) and tells the app
			int channel = timer0[1] & 0xff;
			if (channel < channelValues.length) {
				channelValues[channel] = timer0[2];
				notifyValue(NotificationCharacteristic.uuid, channelReply(channel, channel, 0));
			}
		}
		if (seconds % 60 == 0) notifyValue(NotificationCharacteristic.uuid, timerReply(0));
	}

	private void putSeconds(int seconds) {
		timer0[3] = (byte) seconds;
		timer0[4] = (byte) (seconds >> 8);
		timer0[5] = (byte) (seconds >> 16);
		timer0[6] = (byte) (seconds >> 24);
	}

	@Override
	protected byte[] readValue(BluetoothGattCharacteristic c) {
		UUID u = c.getUuid();
		if (u.equals(BasicInformationCharacteristic.uuid)) {
			// layout 1: version, unused, device type, sub type, rated power, hardware and
			// firmware revision, battery, uptime, temperature, mode, status
			return new byte[] {1, 0, 2, 1, 20, 50, 20, (byte) 0xff, 0, 25, 0, 0};
		} else if (u.equals(ChannelDefinitionCharacteristic.uuid)) {
			byte[] b = new byte[2 + CHANNEL_DEFINITIONS.length];
			b[0] = 0;
			b[1] = (byte) (CHANNEL_DEFINITIONS.length - 1);
			System.arraycopy(CHANNEL_DEFINITIONS, 0, b, 2, CHANNEL_DEFINITIONS.length);
			return b;
		} else if (u.equals(ConfigCharacteristic.uuid)) {
			return new byte[] {(byte) (CAPABILITIES | (indicatorOn ? CONFIG_INDICATOR : 0)), (byte) tiltSensitivityRaw};
		} else if (u.equals(SecurityRequest.SECURITY_CHARACTERISTIC)) {
			return uint16(getSecurityFlags());
		} else if (u.equals(PasswordStateCharacteristic.CHARACTERISTIC_UUID)) {
			int s = (password != null ? STATE_PASSWORD_SET : 0) | (adminVerified ? STATE_ADMIN_VERIFIED : 0)
					| (superVerified ? STATE_SUPER_VERIFIED : 0) | (passwordWriteFailed ? STATE_WRITE_FAILED : 0);
			return new byte[] {(byte) s};
		} else if (u.equals(AdminPasswordCharacteristic.CHARACTERISTIC_UUID)) {
			return new byte[] {(byte) (password != null ? 1 : 0)}; // holds an admin password
		}
		return null;
	}

	@Override
	protected int writeValue(BluetoothGattCharacteristic c, byte[] value) {
		UUID u = c.getUuid();
		if (value.length == 0) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
		if (u.equals(ConfigCharacteristic.uuid)) {
			if (value.length > 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
			indicatorOn = (value[0] & CONFIG_INDICATOR) != 0;
			if ((value[0] & CONFIG_RESET_TILT) != 0 && tilted) {
				tilted = false;
				notifyValue(NotificationCharacteristic.uuid, sensorReply(0, 0));
			}
			if (value.length == 2) tiltSensitivityRaw = value[1] & 0xff;
		} else if (u.equals(SecurityRequest.SECURITY_CHARACTERISTIC)) {
			if (value.length != 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
			int flags = uint16(value, 0);
			engineerMode = (flags & SECURITY_ENGINEER) != 0;
			securityLevel = (flags & SECURITY_LEVEL) != 0;
		} else if (u.equals(SuperPasswordCharacteristic.CHARACTERISTIC_UUID)) {
			writeSuperPassword(value);
		} else if (u.equals(AdminPasswordCharacteristic.CHARACTERISTIC_UUID)) {
			writeAdminPassword(value);
		} else if (u.equals(NameCharacteristic.CHARACTERISTIC_UUID)) {
			NameCharacteristic n = new NameCharacteristic();
			n.setValue(value);
			setName(n.getStringValue());
		} else if (u.equals(ChannelValueCharacteristic.uuid)) {
			return writeChannelValue(value);
		} else if (u.equals(ChannelNameCharacteristic.uuid)) {
			int ch = value[0] & 0xff;
			if (ch >= channelNames.length) return BluetoothGatt.GATT_INVALID_OFFSET;
			if (value.length > 1) channelNames[ch] = Arrays.copyOfRange(value, 1, value.length);
			else reply(TYPE_CHANNEL_NAME, 0, concat(new byte[] {(byte) ch}, channelNames[ch]));
		} else if (u.equals(PresetValueCharacteristic.uuid)) {
			return writePresetValue(value);
		} else if (u.equals(PresetNameCharacteristic.uuid)) {
			int p = value[0] & 0xff;
			if (p >= PRESET_COUNT) return BluetoothGatt.GATT_INVALID_OFFSET;
			if (value.length > 1) presetNames[p] = Arrays.copyOfRange(value, 1, value.length);
			else reply(TYPE_PRESET_NAME, 0, concat(new byte[] {(byte) p}, presetNames[p]));
		} else if (u.equals(GroupValueCharacteristic.uuid)) {
			writeGroupValue(value);
		} else if (u.equals(GroupNameCharacteristic.uuid)) {
			int g = value[0] & 0xff;
			if (value.length > 1) groupNames.put(g, Arrays.copyOfRange(value, 1, value.length));
			else reply(TYPE_GROUP_NAME, 0, concat(new byte[] {(byte) g}, groupName(g)));
		} else if (u.equals(TimerCharacteristic.uuid)) {
			int t = value[0] & 0x1f;
			if (t != 0) return BluetoothGatt.GATT_INVALID_OFFSET;
			if ((value[0] & TimerCharacteristic.VALUES) != 0) {
				if (value.length != 1 + timer0.length) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
				System.arraycopy(value, 1, timer0, 0, timer0.length);
				timerElapsedMs = 0;
			} else {
				notifyValueNow(NotificationCharacteristic.uuid, timerReply(0));
			}
		} else if (u.equals(SensorCharacteristic.uuid)) {
			if (value.length != 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
			notifyValueNow(NotificationCharacteristic.uuid, sensorReply(value[0], value[1]));
		} else {
			return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
		}
		return BluetoothGatt.GATT_SUCCESS;
	}

	/**
	 * Verify: the link is super-verified when the text is the heater's password. New: allowed
	 * when the heater has no password or the link is super-verified; the text is kept for the
	 * admin password that follows. A refused write sets the failure bit of the password state.
	 */
	private void writeSuperPassword(byte[] value) {
		String text = passwordText(value);
		SuperPasswordCharacteristic create = new SuperPasswordCharacteristic();
		create.setNewPassword("");
		SuperPasswordCharacteristic verify = new SuperPasswordCharacteristic();
		verify.setVerifyPassword("");
		if (value[0] == create.getValue()[0]) {
			superVerified = password == null || superVerified;
			stagedPassword = superVerified ? text : null;
		} else if (value[0] == verify.getValue()[0]) {
			superVerified = password != null && password.equals(text);
		}
		passwordWriteFailed = !superVerified;
	}

	/** Verify: admin-verified when the text is the password. New: after the super password of the same text, it becomes the password. */
	private void writeAdminPassword(byte[] value) {
		String text = passwordText(value);
		AdminPasswordCharacteristic create = new AdminPasswordCharacteristic();
		create.setNewPassword("");
		AdminPasswordCharacteristic verify = new AdminPasswordCharacteristic();
		verify.setVerifyPassword("");
		if (value[0] == create.getValue()[0]) {
			adminVerified = superVerified && text.equals(stagedPassword);
			if (adminVerified) password = text;
		} else if (value[0] == verify.getValue()[0]) {
			adminVerified = password != null && password.equals(text);
		}
		passwordWriteFailed = !adminVerified;
	}

	private static String passwordText(byte[] value) {
		return new String(Arrays.copyOfRange(value, 1, value.length));
	}

	/** [start, end] asks for values, [start, end, values...] sets them; both are answered with the values. */
	private int writeChannelValue(byte[] value) {
		if (value.length < 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
		ChannelValueCharacteristic request = new ChannelValueCharacteristic(value.clone());
		int start = request.getChannelStart();
		int end = request.getChannelEnd();
		if (start < 0 || end < start || end >= channelValues.length) return BluetoothGatt.GATT_INVALID_OFFSET;
		if (value.length > 2) {
			System.arraycopy(request.getValues(), 0, channelValues, start, request.getValues().length);
		}
		// more values than fit in one notification come in two, each with the full range
		int count = end - start + 1;
		if (count <= MAX_CHANNEL_VALUES_PER_NOTIFICATION) {
			notifyValueNow(NotificationCharacteristic.uuid, channelReply(start, end, 0));
		} else {
			int first = count / 2;
			notifyValueNow(NotificationCharacteristic.uuid, concat(new byte[] {TYPE_CHANNEL_VALUE, 0, (byte) start, (byte) end},
					Arrays.copyOfRange(channelValues, start, start + first)));
			notifyValueNow(NotificationCharacteristic.uuid, concat(new byte[] {TYPE_CHANNEL_VALUE, 1, (byte) start, (byte) end},
					Arrays.copyOfRange(channelValues, start + first, end + 1)));
		}
		return BluetoothGatt.GATT_SUCCESS;
	}

	/** The first byte holds a 3-bit request type and a 5-bit preset index (PresetValueCharacteristic). */
	private int writePresetValue(byte[] value) {
		PresetValueCharacteristic request = new PresetValueCharacteristic(value.clone());
		int type = request.getType();
		int p = request.getIndex();
		if (type == PresetValueCharacteristic.INDEX1) { // preset in use
			reply(TYPE_PRESET_VALUE, 0, new byte[] {presetInUse == NO_PRESET ? (byte) 0xff : (byte) (PresetValueCharacteristic.INDEX1 | presetInUse)});
			return BluetoothGatt.GATT_SUCCESS;
		}
		if (type == PresetValueCharacteristic.INDEX2) { // setup state, one byte per slot
			byte[] state = new byte[PRESET_COUNT];
			for (int i = 0; i < PRESET_COUNT; i++) state[i] = (byte) (isEmpty(presetValues[i]) ? 0 : 1);
			reply(TYPE_PRESET_VALUE, 0, concat(new byte[] {(byte) PresetValueCharacteristic.INDEX2}, state));
			return BluetoothGatt.GATT_SUCCESS;
		}
		if (p >= PRESET_COUNT) return BluetoothGatt.GATT_INVALID_OFFSET;
		if (type == PresetValueCharacteristic.INDEX0) { // read the slot
			byte[] values = presetValues[p];
			if (values.length <= MAX_PRESET_VALUES_PER_NOTIFICATION) {
				reply(TYPE_PRESET_VALUE, 0, concat(new byte[] {(byte) p}, values));
			} else {
				int first = values.length / 2;
				reply(TYPE_PRESET_VALUE, 0, concat(new byte[] {(byte) p}, Arrays.copyOfRange(values, 0, first)));
				reply(TYPE_PRESET_VALUE, 1, concat(new byte[] {(byte) p}, Arrays.copyOfRange(values, first, values.length)));
			}
		} else if (type == PresetValueCharacteristic.SELECT) { // apply the slot
			applyPreset(p, 0, channelValues.length);
		} else if (type == PresetValueCharacteristic.COMMAND) { // save the channel values into the slot
			presetValues[p] = channelValues.clone();
		} else if (type == PresetValueCharacteristic.VALUES) { // set the slot
			if (value.length != 1 + channelValues.length) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
			presetValues[p] = Arrays.copyOfRange(value, 1, value.length);
			if (isEmpty(presetValues[p]) && presetInUse == p) presetInUse = NO_PRESET;
		} else {
			return BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED;
		}
		return BluetoothGatt.GATT_SUCCESS;
	}

	/**
	 * Type 0x00 asks for the group's values; 0x80 applies the preset given in the next byte
	 * (group 17: to the colour LED); 0xA0 sets the group's state (0 switches its channels off);
	 * 0x40 stores the group's value bytes.
	 */
	private void writeGroupValue(byte[] value) {
		GroupValueCharacteristic request = new GroupValueCharacteristic(value.clone());
		int g = request.getGroupIndex();
		switch (request.getType()) {
			case 0x00:
				reply(TYPE_GROUP_VALUE, 0, concat(new byte[] {(byte) g}, groupValue(g)));
				break;
			case 0x80:
				if (value.length == 2) {
					if (g == COLOR_GROUP) applyPreset(value[1] & 0xff, COLOR_OFFSET, COLOR_LENGTH);
					else applyPreset(value[1] & 0xff, 0, channelValues.length);
				}
				break;
			case 0xa0:
				if (value.length == 2 && value[1] == 0) {
					if (g == COLOR_GROUP) Arrays.fill(channelValues, COLOR_OFFSET, COLOR_OFFSET + COLOR_LENGTH, (byte) 0);
					else Arrays.fill(channelValues, (byte) 0);
					presetInUse = NO_PRESET;
				}
				break;
			case 0x40:
				groupValues.put(g, Arrays.copyOfRange(value, 1, value.length));
				break;
		}
	}

	private void applyPreset(int p, int offset, int length) {
		if (p >= PRESET_COUNT || isEmpty(presetValues[p])) return;
		System.arraycopy(presetValues[p], offset, channelValues, offset, length);
		presetInUse = p;
	}

	private byte[] groupValue(int g) {
		byte[] v = groupValues.get(g);
		if (v != null) return v;
		return new byte[] {(byte) (g == COLOR_GROUP && presetInUse != NO_PRESET ? presetInUse : 0xff)};
	}

	private byte[] groupName(int g) {
		byte[] n = groupNames.get(g);
		return n == null ? new byte[0] : n;
	}

	private byte[] channelReply(int start, int end, int seq) {
		return concat(new byte[] {TYPE_CHANNEL_VALUE, (byte) seq, (byte) start, (byte) end},
				Arrays.copyOfRange(channelValues, start, end + 1));
	}

	private byte[] timerReply(int t) {
		return concat(new byte[] {TYPE_TIMER, 0, (byte) t}, timer0);
	}

	/** Sensor channel 0 is the tilt switch (1 = tilted); other channels read 0. */
	private byte[] sensorReply(int start, int end) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(TYPE_SENSOR);
		out.write(0);
		out.write(start);
		out.write(end);
		for (int i = start; i <= end; i++) out.write(i == 0 && tilted ? 1 : 0);
		return out.toByteArray();
	}

	/** An answer to a request: sent before the write response, as the app's tasks require. */
	private void reply(int type, int seq, byte[] payload) {
		notifyValueNow(NotificationCharacteristic.uuid, concat(new byte[] {(byte) type, (byte) seq}, payload));
	}

	private static boolean isEmpty(byte[] values) {
		for (byte b : values) if (b != (byte) 0xff) return false;
		return true;
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}
}
