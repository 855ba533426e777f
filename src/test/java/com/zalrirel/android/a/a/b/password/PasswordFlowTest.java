package com.zalrirel.android.a.a.b.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceEventLog;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The password steps of the connecting chain (this package) on a device that runs them, the
 * second heater type, as the heater service finds and connects it.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordFlowTest {

    private SimulatedHeater2 heater;
    private HeaterService service;
    private DeviceEventLog log;
    private PasswordEngine engine;

    /**
     * Advances the main looper's clock, running every message due within that many seconds.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A new heater is found and connected; it asks for a password (10100) and gets "1234". */
    @Before
    public void connectNewHeater() {
        // Enabled first so the service can start its scan.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        heater = new SimulatedHeater2("C0:11:22:33:44:02", "Heater 2");
        heater.powerOn();
        service = Robolectric.buildService(HeaterService.class).create().get();
        log = DeviceEventLog.startScan(service);
        idle(2);
        // Assumes the simulated heater is the only device found.
        engine = (PasswordEngine) service.getDeviceList().get(0);

        engine.connect();
        idle(5);
        // The new heater has no password yet, so connecting asks for one (10100).
        assertEquals("[10100 null]", log.of(10100).toString());
        engine.createPassword("1234");
        idle(5);
        assertEquals("1234", heater.getPassword());
        // 3 is the state reached once a password is accepted.
        assertEquals(3, engine.getState());
    }

    /**
     * The created password is remembered; a reconnect that the heater refuses to pair fails (20000).
     * After the heater's password changed, the remembered one fails and the user is asked: a wrong
     * one is refused, the right one connects.
     */
    @Test
    public void verifyPasswordOnReconnect() {
        engine.disconnect();
        idle(2);
        // Changed on the heater while disconnected, so the remembered 1234 no longer matches.
        heater.setPassword("5678");
        idle(2);
        // With pairing refused, this connect fails with 20000 and leaves state 1.
        heater.setPairable(false);
        engine.connect();
        idle(5);
        assertEquals(1, engine.getState());
        // Now pairing works, the remembered password is refused, and the user is asked (10101).
        heater.setPairable(true);
        engine.connect();
        idle(5);
        // A wrong entry must not reach state 3.
        engine.verifyPassword("0000");
        idle(3);
        assertTrue(engine.getState() != 3);
        engine.verifyPassword("5678");
        idle(5);
        assertEquals("[10101 null]", log.of(10101).toString());
        // Exactly two 10001 events are expected, in this order.
        assertEquals("[10001 20000, 10001 20104]", log.of(10001).toString());
        assertEquals(3, engine.getState());
        // The accepted password replaces the remembered one under the heater's address.
        assertEquals("5678", DeviceSecurity.getPassword(service, heater.getAddress()));
    }

    /** Change password (a wrong old one is refused) and rename on a connected heater. */
    @Test
    public void changePasswordAndRename() {
        // A wrong old password is refused, so the heater keeps 1234.
        engine.changePassword("0000", "5678");
        idle(10);
        assertEquals("1234", heater.getPassword());
        engine.changePassword("1234", "5678");
        idle(10);
        assertEquals("5678", heater.getPassword());
        engine.setName("Den");
        idle(2);
        assertEquals("Den", heater.getName());
        // The refused change is the only 10001 event, carrying 20107.
        assertEquals("[10001 20107]", log.of(10001).toString());
        assertEquals("[10102 5678]", log.of(10102).toString());
        assertEquals("[10003 Den]", log.of(10003).toString());
    }
}
