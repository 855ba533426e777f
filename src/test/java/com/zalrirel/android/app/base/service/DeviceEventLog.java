package com.zalrirel.android.app.base.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrirel.android.ble.connection.EngineHost;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** For tests: records what a service tells its callbacks, as "added ADDR", "removed ADDR" and "ID DATA". */
public class DeviceEventLog implements DeviceCallback {
    /**
     * Every callback in arrival order, as strings, so tests can compare them with toString.
     */
    public final List<String> events = new ArrayList<>();

    /**
     * Registers a new log on the service and starts its scan. The scanner runs on its own thread;
     * the simulated devices bring that thread up to the simulated time before they advertise.
     */
    public static DeviceEventLog startScan(BaseBluetoothService service) {
        DeviceEventLog log = new DeviceEventLog();
        // The log is registered before the scan starts, so no "added" event comes before it.
        service.registerListener(log);
        service.startScan();
        return log;
    }

    /** Idles (up to 30 simulated s) until the service lists the device with this address: the scanner scans 6 s, then pauses 2 s. */
    public static EngineHost waitFor(BaseBluetoothService service, String address) {
        // 300 steps of 100 ms: up to 30 simulated s, then null.
        for (int i = 0; i < 300; i++) {
            for (EngineHost host : service.getDeviceList()) {
                if (host.getDeviceName().equals(address)) return host;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return null;
    }

    /** The events with this id, in order. */
    public List<String> of(int id) {
        List<String> list = new ArrayList<>();
        for (String e : events) {
            // The trailing space keeps one id from matching a longer one: "10001 x" does not start
            // with "1000 ".
            if (e.startsWith(id + " ")) list.add(e);
        }
        return list;
    }

    @Override
    public void onDeviceAdded(EngineHost host) {
        events.add("added " + host.getDeviceName());
    }

    @Override
    public void onDeviceRemoved(EngineHost host) {
        events.add("removed " + host.getDeviceName());
    }

    @Override
    public void onDeviceEvent(EngineHost host, int id, Object data) {
        // The data is concatenated, so null shows as "null".
        events.add(id + " " + data);
    }
}
