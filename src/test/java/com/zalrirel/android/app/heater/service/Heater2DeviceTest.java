/*
 * Tests Heater2Device through HeaterService against a simulated second-type heater. The Before
 * step powers the simulator on and registers a listener that logs each event as "code payload" and
 * answers event 10100 with password 1234. It then scans, connects, waits for state 3 and clears
 * the log, so each test sees only its own events. Each test calls a control, idles one second of
 * looper time, and checks the simulator, the device's own value and the logged event.
 */
package com.zalrirel.android.app.heater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceCallback;
import com.zalrirel.android.app.base.service.DeviceEventLog;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.device.AbstractW31xDevice;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The second heater (Heater2Device on service 8e00) through HeaterService against the simulated
 * W31x heater: connect, then each control the screens use, answered through 8e0a notifications.
 */
@RunWith(RobolectricTestRunner.class)
public class Heater2DeviceTest {
	private final List<String> events = new ArrayList<>();
	/**
	 * Read on every write, so a test can start refusing config writes after the connection is
	 * already up.
	 */
	private boolean refuseConfig;
	private final SimulatedHeater2 sim = new SimulatedHeater2("00:11:22:33:44:66", "Heater B") {
		@Override
		protected int writeValue(BluetoothGattCharacteristic c, byte[] value) {
			// Config writes are refused with GATT_WRITE_NOT_PERMITTED while the flag is set; every
			// other write goes on to the simulator.
			if (refuseConfig && c.getUuid().equals(ConfigCharacteristic.uuid)) return BluetoothGatt.GATT_WRITE_NOT_PERMITTED;
			return super.writeValue(c, value);
		}
	};
	private Heater2Device heater;
	private Heater2Device.Heater2Gatt gatt;

	private void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
	}

	/**
	 * Searches a copy of the connection's channels for the given type and index; when none
	 * matches, an AssertionError naming both fails the test.
	 */
	private <T> T channel(Class<T> type, int index) {
		for (AbstractDevice.Channel c : gatt.getChannelsCopy()) {
			if (type.isInstance(c) && c.getIndex() == index) return type.cast(c);
		}
		throw new AssertionError(type + " " + index);
	}

	@Before
	public void connect() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		HeaterService service = Robolectric.setupService(HeaterService.class);
		sim.powerOn();
		service.registerListener(new DeviceCallback() {
			public void onDeviceAdded(EngineHost h) {
			}

			public void onDeviceRemoved(EngineHost h) {
			}

			// Each event is logged as its code and payload joined by a space, for example "10701
			// 40"; the tests match these exact strings.
			public void onDeviceEvent(EngineHost h, int what, Object p) {
				events.add(what + " " + p);
				if (what == 10100) ((Heater2Device) h).createPassword("1234");
			}
		});
		service.startScan();
		heater = (Heater2Device) DeviceEventLog.waitFor(service, sim.getAddress());
		heater.connect();
		// Allows up to ten seconds of looper time for the device to reach state 3, stopping early
		// once it does.
		for (int i = 0; i < 10 && heater.getState() != 3; i++) idle();
		gatt = heater.getConnection();
		events.clear();
	}

	@Test
	public void connectReadsChannelsPresetsAndTimer() {
		assertEquals(3, heater.getState());
		// the simulated heater starts at level 0, swing off, LED off, volume 60, 8 empty presets
		assertFalse(heater.isSwinging());
		assertEquals(0, heater.getPower());
		assertFalse(channel(AbstractW31xDevice.ChannelRequest.class, 0).isLedOn());
		assertEquals(60, channel(AbstractW31xDevice.ChannelValueRequest.class, 1).getValue());
		assertEquals(8, gatt.getPresetsCopy().size());
		assertFalse(gatt.getPresetsCopy().get(0).isNamed());
		assertEquals(0, heater.getTimerSeconds());
	}

	@Test
	public void powerSwitchAndTimer() {
		heater.setPower(40);
		idle();
		heater.setSwinging(true);
		idle();
		heater.setTimerSeconds(120);
		idle();
		assertEquals(40, sim.getPower());
		assertTrue(sim.isSwinging());
		assertEquals(40, heater.getPower());
		assertTrue(heater.isSwinging());
		assertTrue(events.contains("10701 40"));
		assertTrue(events.contains("10706 true"));
		// The simulator's countdown need only be above 115, while the device must still report
		// exactly the 120 it set.
		assertTrue(sim.getTimerSeconds() > 115);
		assertEquals(120, heater.getTimerSeconds());
		assertTrue(events.stream().anyMatch(e -> e.startsWith("10702 ")));
	}

	@Test
	public void ledColourAndBrightness() {
		AbstractW31xDevice.ChannelRequest led = channel(AbstractW31xDevice.ChannelRequest.class, 0);
		led.setLevelAndColor(0, 0xff808080);
		idle();
		assertEquals(0xff808080, sim.getLedColor());
		assertTrue(led.isLedOn());
		led.increaseBrightness();
		idle();
		// One brightness step raises each colour channel from 0x80 to 0x99, that is from 128 to
		// 153; the following step down must restore 0xff808080.
		assertEquals(0xff999999, sim.getLedColor());
		led.decreaseBrightness();
		idle();
		assertEquals(0xff808080, led.getColorValue());
		// at full brightness no step is left: nothing is written
		led.setLevelAndColor(0, 0xffff0000);
		idle();
		led.increaseBrightness();
		idle();
		assertEquals(0xffff0000, sim.getLedColor());
	}

	@Test
	public void configIndicatorTiltSensitivityAndTilt() {
		heater.setIndicatorOn(true);
		idle();
		heater.setTiltSensitivity(80);
		idle();
		assertTrue(sim.isIndicatorOn());
		assertEquals(80, sim.getTiltSensitivityRaw());
		assertTrue(events.contains("10704 true"));
		assertTrue(events.contains("10703 80"));
		// A tilt on the simulator and the later clearing must each reach the device and be logged,
		// first as true and then as false.
		sim.tilt();
		idle();
		assertTrue(heater.isTilted());
		assertTrue(events.contains("10700 true"));
		heater.clearTiltWarning();
		idle();
		assertFalse(heater.isTilted());
		assertTrue(events.contains("10700 false"));
	}

	@Test
	public void refusedConfigWriteIsReported() {
		refuseConfig = true;
		heater.setTiltSensitivity(30);
		idle();
		// The refused write must be reported as event 10001 with 20602. It must also leave the
		// sensitivity at its earlier 50 and keep the device in state 3.
		assertTrue(events.contains("10001 20602"));
		assertEquals(50, heater.getTiltSensitivity());
		assertEquals(3, heater.getState());
	}
}
