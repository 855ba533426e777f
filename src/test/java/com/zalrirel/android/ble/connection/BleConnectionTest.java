package com.zalrirel.android.ble.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceEventLog;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.stubs.SimulatedHeater;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The device state machine as the heater service runs it against a simulated heater: scan,
 * connect through the predefined chain, queued write and polled read, RSSI, disconnect and
 * reconnect, pause and resume.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {

    private static final String FIRMWARE = HeaterProfile.FIRMWARE_KEY + "-2.0";
    private final SimulatedHeater peripheral = new SimulatedHeater("C0:11:22:33:44:01", "Heater 1",
            "W312-3.1", FIRMWARE, "SW-1.0");
    private HeaterService service;
    private DeviceEventLog log;

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Starts the heater service with the peripheral switched on and scans; gives the heater found. */
    private Heater scan() {
        peripheral.powerOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        service = Robolectric.buildService(HeaterService.class).create().get();
        log = DeviceEventLog.startScan(service);
        idle(2);
        assertEquals(1, service.getDeviceList().size());
        return (Heater) service.getDeviceList().get(0);
    }

    @Test
    public void connectReadWriteRssiAndReconnect() {
        // 200 bytes of manufacturer data come before the name in the advertisement, and the name
        // must still be found.
        peripheral.setManufacturerData(new byte[200]);
        Heater heater = scan();

        // scan: the device is keyed by its address and named as the peripheral advertises, past
        // its 200 bytes of manufacturer data
        assertEquals("C0:11:22:33:44:01", heater.getDeviceName());
        assertEquals("Heater 1", heater.getName());
        // State 1 after the scan, before any connect.
        assertEquals(1, heater.getState());

        // connect: the chain ends in CONNECTED with the revisions read from the peripheral
        heater.connect();
        idle(5);
        // This peripheral has no password yet, so the first connect needs one created. The pause
        // test sets one and verifies it instead.
        heater.createPassword("1234");
        idle(5);
        assertEquals(3, heater.getState());
        assertTrue(peripheral.isConnected());
        assertEquals("W312-3.1", heater.getHardwareRevision());
        assertEquals(FIRMWARE, heater.getFirmwareRevision());
        assertEquals("SW-1.0", heater.getSoftwareRevision());

        // a queued write reaches the peripheral; a change there comes back through the read
        heater.setPower(40);
        idle(2);
        assertEquals(40, peripheral.getPower());
        // A change made on the peripheral reaches the heater only through the polled read, so this
        // needs the 3 s idle.
        peripheral.setPower(70);
        idle(3);
        assertEquals(70, heater.getPower());

        // RSSI refresh reads the link's RSSI and reports it
        peripheral.setRssi(-48);
        heater.setRefreshRssi(true);
        idle(1);
        // log.of keeps only the events with that code.
        assertEquals("[10002 -48]", log.of(10002).toString());

        // disconnect, then reconnect: the heater now asks for its password
        heater.disconnect();
        idle(3);
        assertFalse(peripheral.isConnected());
        assertTrue(heater.getState() != 3);
        heater.connect();
        idle(5);
        // A password now exists, so the reconnect asks for it instead of creating one.
        assertEquals("[10101 null]", log.of(10101).toString());
        heater.verifyPassword("1234");
        idle(5);
        assertEquals(3, heater.getState());
        assertTrue(peripheral.isConnected());
    }

    /** Pausing the service drops the link but keeps the device; resuming connects it again. */
    @Test
    public void pauseAndResumeReconnect() {
        peripheral.setPassword("1234");
        Heater heater = scan();
        heater.connect();
        idle(5);
        heater.verifyPassword("1234");
        idle(5);
        assertEquals(3, heater.getState());

        service.pause();
        idle(3);
        // Pause drops the link but keeps the device, which sits in state 4.
        assertEquals(4, heater.getState());
        assertFalse(peripheral.isConnected());

        service.resume();
        idle(5);
        // Resume reconnects, and the password has to be verified again.
        heater.verifyPassword("1234");
        idle(5);
        assertEquals(3, heater.getState());
    }
}
