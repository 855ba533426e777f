/*
 * Abstract Android service that keeps a map of BLE device hosts, loads them from a device
 * repository when it is created, and adds hosts for new devices found by scanning. Subclasses
 * supply how hosts are built, the service UUIDs used as scan filters, and the name used as the log
 * tag. onCreate must run before anything else: it builds the map and storage, then the scanner,
 * then registers for adapter and bond broadcasts, and finally applies the current adapter state. A
 * scan runs only while a client has asked for one and Bluetooth is on. Events from each host can
 * save the device and are then passed to every registered DeviceCallback. Same-process clients
 * reach the service through LocalBinder, and onStartCommand returns START_STICKY.
 */
package com.zalrirel.android.app.base.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.ble.gatt.DefaultRequestHandler;
import com.zalrirel.android.ble.gatt.RequestQueue;
import com.zalrirel.android.ble.gatt.SimpleBleConnector;
import com.zalrirel.android.ble.scan.RestartableBleScanner;
import com.zalrirel.android.ble.scan.TaskScheduler;
import com.zalrirel.android.ble.util.BluetoothUtils;
import com.zalrirel.android.app.base.device.DeviceDatabase;
import com.zalrirel.android.app.base.device.DeviceInfo;
import com.zalrirel.android.app.base.device.DeviceRecord;
import com.zalrirel.android.app.base.device.DeviceRepository;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public abstract class BaseBluetoothService extends Service
        implements EngineHost.EventListener, TaskScheduler.ScanListener {

    /**
     * Returned by onBind; its getService hands same-process clients this service instance
     * directly.
     */
    private final IBinder binder = new LocalBinder();
    /**
     * Guarded by its own monitor in registerListener, unregisterListener and all three notify
     * methods.
     */
    private final ArrayList<DeviceCallback> listeners = new ArrayList<>();

    /**
     * Keyed by each host's getDeviceName and created in onCreate. Lookups by BluetoothDevice
     * address in onDeviceFound and in the bond receiver find a host only when its device name
     * equals that address.
     */
    protected HashMap<String, EngineHost> devices;
    protected TaskScheduler scheduler;
    private DeviceRepository storage;
    /**
     * Tracks the adapter state, while scanning tracks the client's request; startScanIfReady needs
     * both to be true.
     */
    private boolean bluetoothOn;
    private boolean scanning;
    /**
     * Created lazily by getHandler, so all connectors share one request handler.
     */
    private DefaultRequestHandler handler;

    /**
     * Builds a host for a stored device with the same looper and auto-connect flag as discovered
     * devices, but its connector is not given a BluetoothDevice here.
     */
    private EngineHost loadDevice(DeviceInfo deviceInfo) {
        final EngineHost helper = createDeviceFromInfo(this, deviceInfo, getLooper(), shouldAutoConnect());
        helper.setListener(this);
        BleConnection connector = createConnector();
        helper.setConnector(connector);
        return helper;
    }

    /**
     * Iterates over a copy while holding the lock, so a callback that registers or unregisters from
     * another thread waits, and one that unregisters itself inside the loop is still safe.
     */
    private void notifyListeners(EngineHost engineHost, int what, Object parameter) {
        List<DeviceCallback> listenerList;
        synchronized (listeners) {
            listenerList = new ArrayList<>(listeners);
            for (DeviceCallback listener : listenerList)
                listener.onDeviceEvent(engineHost, what, parameter);
        }
    }

    /**
     * Called from deleteDevice only after the host has left the map and storage, so removal
     * callbacks see the final state.
     */
    private void notifyDeviceRemoved(EngineHost engineHost) {
        List<DeviceCallback> listenerList;
        synchronized (listeners) {
            listenerList = new ArrayList<>(listeners);
            for (DeviceCallback listener : listenerList)
                listener.onDeviceRemoved(engineHost);
        }
    }

    /**
     * If two stored entries give the same device name, the later host replaces the earlier one in
     * the map.
     */
    private void initDevices() {
        devices = new HashMap<>();
        storage = createDeviceStorage(this);
        for (DeviceInfo info : storage.getDevices()) {
            EngineHost helper = loadDevice(info);
            devices.put(helper.getDeviceName(), helper);
        }
    }

    /**
     * The handler is bound to the main looper even when a subclass overrides getLooper for its
     * hosts.
     */
    private RequestQueue getHandler() {
        if (handler == null) handler = new DefaultRequestHandler(getMainLooper());
        return handler;
    }

    private void registerBluetoothReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, filter);
    }

    /**
     * Scanning needs both a request from startScan and Bluetooth being on; either alone does
     * nothing.
     */
    private void startScanIfReady() {
        if (bluetoothOn && scanning) scheduler.startScan();
    }

    private void unregisterBluetoothReceiver() {
        unregisterReceiver(bluetoothReceiver);
    }

    /**
     * autoConnect comes from shouldAutoConnect, which is false unless a subclass overrides it.
     */
    protected abstract EngineHost createDeviceFromInfo(Context applicationContext, DeviceInfo info, Looper contextThread, boolean autoConnect);

    protected abstract EngineHost createDiscoveredDevice(Context applicationContext, UUID serviceId, BluetoothDevice foundDevice, int rssi, boolean isAdvertising, Looper contextThread, boolean autoConnect);

    /**
     * isAdvertising is always passed as true, and the connector is bound to the found device
     * before it is attached.
     */
    protected EngineHost newDiscoveredDevice(UUID serviceUuid, BluetoothDevice foundDevice, int rssi) {
        EngineHost result = createDiscoveredDevice(this, serviceUuid, foundDevice, rssi, true, getLooper(), shouldAutoConnect());
        result.setListener(this);
        BleConnection connector = createConnector();
        connector.setDevice(foundDevice);
        result.setConnector(connector);
        return result;
    }

    /**
     * Called once from initDevices; subclasses can override it to use another repository.
     */
    protected DeviceRepository createDeviceStorage(Context context) {
        return new DeviceDatabase(context);
    }

    protected abstract String getServiceName();

    @Override
    public void onDeviceFound(BluetoothDevice foundDevice, UUID serviceId, int rssi) {
        // A known device only gets the new scan data. An unknown one is added to the map and
        // announced but not saved; saving happens later in onEvent.
        if (devices.containsKey(foundDevice.getAddress())) {
            EngineHost ble = devices.get(foundDevice.getAddress());
            ble.onScanned(foundDevice, rssi);
        } else {
            EngineHost ble = newDiscoveredDevice(serviceId, foundDevice, rssi);

            devices.put(ble.getDeviceName(), ble);
            notifyDeviceAdded(ble);
        }
    }

    /**
     * Marking the host auto-connect means the state-3 branch in onEvent will not save it again on
     * later events.
     */
    protected void persistDevice(EngineHost engineHost) {
        DeviceInfo dbo = toDeviceInfo(engineHost);
        storage.saveDevice(dbo);
        engineHost.setAutoConnect(true);
    }

    @Override
    public void onEvent(EngineHost engineHost, int what, Object parameter) {
        Logger2.debug(getServiceName(), "onUpdate(" + engineHost + ", " + what + ", " + parameter + ")");
        // event 10000 carries a state code: at state 3 an unconnected device is stored; event 10003 always stores it
        switch (what) {
            case 10000:
                switch ((Integer) parameter) {
                    case 3:
                        if (!engineHost.isAutoConnect()) persistDevice(engineHost);
                        break;
                }
                break;
            case 10003:
                persistDevice(engineHost);
                break;
        }
        // Listeners are notified after any save, so they see the event once storage has been
        // updated.
        notifyListeners(engineHost, what, parameter);
    }

    public void registerListener(DeviceCallback listener) {
        Logger2.debug(getServiceName(), "registerListener(" + listener + ")");
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Acts only on a change. For example, bluetoothOn starts false, so onCreate with the adapter
     * off does nothing, and a later switch to true starts a scan only if startScan was called.
     * Turning off stops the scanner and tells every host, whether or not a scan was requested.
     */
    protected void setBluetoothState(boolean state) {
        Logger2.debug(getServiceName(), "setBluetoothState(" + state + ")");
        if (bluetoothOn != state) {
            bluetoothOn = state;
            if (bluetoothOn) {
                startScanIfReady();
            } else {
                scheduler.stopScan();
                for (EngineHost device : devices.values()) {
                    device.onBleStateChanged(false);
                }
            }
        }
    }

    /**
     * Handles adapter state and bond state broadcasts; any other action is ignored.
     */
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(getServiceName(), "onReceive(" + context + ", " + intent + ")");
            if (intent == null) {
                Logger2.error(getServiceName(), "intent is null");
            } else if (intent.getAction() == null) {
                Logger2.error(getServiceName(), "action is null");
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                if (intent.getExtras() == null) {
                    Logger2.error(getServiceName(), "bundle is null");
                } else {
                    // STATE_TURNING_OFF is handled like STATE_OFF, so the later STATE_OFF hits the
                    // unchanged-state check and does nothing. STATE_TURNING_ON and a missing extra
                    // (-1) leave the state as it is.
                    switch (intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE, -1)) {
                        case BluetoothAdapter.STATE_OFF:
                            setBluetoothState(false);
                            break;
                        case BluetoothAdapter.STATE_ON:
                            setBluetoothState(true);
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            setBluetoothState(false);
                            break;
                    }
                }
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    Logger2.error(getServiceName(), "device is null");
                } else {
                    EngineHost ble = devices.get(device.getAddress());
                    if (ble == null) {
                        Logger2.debug(getServiceName(), "no mapped device found");
                    } else {
                        // The bond state, defaulting to BOND_NONE, is handed to the device through
                        // onBondStateChanged.
                        ble.onBondStateChanged(intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
                    }
                }
            }
        }
    };

    /**
     * Each host gets its own connector, but all connectors share the handler from getHandler.
     */
    protected BleConnection createConnector() {
        return new SimpleBleConnector(this, getHandler());
    }

    /**
     * Used for both saving and deleting, so a delete targets the record built from the host's name
     * and device name at that moment.
     */
    protected DeviceInfo toDeviceInfo(EngineHost engineHost) {
        return new DeviceRecord(engineHost.getName(), engineHost.getDeviceName(), DeviceRecord.DeviceType.DEFAULT.toString());
    }

    public void unregisterListener(DeviceCallback listener) {
        Logger2.debug(getServiceName(), "unregisterListener(" + listener + ")");
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Passed to every host at creation; defaults to the main looper.
     */
    protected Looper getLooper() {
        return getMainLooper();
    }

    protected void notifyDeviceAdded(EngineHost engineHost) {
        List<DeviceCallback> listenerList;
        synchronized (listeners) {
            listenerList = new ArrayList<>(listeners);
            for (DeviceCallback listener : listenerList)
                listener.onDeviceAdded(engineHost);
        }
    }

    /**
     * A host not in the map is ignored entirely, with no storage change and no notification.
     * Otherwise the order is: pause the host, remove it from the map, delete its record, then
     * notify.
     */
    public void deleteDevice(EngineHost engineHost) {
        Logger2.debug(getServiceName(), "deleteDevice(" + engineHost.getDeviceName() + ")");
        if (devices.containsKey(engineHost.getDeviceName())) {
            engineHost.pause();
            devices.remove(engineHost.getDeviceName());

            removeFromStorage(engineHost);

            notifyDeviceRemoved(engineHost);
        }
    }

    /**
     * Affects only how new hosts are created; persistDevice still sets auto-connect on each saved
     * host.
     */
    protected boolean shouldAutoConnect() {
        return false;
    }

    /**
     * The UUID list is copied, so the scanner does not hold the list returned by getServiceUuids.
     * This must run before setBluetoothState or startScan, since both use the scheduler.
     */
    protected void initScheduler() {
        scheduler = new RestartableBleScanner(this);
        scheduler.setScanListener(this);
        List<UUID> uuids = new ArrayList<>();
        uuids.addAll(getServiceUuids());
        scheduler.setFilterUuids(uuids);
    }

    protected void removeFromStorage(EngineHost engineHost) {
        DeviceInfo deviceInfo = toDeviceInfo(engineHost);
        storage.deleteDevice(deviceInfo);
    }

    protected abstract List<UUID> getServiceUuids();

    /**
     * If Bluetooth is off, the scan starts later, when the adapter-on broadcast arrives.
     */
    public void startScan() {
        Logger2.debug(getServiceName(), "startScan()");
        scanning = true;
        startScanIfReady();
    }

    /**
     * Clearing the flag stops a later adapter-on event or resume from restarting the scan.
     */
    public void stopScan() {
        Logger2.debug(getServiceName(), "stopScan()");
        scanning = false;
        scheduler.stopScan();
    }

    /**
     * Returns a snapshot; adding to or removing from it does not change the map.
     */
    public List<EngineHost> getDeviceList() {
        Logger2.debug(getServiceName(), "getDeviceList()");
        List<EngineHost> list = new ArrayList<>();
        list.addAll(devices.values());
        return list;
    }

    /**
     * Unlike stopScan the scanning request stays set, so resume restarts the scan when Bluetooth
     * is on.
     */
    public void pause() {
        Logger2.debug(getServiceName(), "pause()");
        // stop scan and disconnect all devices
        scheduler.stopScan();
        // Each host gets disconnect3 here, while onDestroy calls pause on them instead.
        for (EngineHost device : devices.values()) {
            device.disconnect3();
        }
    }

    /**
     * The scan restarts only if it is still requested and Bluetooth is on; every host is resumed
     * either way.
     */
    public void resume() {
        Logger2.debug(getServiceName(), "resume()");
        // start scan and resume all devices
        startScanIfReady();
        for (EngineHost device : devices.values()) {
            device.resume();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        Logger2.debug(getServiceName(), "onCreate()");
        // Devices and storage come first because the scanner and the receiver can reach them. The
        // receiver is registered before the current state is read, so a change in between still
        // arrives as a broadcast.
        initDevices();
        initScheduler();
        registerBluetoothReceiver();
        // check the current state of the bluetooth adapter
        setBluetoothState(BluetoothUtils.isEnabled(this));
    }

    /**
     * Hook that runs in onDestroy after hosts are paused and before storage is closed.
     */
    protected void onServiceDestroy() {
    }

    @Override
    public void onDestroy() {
        Logger2.debug(getServiceName(), "onDestroy()");
        // The receiver is removed first so no broadcast reaches the destroyed scheduler, and
        // storage is closed last, after the subclass hook.
        unregisterBluetoothReceiver();
        scheduler.destroy();
        // disconnect all devices
        for (EngineHost device : devices.values()) device.pause();
        onServiceDestroy();
        storage.close();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger2.debug(getServiceName(), "onStartCommand(" + intent + ", " + flags + ", " + startId + ")");
        return START_STICKY;
    }

    /**
     * Works only for callers in the same process, because it returns the service object itself.
     */
    public class LocalBinder extends Binder {
        public BaseBluetoothService getService() {
            return BaseBluetoothService.this;
        }
    }
}
