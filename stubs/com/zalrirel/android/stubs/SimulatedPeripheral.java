package com.zalrirel.android.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.identify.IdentifyCharacteristic;
import com.zalrirel.android.ble.identify.OadBlockCharacteristic;
import com.zalrirel.android.ble.identify.OadService;
import com.zalrirel.android.ble.core.profile.service.deviceinfo.DeviceInfoService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the radio side of the vendor's BLE devices (the heaters are such devices): a
 * peripheral on Robolectric's Bluetooth shadows. It advertises its service UUID and name to the
 * app's LE scan callbacks, accepts the app's GATT connection, installs its GATT table, answers
 * reads from the subclass's state, applies writes, sends notifications once the app has enabled
 * them, broadcasts bond changes, and keeps the Device Information and TI OAD services that all
 * these devices carry (revision strings, image identify and block transfer).
 * Everything runs on the main looper, so a test moves it on with the looper (idle / idleFor).
 */
public abstract class SimulatedPeripheral {
	/** TI OAD image-identify characteristic and block characteristic (ble.identify). */
	private static final UUID IDENTIFY_UUID = IdentifyCharacteristic.IDENTIFY_UUID;
	private static final UUID BLOCK_UUID = OadBlockCharacteristic.CHARACTERISTIC_UUID;
	protected static final long TICK_MS = 100;
	private static final long ADVERTISING_INTERVAL_MS = 500;
	private static final long CONNECT_DELAY_MS = 50;
	private static final long REBOOT_DELAY_MS = 500;

	protected final Handler handler = new Handler(Looper.getMainLooper());
	private final BluetoothDevice device;
	private final String address;
	private String name;
	private byte[] manufacturerData;
	private int rssi = -60;

	private boolean powered;
	private boolean ticking;
	private long ticks;
	private int lastBondState = BluetoothDevice.BOND_NONE;
	private boolean pairable = true;

	// the current link
	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	private boolean connected;
	private Integer dropStatus;
	private final List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
	private final Set<UUID> notifying = new HashSet<UUID>();
	private final List<Object[]> afterWrite = new ArrayList<Object[]>();
	private boolean inWrite;

	// Device Information strings
	private String hardwareRevision;
	private String firmwareRevision;
	private String softwareRevision;

	// TI OAD: the running image and an image being received
	private int imageVersion;
	private int imageLength;
	private int newImageVersion, newImageLength, expectedBlocks, nextBlock = -1;
	private int firmwareUpdates;

	protected SimulatedPeripheral(String address, String name, String hardwareRevision,
			String firmwareRevision, String softwareRevision) {
		this.address = address;
		this.hardwareRevision = hardwareRevision;
		this.firmwareRevision = firmwareRevision;
		this.softwareRevision = softwareRevision;
		// image A of the firmware in the revision string (version = tenths << 1, bit 0 = slot), 2 KiB
		this.imageVersion = Math.round(revisionNumber(firmwareRevision) * 10) << 1;
		this.imageLength = 512;
		device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		setName(name);
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_LE);
		shadow.setBondState(BluetoothDevice.BOND_NONE);
		shadow.setCreatedBond(true); // accepts pairing (just works)
		shadow.setGattConnectionInterceptor(this::onNewGattConnection);
	}

	// ---------------------------------------------------------------- public API

	/** Switches the device on: it advertises until it is connected, and accepts a connection. */
	public void powerOn() {
		powered = true;
		if (!ticking) {
			ticking = true;
			handler.post(tick);
		}
	}

	/** Switches the device off: it stops advertising and drops a link it has (link loss, status 8). */
	public void powerOff() {
		powered = false;
		dropLink(8);
	}

	/** Drops the current link from the device side with the given GATT status (19 = remote user terminated). */
	public void dropLink(int status) {
		if (connected && gatt != null) {
			dropStatus = status;
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	public boolean isConnected() {
		return connected;
	}

	public BluetoothDevice getDevice() {
		return device;
	}

	public String getAddress() {
		return address;
	}

	public String getName() {
		return name;
	}

	/** Sets the advertised (GAP) name, as a rename by the app does. */
	public void setName(String name) {
		this.name = name;
		shadowOf(device).setName(name);
	}

	/** Whether the device accepts a new pairing: when it does not, the system's createBond returns false. */
	public void setPairable(boolean pairable) {
		this.pairable = pairable;
		if (device.getBondState() == BluetoothDevice.BOND_NONE) shadowOf(device).setCreatedBond(pairable);
	}

	/** Signal strength seen by scans and by the app's RSSI reads. */
	public void setRssi(int rssi) {
		this.rssi = rssi;
		if (gatt != null) shadowOf(gatt).setRssi(rssi);
	}

	public String getFirmwareRevision() {
		return firmwareRevision;
	}

	/** Version of the running OAD image; bit 0 is the image type (0 = A, 1 = B). */
	public int getImageVersion() {
		return imageVersion;
	}

	/** How many complete images the device has taken since it was made. */
	public int getFirmwareUpdateCount() {
		return firmwareUpdates;
	}

	/** Manufacturer-specific data (AD type 0xFF) the advertisement carries after the name; null for none. */
	public void setManufacturerData(byte[] data) {
		manufacturerData = data;
	}

	/**
	 * The advertisement the device sends: flags, the complete list of 128-bit service UUIDs, the
	 * name and any manufacturer data.
	 */
	private byte[] getAdvertisement() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A real legacy advertisement holds at most 31 bytes, but this record is never cut. Flags
		// take 3 bytes and the 128-bit UUID list 18, so on a real device 10 bytes are left: a name
		// of at most 8 bytes (one length byte and one type byte), and no room for manufacturer
		// data. Here a longer name and any data are sent whole.
		out.write(2);
		out.write(0x01);
		out.write(0x06);
		out.write(17);
		out.write(0x07);
		out.write(toLittleEndian(getServiceUuid()), 0, 16);
		byte[] n = name == null ? new byte[0] : name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		out.write(n.length + 1);
		out.write(0x09);
		out.write(n, 0, n.length);
		if (manufacturerData != null) {
			out.write(manufacturerData.length + 1);
			out.write(0xFF);
			out.write(manufacturerData, 0, manufacturerData.length);
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- heater state both types keep

	/** The password kept by the heater (null = none set, the app then asks for a new one). */
	protected String password;
	/** Raw tilt sensitivity as stored: 0 = off, valid 60..159 (percent = 160 - raw). */
	protected int tiltSensitivityRaw = 160 - 50; // 50 %
	protected boolean tilted;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getTiltSensitivityRaw() {
		return tiltSensitivityRaw;
	}

	public void setTiltSensitivityRaw(int raw) {
		tiltSensitivityRaw = raw;
	}

	public boolean isTilted() {
		return tilted;
	}

	/** Tips the heater over: with tilt detection on (sensitivity not 0) the tilt is set and notified. */
	public void tilt() {
		if (tiltSensitivityRaw != 0 && !tilted) {
			tilted = true;
			notifyTilt();
		}
	}

	// ---------------------------------------------------------------- subclass hooks

	/** Notifies the app of a tilt as this heater type does. */
	protected abstract void notifyTilt();

	/** The service UUID the device advertises. */
	protected abstract UUID getServiceUuid();

	/** The device's own services (Device Information and OAD are added by this class). */
	protected abstract List<BluetoothGattService> createServices();

	/** The value of a readable characteristic of the device's own services, from its state. */
	protected abstract byte[] readValue(BluetoothGattCharacteristic c);

	/** Applies a write to a characteristic of the device's own services; returns the GATT status. */
	protected abstract int writeValue(BluetoothGattCharacteristic c, byte[] value);

	/** Whether the device has the OAD service (a legacy CSR heater has none). */
	protected boolean hasOadService() {
		return true;
	}

	/** The link went down; per-link state (authorisation, notifications) ends here. */
	protected void onLinkDown() {
	}

	/** Called every TICK_MS while the device is powered. */
	protected void onTick() {
	}

	// ---------------------------------------------------------------- helpers for subclasses

	protected static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service, UUID uuid, int properties) {
		int permissions = 0;
		if ((properties & BluetoothGattCharacteristic.PROPERTY_READ) != 0)
			permissions |= BluetoothGattCharacteristic.PERMISSION_READ;
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0)
			permissions |= BluetoothGattCharacteristic.PERMISSION_WRITE;
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, permissions);
		if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
			c.addDescriptor(new BluetoothGattDescriptor(GattRequest.CLIENT_CHARACTERISTIC_CONFIG,
					BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		}
		// the shadow answers a read only when the value is not null; the real value comes from readValue
		c.setValue(new byte[0]);
		service.addCharacteristic(c);
		return c;
	}

	/**
	 * Sends a notification of the characteristic if the app enabled it on this link. Called
	 * while a write is being applied, it is sent right after the write response.
	 */
	protected void notifyValue(UUID characteristicUuid, byte[] value) {
		if (inWrite) {
			afterWrite.add(new Object[] {characteristicUuid, value});
		} else {
			sendNotification(characteristicUuid, value);
		}
	}

	/** Sends a notification now, even while a write is being applied (before its write response). */
	protected void notifyValueNow(UUID characteristicUuid, byte[] value) {
		sendNotification(characteristicUuid, value);
	}

	protected boolean isNotifying(UUID characteristicUuid) {
		return connected && notifying.contains(characteristicUuid);
	}

	protected static byte[] uint16(int value) {
		return new byte[] {(byte) (value & 0xff), (byte) ((value >> 8) & 0xff)};
	}

	protected static int uint16(byte[] b, int offset) {
		return (b[offset] & 0xff) | ((b[offset + 1] & 0xff) << 8);
	}

	// ---------------------------------------------------------------- plumbing

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!powered && !connected) {
				ticking = false;
				return;
			}
			ticks++;
			catchUpBackgroundLoopers();
			checkBondState();
			if (powered && !connected && (ticks * TICK_MS) % ADVERTISING_INTERVAL_MS == 0) {
				advertise();
			}
			if (powered) onTick();
			handler.postDelayed(this, TICK_MS);
		}
	};

	/**
	 * Runs what the app's background loopers (its scanner has its own thread) have due at the
	 * simulated time, as their threads would have done in real time: else the device advertises
	 * to a scan state that lags the clock (a scan already started is missed, a stopped one still
	 * hears it), however slow the machine.
	 */
	private static void catchUpBackgroundLoopers() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper == Looper.getMainLooper() || !looper.getThread().isAlive() || shadowOf(looper).isIdle()) continue;
			try {
				shadowOf(looper).idle();
			} catch (IllegalStateException e) {
				// the looper has quit meanwhile
			}
		}
	}

	/** Delivers one advertisement to every LE scan the app has running. */
	private void advertise() {
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) return;
		byte[] record = getAdvertisement();
		// Only callbacks registered through the legacy LeScanCallback API hear the device. Scans
		// started through BluetoothLeScanner with a ScanCallback get nothing here, unlike a real
		// advertiser, whose packets reach every active scan.
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(adapter.getLeScanCallbacks())) {
			callback.onLeScan(device, rssi, record);
		}
	}

	/** Pairing is done by the shadow at once; the system's bond broadcast is sent from here. */
	private void checkBondState() {
		int state = device.getBondState();
		// The bond broadcast goes out only at a tick, up to TICK_MS after the state changed, and
		// not at all while the device is off and unconnected (ticking has stopped). Android
		// broadcasts each bond change as it happens.
		if (state != lastBondState) {
			Intent intent = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
			intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			intent.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state);
			intent.putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, lastBondState);
			lastBondState = state;
			RuntimeEnvironment.getApplication().sendBroadcast(intent);
		}
		// a removed bond can be made again while the device is pairable
		if (state == BluetoothDevice.BOND_NONE) shadowOf(device).setCreatedBond(pairable);
	}

	private void onNewGattConnection(final BluetoothGatt newGatt) {
		if (connected) linkDown();
		final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
		gatt = newGatt;
		appCallback = shadowGatt.getGattCallback();
		shadowGatt.setGattCallback(new Link(newGatt, appCallback));
		shadowGatt.setRssi(rssi);
		services.clear();
		services.addAll(createServices());
		services.add(createDeviceInfoService());
		if (hasOadService()) services.add(createOadService());
		for (BluetoothGattService s : services) {
			shadowGatt.addDiscoverableService(s);
			for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
				if ((c.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0)
					shadowGatt.allowCharacteristicNotification(c);
			}
		}
		// a direct connection to a powered device comes up a moment later; an off device never answers
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (powered && gatt == newGatt && !shadowGatt.isClosed() && !connected) {
					shadowGatt.notifyConnection(address);
				}
			}
		}, CONNECT_DELAY_MS);
	}

	private void linkDown() {
		connected = false;
		notifying.clear();
		afterWrite.clear();
		nextBlock = -1;
		onLinkDown();
	}

	private void sendNotification(UUID characteristicUuid, byte[] value) {
		if (!isNotifying(characteristicUuid)) return;
		BluetoothGattCharacteristic c = findCharacteristic(characteristicUuid);
		if (c == null) return;
		c.setValue(value);
		appCallback.onCharacteristicChanged(gatt, c, value);
	}

	private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
		for (BluetoothGattService s : services) {
			BluetoothGattCharacteristic c = s.getCharacteristic(uuid);
			if (c != null) return c;
		}
		return null;
	}

	/** The app's callback seen through the device: reads and writes reach the device's state here. */
	private class Link extends BluetoothGattCallback {
		private final BluetoothGatt linkGatt;
		private final BluetoothGattCallback app;

		Link(BluetoothGatt linkGatt, BluetoothGattCallback app) {
			this.linkGatt = linkGatt;
			this.app = app;
		}

		private boolean current() {
			return linkGatt == gatt;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (current()) {
				if (newState == BluetoothGatt.STATE_CONNECTED) {
					connected = true;
				} else if (newState == BluetoothGatt.STATE_DISCONNECTED && connected) {
					if (dropStatus != null) {
						status = dropStatus;
						dropStatus = null;
					}
					linkDown();
				}
			}
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
			byte[] v = read(c);
			if (v == null) {
				app.onCharacteristicRead(g, c, c.getValue(), BluetoothGatt.GATT_READ_NOT_PERMITTED);
			} else {
				c.setValue(v);
				app.onCharacteristicRead(g, c, v, BluetoothGatt.GATT_SUCCESS);
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] v = read(c);
			if (v != null) c.setValue(v);
			app.onCharacteristicRead(g, c, v == null ? BluetoothGatt.GATT_READ_NOT_PERMITTED : BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue();
			inWrite = true;
			int result;
			try {
				result = write(c, value == null ? new byte[0] : value);
			} finally {
				inWrite = false;
			}
			app.onCharacteristicWrite(g, c, result);
			List<Object[]> pending = new ArrayList<Object[]>(afterWrite);
			afterWrite.clear();
			for (Object[] n : pending) sendNotification((UUID) n[0], (byte[]) n[1]);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (current() && GattRequest.CLIENT_CHARACTERISTIC_CONFIG.equals(d.getUuid())) {
				byte[] v = d.getValue();
				UUID c = d.getCharacteristic().getUuid();
				if (v != null && v.length > 0 && (v[0] & 0x03) != 0) notifying.add(c);
				else notifying.remove(c);
			}
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status, byte[] value) {
			app.onDescriptorRead(g, d, status, value);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
			app.onReadRemoteRssi(g, r, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}
	}

	private byte[] read(BluetoothGattCharacteristic c) {
		UUID service = c.getService().getUuid();
		if (service.equals(DeviceInfoService.SERVICE_UUID)) {
			String s = null;
			if (c.getUuid().equals(DeviceInfoService.HARDWARE_REVISION_UUID)) s = hardwareRevision;
			else if (c.getUuid().equals(DeviceInfoService.FIRMWARE_REVISION_UUID)) s = firmwareRevision;
			else if (c.getUuid().equals(DeviceInfoService.SOFTWARE_REVISION_UUID)) s = softwareRevision;
			return s == null ? null : s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		}
		if (service.equals(OadService.SERVICE_UUID)) return null;
		return readValue(c);
	}

	private int write(BluetoothGattCharacteristic c, byte[] value) {
		if (c.getService().getUuid().equals(OadService.SERVICE_UUID)) {
			if (c.getUuid().equals(IDENTIFY_UUID)) identify(value);
			else if (c.getUuid().equals(BLOCK_UUID)) block(value);
			return BluetoothGatt.GATT_SUCCESS;
		}
		return writeValue(c, value);
	}

	// ---------------------------------------------------------------- Device Information and OAD

	private static BluetoothGattService createDeviceInfoService() {
		BluetoothGattService s = new BluetoothGattService(DeviceInfoService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		addCharacteristic(s, DeviceInfoService.HARDWARE_REVISION_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
		addCharacteristic(s, DeviceInfoService.FIRMWARE_REVISION_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
		addCharacteristic(s, DeviceInfoService.SOFTWARE_REVISION_UUID, BluetoothGattCharacteristic.PROPERTY_READ);
		return s;
	}

	private static BluetoothGattService createOadService() {
		BluetoothGattService s = new BluetoothGattService(OadService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		int props = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY;
		addCharacteristic(s, IDENTIFY_UUID, props);
		addCharacteristic(s, BLOCK_UUID, props);
		return s;
	}

	private byte[] imageHeader() {
		byte[] h = new byte[8];
		System.arraycopy(uint16(imageVersion), 0, h, 0, 2);
		System.arraycopy(uint16(imageLength), 0, h, 2, 2);
		return h;
	}

	/**
	 * One byte asks about an image slot (0 = A, 1 = B): the device answers with its running
	 * image's header when that slot is not the one it runs. Twelve bytes are the header of a new
	 * image: taken when of the other type, then block 0 is requested; a rejected header is
	 * answered with the running image's header.
	 */
	private void identify(byte[] value) {
		if (value.length == 1) {
			if ((value[0] & 0x01) != (imageVersion & 0x01)) notifyValue(IDENTIFY_UUID, imageHeader());
		} else if (value.length >= 4) {
			int version = uint16(value, 0);
			int length = uint16(value, 2);
			if ((version & 0x01) != (imageVersion & 0x01) && length > 0 && length % 4 == 0) {
				newImageVersion = version;
				newImageLength = length;
				expectedBlocks = length / 4;
				nextBlock = 0;
				notifyValue(BLOCK_UUID, uint16(0));
			} else {
				notifyValue(IDENTIFY_UUID, imageHeader());
			}
		}
	}

	/**
	 * An 18-byte block: 2-byte index and 16 bytes of image. The device takes blocks in order and
	 * asks for the next one; after the last one it runs the new image (it reboots, which drops
	 * the link).
	 */
	private void block(byte[] value) {
		if (nextBlock < 0 || value.length != 18) return;
		int index = uint16(value, 0);
		if (index != nextBlock) {
			notifyValue(BLOCK_UUID, uint16(nextBlock));
			return;
		}
		nextBlock++;
		notifyValue(BLOCK_UUID, uint16(nextBlock));
		if (nextBlock == expectedBlocks) {
			imageVersion = newImageVersion;
			imageLength = newImageLength;
			// the Device Information firmware revision now names the running image's version
			if (firmwareRevision != null) {
				firmwareRevision = firmwareRevision.replaceFirst("\\d+(\\.\\d+)?$", String.valueOf((imageVersion >> 1) / 10f));
			}
			firmwareUpdates++;
			nextBlock = -1;
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					dropLink(19);
				}
			}, REBOOT_DELAY_MS);
		}
	}

	/** The number after the last '-' of a revision string ("…-FW-2.0" gives 2.0), 0 when none. */
	protected static float revisionNumber(String revision) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("-(\\d+\\.?\\d*)$").matcher(revision == null ? "" : revision);
		return m.find() ? Float.parseFloat(m.group(1)) : 0f;
	}

	private static byte[] toLittleEndian(UUID uuid) {
		byte[] b = new byte[16];
		long lsb = uuid.getLeastSignificantBits();
		long msb = uuid.getMostSignificantBits();
		for (int i = 0; i < 8; i++) {
			b[i] = (byte) (lsb >>> (8 * i));
			b[8 + i] = (byte) (msb >>> (8 * i));
		}
		return b;
	}
}
