/*
 * Drives HeaterService under Robolectric against a SimulatedHeater, checking what the app's Heater
 * does on the device's characteristics. Before each test, Bluetooth is enabled, the service is
 * created and scanning, and a device is powered on, connected and given a new password. The events
 * list is the log's live list of "code value" strings, and connect() clears it so each test sees
 * only its own events. idle() moves the main looper's clock forward, so device ticks and GATT
 * callbacks happen in simulated seconds.
 */
package com.zalrirel.android.heater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceEventLog;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.stubs.SimulatedHeater;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

/** The heater's jobs on a heater the service found and connected (with a new password). */
@RunWith(RobolectricTestRunner.class)
public class HeaterTest {
    private HeaterService service;
    private DeviceEventLog log;
    private List<String> events;
    private SimulatedHeater device;
    private Heater heater;

    /**
     * Runs all main-looper work due in the next given number of simulated seconds.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Before
    public void connect() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(HeaterService.class).create().get();
        log = DeviceEventLog.startScan(service);
        events = log.events;
        device = new SimulatedHeater("C0:11:22:33:44:01", "Heater 1");
        heater = connect(device);
    }

    private Heater connect(SimulatedHeater d) {
        d.powerOn();
        // Waits until the scan has found the device at this address.
        Heater h = (Heater) DeviceEventLog.waitFor(service, d.getAddress());
        h.connect();
        // Connecting and creating a password each get five simulated seconds before the state is
        // checked.
        idle(5);
        h.createPassword("1234");
        idle(5);
        assertEquals(3, h.getState());
        // Drops the connect-time events so the assertions below match only this test's actions.
        events.clear();
        return h;
    }

    /** Power is written, read back as the heater changes it, and refused out of range. */
    @Test
    public void power() {
        heater.setPower(40);
        idle(2);
        assertEquals(40, device.getPower());
        assertTrue(events.contains("10701 40"));
        device.setPower(70);
        idle(2);
        assertEquals(70, heater.getPower());
        heater.setPower(101);
        // No idle comes before this check, so the refusal event must already be logged when
        // setPower returns.
        assertTrue(events.contains("10001 20705"));
        assertEquals(70, device.getPower());
    }

    /** The timer is written in whole minutes, cleared with 0, and refused out of range. */
    @Test
    public void timer() {
        // 90 seconds becomes 2 minutes on the device, so the heater reads back 120 seconds.
        heater.setTimerSeconds(90);
        idle(2);
        assertEquals(2, device.getTimerMinutes());
        assertEquals(120, heater.getTimerSeconds());
        heater.setTimerSeconds(0);
        idle(2);
        assertEquals(0, device.getTimerMinutes());
        heater.setTimerSeconds(heater.getMaxTimerSeconds() + 60);
        assertTrue(events.contains("10001 20703"));
    }

    @Test
    public void swing() {
        assertTrue(heater.hasSwing());
        heater.setSwinging(true);
        idle(2);
        assertTrue(device.isSwingOn());
        assertTrue(heater.isSwinging());
        heater.setSwinging(false);
        idle(2);
        assertFalse(device.isSwingOn());
        // One 10706 event per write, in call order.
        assertEquals("[10706 true, 10706 false]", log.of(10706).toString());
    }

    /** A legacy heater's invalid tilt sensitivity is repaired with the saved one; it has no swing. */
    @Test
    public void legacyHeater() {
        // Saves a tilt sensitivity of 40 for the legacy device's address before it connects.
        RuntimeEnvironment.getApplication().getSharedPreferences("tilt_sensitivity.conf", 0).edit()
                .putInt("C0:11:22:33:44:03", 40).commit();
        SimulatedHeater legacy = new SimulatedHeater("C0:11:22:33:44:03", "Old", "W310-3.0",
                HeaterProfile.FIRMWARE_KEY + "-1.5", "SW-1.0");
        // The raw value 200 is set before connecting; after connecting, the device holds 120 and
        // the heater reports the saved 40.
        legacy.setTiltSensitivityRaw(200);
        Heater old = connect(legacy);
        assertEquals(120, legacy.getTiltSensitivityRaw());
        assertEquals(40, old.getTiltSensitivity());
        // Hardware revision 3.0 is not above 3.0, so the simulated heater has no swing
        // characteristic.
        assertFalse(old.hasSwing());
        old.setSwinging(true);
        assertTrue(events.contains("10001 20708"));
    }
}
