package com.zalrirel.android.a.a.b.task;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.zalrirel.android.app.base.service.DeviceCallback;
import com.zalrirel.android.app.heater.service.HeaterService;
import com.zalrirel.android.ble.characteristic.DeviceService;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.stubs.SimulatedHeater2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The OAD firmware update a connected heater runs from an image in the app's assets. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    private final List<Float> progress = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * An image missing from the assets fails with 20002 and the heater stays connected; then
     * identify, header and all blocks reach the heater, with progress up to 1, and it runs the
     * other image.
     */
    @Test
    public void sendsTheImageToTheHeater() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        SimulatedHeater2 heater = new SimulatedHeater2("C0:11:22:33:44:03", "Heater 2");
        heater.powerOn();
        HeaterService service = Robolectric.buildService(HeaterService.class).create().get();
        service.registerListener2(new DeviceCallback() {
            @Override
            public void onDeviceAdded(EngineHost host) {
            }

            @Override
            public void onDeviceRemoved(EngineHost host) {
            }

            @Override
            public void onDeviceEvent(EngineHost host, int id, Object data) {
                if (id == 10005) {
                    progress.add((Float) data);
                } else if (id == 10001) {
                    errors.add((Integer) data);
                }
            }
        });
        service.onDeviceFound(heater.getDevice(), DeviceService.serviceUuid, -60);
        PasswordEngine engine = (PasswordEngine) service.getDeviceList2().get(0);
        engine.start();
        idle(5);
        engine.createPassword2("1234");
        idle(5);
        assertEquals(3, engine.getState());
        int image = heater.getImageVersion();

        engine.startFirmwareUpdate2("missing");
        idle(5);
        assertEquals("[20002]", errors.toString());
        assertEquals(3, engine.getState());
        assertEquals(0, heater.getFirmwareUpdateCount());

        engine.startFirmwareUpdate2("W311T_v3.4_HW5.0_20170410");
        idle(30);
        assertEquals(1, heater.getFirmwareUpdateCount());
        assertEquals(1.0f, progress.get(progress.size() - 1), 0f);
        assertEquals(1, (heater.getImageVersion() ^ image) & 1);
    }
}
