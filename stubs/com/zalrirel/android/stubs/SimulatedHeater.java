package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.heater.characteristic.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;
import com.zalrirel.android.heater.characteristic.HeaterTimerCharacteristic;
import com.zalrirel.android.heater.characteristic.NameCharacteristic;
import com.zalrirel.android.heater.characteristic.PasswordCharacteristic;
import com.zalrirel.android.heater.characteristic.PowerCharacteristic;
import com.zalrirel.android.heater.characteristic.SuperPasswordCharacteristic;
import com.zalrirel.android.heater.characteristic.SwingCharacteristic;
import com.zalrirel.android.heater.characteristic.TiltSensitivityCharacteristic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the old heater (the device the app drives as com.zalrirel.android.heater.Heater):
 * heater service 8d00 with settings 8d01, power 8d02, timer 8d03, name 8d04, super and admin
 * password 8d05/8d06, tilt sensitivity 8d09 and (models above 3.0) swing 8d10, encoded and
 * decoded with the project's heater.characteristic classes, plus Device Information and OAD.
 */
public class SimulatedHeater extends SimulatedPeripheral {
	private static final int BIT_PASSWORD_UNVERIFIED = 0x0010; // bit 4
	private static final int BIT_ADMIN_AUTHORISED = 0x0040;    // bit 6
	private static final int BIT_SUPER_VERIFIED = 0x0080;      // bit 7
	private static final int BIT_TILTED = 0x1000;              // bit 12
	private static final int BIT_INDICATOR = 0x4000;           // bit 14
	private static final long MINUTE_MS = 60000;

	private final float model;

	// device state
	private int power;
	private int timerMinutes;
	private long timerElapsedMs;
	private boolean indicatorOn = true;
	private boolean swingOn;
	private String stagedPassword;

	// per link
	private boolean superVerified;
	private boolean adminAuthorised;

	/** A W312 (hardware model 3.1: tilt and swing) with OAD firmware 2.0, no password yet. */
	public SimulatedHeater(String address, String name) {
		this(address, name, "W312-3.1", HeaterProfile.FIRMWARE_KEY + "-2.0", "SW-3.1");
	}

	/**
	 * A heater with the given Device Information strings; the number after the last '-' of the
	 * hardware revision is the model (3.0 W310, 3.1 W312, 3.2 W314, 5.0 W311T), firmware below
	 * 2 is a legacy CSR heater without OAD service.
	 */
	public SimulatedHeater(String address, String name, String hardwareRevision, String firmwareRevision,
			String softwareRevision) {
		super(address, name, hardwareRevision, firmwareRevision, softwareRevision);
		model = revisionNumber(hardwareRevision);
	}

	// ---------------------------------------------------------------- state (the heater's own panel / sensors)

	public int getPower() {
		return power;
	}

	public void setPower(int power) {
		this.power = power;
	}

	/** Remaining switch-off time in minutes (0 = no timer); counts down while the heater is powered. */
	public int getTimerMinutes() {
		return timerMinutes;
	}

	public void setTimerMinutes(int minutes) {
		timerMinutes = minutes;
		timerElapsedMs = 0;
	}

	/** The tilt bit of the settings word is notified. */
	@Override
	protected void notifyTilt() {
		notifyValue(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, settingsBytes());
	}

	public boolean isIndicatorOn() {
		return indicatorOn;
	}

	public boolean hasSwing() {
		return model > 3.0f;
	}

	public boolean isSwingOn() {
		return swingOn;
	}

	/** The settings word as the app reads it now. */
	public int getSettings() {
		int s = 0;
		if (password != null && !superVerified && !adminAuthorised) s |= BIT_PASSWORD_UNVERIFIED;
		if (adminAuthorised) s |= BIT_ADMIN_AUTHORISED;
		if (superVerified) s |= BIT_SUPER_VERIFIED;
		if (tilted) s |= BIT_TILTED;
		if (indicatorOn) s |= BIT_INDICATOR;
		return s;
	}

	// ---------------------------------------------------------------- GATT

	@Override
	protected UUID getServiceUuid() {
		return HeaterService.SERVICE_UUID;
	}

	@Override
	protected boolean hasOadService() {
		return revisionNumber(getFirmwareRevision()) >= 2.0f;
	}

	@Override
	protected List<BluetoothGattService> createServices() {
		int rw = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
		int w = BluetoothGattCharacteristic.PROPERTY_WRITE;
		BluetoothGattService s = new BluetoothGattService(HeaterService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(s, HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, rw | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
		addCharacteristic(s, PowerCharacteristic.POWER_UUID, rw);
		addCharacteristic(s, HeaterTimerCharacteristic.CHARACTERISTIC_UUID, rw);
		addCharacteristic(s, NameCharacteristic.CHARACTERISTIC_UUID, w);
		addCharacteristic(s, SuperPasswordCharacteristic.SUPER_PASSWORD_UUID, w);
		addCharacteristic(s, PasswordCharacteristic.CHARACTERISTIC_UUID, w);
		addCharacteristic(s, TiltSensitivityCharacteristic.CHARACTERISTIC_UUID, rw);
		if (hasSwing()) addCharacteristic(s, SwingCharacteristic.CHARACTERISTIC_UUID, rw);
		List<BluetoothGattService> list = new ArrayList<BluetoothGattService>();
		list.add(s);
		return list;
	}

	@Override
	protected void onLinkDown() {
		superVerified = false;
		adminAuthorised = false;
		stagedPassword = null;
	}

	@Override
	protected void onTick() {
		if (timerMinutes > 0) {
			timerElapsedMs += TICK_MS;
			if (timerElapsedMs >= MINUTE_MS) {
				timerElapsedMs = 0;
				timerMinutes--;
				if (timerMinutes == 0) power = 0; // switch-off timer ran out
			}
		}
	}

	@Override
	protected byte[] readValue(BluetoothGattCharacteristic c) {
		UUID u = c.getUuid();
		if (u.equals(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID)) {
			return settingsBytes();
		} else if (u.equals(PowerCharacteristic.POWER_UUID)) {
			PowerCharacteristic p = new PowerCharacteristic();
			p.setPower(power);
			return p.getValue();
		} else if (u.equals(HeaterTimerCharacteristic.CHARACTERISTIC_UUID)) {
			HeaterTimerCharacteristic t = new HeaterTimerCharacteristic();
			t.setTimer(timerMinutes);
			return t.getValue();
		} else if (u.equals(TiltSensitivityCharacteristic.CHARACTERISTIC_UUID)) {
			return new byte[] {(byte) tiltSensitivityRaw};
		} else if (u.equals(SwingCharacteristic.CHARACTERISTIC_UUID)) {
			SwingCharacteristic sw = new SwingCharacteristic();
			sw.setSwing(swingOn);
			return sw.getValue();
		}
		return null; // name and passwords are write-only
	}

	@Override
	protected int writeValue(BluetoothGattCharacteristic c, byte[] value) {
		UUID u = c.getUuid();
		if (u.equals(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID)) {
			if (value.length != 2) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
			HeaterSettingsCharacteristic s = new HeaterSettingsCharacteristic();
			s.setValue(value);
			indicatorOn = s.isIndicatorOn();
			// the app clears bit 12 to reset a tilt warning; it cannot set one
			if (tilted && !s.isTiltOn()) {
				tilted = false;
				notifyValue(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID, settingsBytes());
			}
		} else if (u.equals(PowerCharacteristic.POWER_UUID)) {
			PowerCharacteristic p = new PowerCharacteristic();
			p.setValue(value);
			power = p.getPower();
		} else if (u.equals(HeaterTimerCharacteristic.CHARACTERISTIC_UUID)) {
			HeaterTimerCharacteristic t = new HeaterTimerCharacteristic();
			t.setValue(value);
			setTimerMinutes(t.getTimer());
		} else if (u.equals(TiltSensitivityCharacteristic.CHARACTERISTIC_UUID)) {
			if (value.length != 1) return BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH;
			tiltSensitivityRaw = value[0] & 0xff;
		} else if (u.equals(SwingCharacteristic.CHARACTERISTIC_UUID)) {
			SwingCharacteristic sw = new SwingCharacteristic();
			sw.setValue(value);
			swingOn = sw.isSwingEnabled();
		} else if (u.equals(NameCharacteristic.CHARACTERISTIC_UUID)) {
			NameCharacteristic n = new NameCharacteristic();
			n.setValue(value);
			setName(n.getName());
		} else if (u.equals(SuperPasswordCharacteristic.SUPER_PASSWORD_UUID)) {
			writeSuperPassword(value);
		} else if (u.equals(PasswordCharacteristic.CHARACTERISTIC_UUID)) {
			writeAdminPassword(value);
		} else {
			return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
		}
		return BluetoothGatt.GATT_SUCCESS;
	}

	/**
	 * Verify: the link is super-verified when the text is the heater's password. Create: allowed
	 * when the heater has no password or the link is super-verified; the text is kept for the
	 * admin create that follows.
	 */
	private void writeSuperPassword(byte[] value) {
		String text = passwordText(value);
		if (isOp(value, superCreate())) {
			superVerified = password == null || superVerified;
			stagedPassword = superVerified ? text : null;
		} else if (isOp(value, superVerify())) {
			superVerified = password != null && password.equals(text);
		}
	}

	/**
	 * Verify: the link is admin-authorised when the text is the heater's password. Create: after
	 * a super create of the same text on this link, the text becomes the heater's password.
	 */
	private void writeAdminPassword(byte[] value) {
		String text = passwordText(value);
		if (isOp(value, adminCreate())) {
			adminAuthorised = superVerified && text.equals(stagedPassword);
			if (adminAuthorised) password = text;
		} else if (isOp(value, adminVerify())) {
			adminAuthorised = password != null && password.equals(text);
		}
	}

	private byte[] settingsBytes() {
		return uint16(getSettings());
	}

	// The operation byte that leads a password write, as the project's characteristics encode it.
	private static byte superCreate() {
		SuperPasswordCharacteristic c = new SuperPasswordCharacteristic();
		c.setNewPassword("");
		return c.getValue()[0];
	}

	private static byte superVerify() {
		SuperPasswordCharacteristic c = new SuperPasswordCharacteristic();
		c.setVerifyPassword("");
		return c.getValue()[0];
	}

	private static byte adminCreate() {
		PasswordCharacteristic c = new PasswordCharacteristic();
		c.setNewPassword("");
		return c.getValue()[0];
	}

	private static byte adminVerify() {
		PasswordCharacteristic c = new PasswordCharacteristic();
		c.setVerifyPassword("");
		return c.getValue()[0];
	}

	private static boolean isOp(byte[] value, byte op) {
		return value.length > 0 && value[0] == op;
	}

	private static String passwordText(byte[] value) {
		return value.length == 0 ? "" : new String(Arrays.copyOfRange(value, 1, value.length));
	}
}
