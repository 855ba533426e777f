/*
 * Tests the list of known heaters that HeaterService keeps across service instances, backed by
 * HeaterDatabase in the test application. start builds and creates a service, scans with a
 * DeviceEventLog whose event list replaces the events field, and allows two seconds. The tests
 * then check the database, the device list and the events of the latest service.
 */
package com.zalrirel.android.app.heater.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceEventLog;
import com.zalrirel.android.app.heater.service.storage.HeaterData;
import com.zalrirel.android.app.heater.service.storage.HeaterDatabase;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.stubs.SimulatedHeater;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The heater service keeps the known heaters: stored, restored and replaced. */
@RunWith(RobolectricTestRunner.class)
public class HeaterServiceTest {
    private static final String ADDRESS = "C0:11:22:33:44:01";
    private List<String> events;

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Opens the database afresh on each call and casts every stored object to HeaterData, so each
     * call sees what has been saved so far.
     */
    private static List<HeaterData> stored() {
        List<HeaterData> list = new ArrayList<>();
        for (Object o : new HeaterDatabase(RuntimeEnvironment.getApplication()).getDevices()) list.add((HeaterData) o);
        return list;
    }

    private ServiceController<HeaterService> start() {
        ServiceController<HeaterService> controller = Robolectric.buildService(HeaterService.class).create();
        // events is replaced on every start, so after a second start only that service's events
        // are checked.
        events = DeviceEventLog.startScan(controller.get()).events;
        idle(2);
        return controller;
    }

    @Before
    public void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A heater is stored on first connect; a new service restores it, and it reconnects by itself. */
    @Test
    public void restoresKnownHeater() {
        SimulatedHeater device = new SimulatedHeater(ADDRESS, "Heater 1");
        device.powerOn();
        ServiceController<HeaterService> first = start();
        Heater heater = (Heater) DeviceEventLog.waitFor(first.get(), ADDRESS);
        heater.connect();
        idle(5);
        heater.createPassword("1234");
        idle(5);
        // Connecting and creating the password must store exactly one entry for the address,
        // marked for automatic connection.
        assertEquals(1, stored().size());
        assertEquals(ADDRESS, stored().get(0).address);
        assertTrue(stored().get(0).autoConnect);
        // The first service is destroyed before the second starts, so only the database carries
        // the heater across.
        first.destroy();

        ServiceController<HeaterService> second = start();
        idle(5);
        Heater restored = (Heater) second.get().getDeviceList().get(0);
        assertEquals("Heater 1", restored.getName());
        // The second service must connect the restored heater without a connect call. Event 10101,
        // which BleConnectionTest's reconnect also reports, shows it reached the password request.
        assertTrue(events.contains("10101 null"));
        restored.verifyPassword("1234");
        idle(5);
        assertEquals(3, restored.getState());
        // One entry after the scan shows that the restored heater and the scanned one share a
        // single entry.
        assertEquals(1, second.get().getDeviceList().size());
    }

    /** A callback that unregisters itself when told of a heater leaves the others told too. */
    @Test
    public void callbackMayUnregisterItselfWhenTold() {
        new SimulatedHeater(ADDRESS, "Heater 1").powerOn();
        HeaterService service = Robolectric.buildService(HeaterService.class).create().get();
        // This listener is registered before the scan's log and removes itself during
        // onDeviceAdded; the log must still receive "added" for the heater.
        service.registerListener(new DeviceEventLog() {
            @Override
            public void onDeviceAdded(EngineHost host) {
                service.unregisterListener(this);
            }
        });
        events = DeviceEventLog.startScan(service).events;
        assertEquals(ADDRESS, DeviceEventLog.waitFor(service, ADDRESS).getDeviceName());
        assertTrue(events.contains("added " + ADDRESS));
    }

    /** A stored heater that now advertises the other service is replaced by that kind and connected. */
    @Test
    public void retypedHeaterConnects() {
        new HeaterDatabase(RuntimeEnvironment.getApplication())
                .saveDevice(new HeaterData("Heater 1", ADDRESS, "DEFAULT", 80, true));
        new SimulatedHeater2(ADDRESS, "Heater 1").powerOn();
        HeaterService service = start().get();
        idle(5);
        EngineHost heater = service.getDeviceList().get(0);
        assertTrue(heater instanceof Heater2Device);
        assertEquals("HEATER_2", stored().get(0).type.toString());
        assertTrue(events.contains("10100 null"));
    }
}
