/*
 * Drives one Bluetooth device over a BluetoothGatt connection and reports every result to a single
 * BleConnectorListener. GATT operations are started directly. A start the platform refuses is
 * reported through the same listener callback as a real result, with GATT_FAILURE. Bonding is
 * serialized through the shared RequestQueue: createBond or removeBond records the action and
 * enqueues this object, and onRequestAllowed performs it. The slot is released when a final bond
 * state arrives, when the start fails, or on disconnect or close. setDevice and setListener must
 * come first, and connect must come before any GATT call.
 */
package com.zalrirel.android.ble.gatt;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Build;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.lang.reflect.Method;
import java.util.UUID;

public class SimpleBleConnector implements BleConnection, RequestQueue.Request {

    private static enum BondAction {CREATE_BOND, REMOVE_BOND}

    private Context context;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BleConnectorListener listener;
    private final RequestQueue requestQueue;
    /**
     * -1 means no queued request is held. Otherwise it is the id the queue gave this object.
     */
    private long requestId = -1;
    /**
     * Set just before enqueuing and read later in onRequestAllowed, so it must not change while a
     * request is queued.
     */
    private BondAction bondAction;

    public SimpleBleConnector(Context applicationContext, RequestQueue requestQueue) {
        this.context = applicationContext;
        this.requestQueue = requestQueue;
    }

    @Override
    public int getBondState() {
        return device.getBondState();
    }

    /**
     * Each callback logs and forwards to the listener. Characteristic callbacks pack the service
     * UUID, characteristic UUID and current value into a UuidValue.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Logger2.debug("SimpleBleConnector", "onConnectionStateChange(., " + status + ", " + newState + ")");
            listener.onConnectionStateChange(status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            Logger2.debug("SimpleBleConnector", "onServicesDiscovered(..., " + status + ")");
            listener.onServicesDiscovered(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            UuidValue uuidValue = new UuidValue(ch.getService().getUuid(), ch.getUuid(), ch.getValue());
            Logger2.debug("SimpleBleConnector", "onCharacteristicRead(., " + uuidValue.characteristicUuid + ", " + AndroidUtils.bytesToHex(uuidValue.value) + ", " + status + ")");
            listener.onCharacteristicRead(uuidValue, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            UuidValue uuidValue = new UuidValue(ch.getService().getUuid(), ch.getUuid(), ch.getValue());
            Logger2.debug("SimpleBleConnector", "onCharacteristicWrite(., " + uuidValue.characteristicUuid + ", " + AndroidUtils.bytesToHex(uuidValue.value) + ", " + status + ")");
            listener.onCharacteristicWrite(uuidValue, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            UuidValue uuidValue = new UuidValue(ch.getService().getUuid(), ch.getUuid(), ch.getValue());
            Logger2.debug("SimpleBleConnector", "onCharacteristicChanged(., " + uuidValue.characteristicUuid + ", " + AndroidUtils.bytesToHex(uuidValue.value) + ")");
            listener.onCharacteristicChanged(uuidValue);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor ds, int status) {
            Logger2.debug("SimpleBleConnector", "onDescriptorWrite(., " + ds.getCharacteristic().getUuid() + ", " +
                    ds.getUuid() + ", " + status + ")");
            listener.onDescriptorWrite(ds, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor ds, int status) {
            Logger2.debug("SimpleBleConnector", "onDescriptorRead(., " + ds.getCharacteristic().getUuid() + ", " +
                    ds.getUuid() + ", " + status + ")");
            listener.onDescriptorRead(ds, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Logger2.debug("SimpleBleConnector", "onReadRemoteRssi(" + rssi + ", " + status + ")");
            listener.onReadRemoteRssi(rssi, status);
        }
    };

    /**
     * Finds the service, then the characteristic in the discovered services, and stores the
     * request's value on it so a following writeCharacteristic sends that value. Services must
     * already have been discovered.
     */
    @Override
    public BluetoothGattCharacteristic toGattCharacteristic(GattRequest request) {
        BluetoothGattService gattService = gatt.getService(request.getService().getUuid());
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(request.getCharacteristicUuid());
        characteristic.setValue(request.getValue());
        return characteristic;
    }

    @Override
    public BluetoothGattService getService(UUID uuid) {
        return gatt.getService(uuid);
    }

    /**
     * Only the final states are passed on, with success status and the device's live bond state,
     * and each frees the queue slot. BOND_BONDING is ignored, so the slot stays held while pairing
     * is in progress. Nothing happens before setDevice.
     */
    @Override
    public void onBondStateChanged(int outState) {
        if (device != null) {
            switch (outState) {
                case BluetoothDevice.BOND_NONE:
                    listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, device.getBondState());
                    clearRequestId();
                    break;
                case BluetoothDevice.BOND_BONDED:
                    listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, device.getBondState());
                    clearRequestId();
                    break;
            }
        }
    }

    @TargetApi(19)
    private boolean createBondApi19() {
        return device.createBond();
    }

    // BluetoothDevice.createBond() is not public before API 19, so it is called via reflection.
    private boolean createBondReflect() {
        try {
            // Any failure, such as a missing method or an invocation error, is logged and gives
            // false, which onRequestAllowed reports as a failed bond.
            Method m = device.getClass().getMethod("createBond");
            return (Boolean) m.invoke(device);
        } catch (Exception e) {
            Logger2.error("SimpleBleConnector", "", e);
            return false;
        }
    }

    // Releases the current request so the queue can move on.
    private void clearRequestId() {
        if (requestId >= 0) {
            // The id is reset before cancelling, so a second call, for example a bond callback
            // followed by close, does nothing. The cancel is posted, so the next request starts
            // later on the queue's thread.
            long requestId2 = requestId;
            requestId = -1;
            requestQueue.cancelRequest(requestId2);
        }
    }

    private boolean bondByVersion() {
        // KITKAT is API level 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return createBondApi19();
        } else {
            return createBondReflect();
        }
    }

    // BluetoothDevice.removeBond() is a hidden API, so it is called via reflection.
    private boolean removeBondReflect() {
        try {
            // On any failure this returns false, which onRequestAllowed reports as a failure.
            Method m = device.getClass().getMethod("removeBond");
            return (Boolean) m.invoke(device);
        } catch (Exception e) {
            Logger2.error("SimpleBleConnector", "", e);
            return false;
        }
    }

    @Override
    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public void setDevice(BluetoothDevice device) {
        this.device = device;
    }

    /**
     * Called by the queue once this object holds the slot. The id check relies on the queue
     * setting the id before granting. If the start call returns false, the failure is reported and
     * the slot is freed at once. If it returns true, the slot stays held until onBondStateChanged
     * sees BOND_NONE or BOND_BONDED.
     */
    @Override
    public void onRequestAllowed() {
        Logger2.debug("SimpleBleConnector", "onRequestAllowed()");
        if (requestId < 0) {
            throw new RuntimeException("mRequestId = " + requestId);
        }
        switch (bondAction) {

            case CREATE_BOND:
                Logger2.debug("SimpleBleConnector", "CREATE_BOND");
                if (!bondByVersion()) {
                    // A failed create reports BOND_NONE directly. A failed remove below reports
                    // whatever state the device still has.
                    listener.onBondStateChanged(BluetoothGatt.GATT_FAILURE, BluetoothDevice.BOND_NONE);
                    clearRequestId();
                }
                break;

            case REMOVE_BOND:
                Logger2.debug("SimpleBleConnector", "REMOVE_BOND");
                if (!removeBondReflect()) {
                    listener.onBondStateChanged(BluetoothGatt.GATT_FAILURE, device.getBondState());
                    clearRequestId();
                }
                break;
        }
    }

    @Override
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Logger2.debug("SimpleBleConnector", "readCharacteristic(" + characteristic.getUuid() + ")");
        // A false return means the read never started and no callback will come. The failure is
        // reported through onCharacteristicRead, carrying the characteristic's current cached
        // value.
        if (!gatt.readCharacteristic(characteristic)) {
            UuidValue uuidValue = new UuidValue(characteristic.getService().getUuid(), characteristic.getUuid(), characteristic.getValue());
            listener.onCharacteristicRead(uuidValue, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void writeDescriptor(BluetoothGattDescriptor d) {
        Logger2.debug("SimpleBleConnector", "writeDescriptor(" + d.getCharacteristic().getUuid() + ", " +
                d.getUuid() + ")");
        // If the write is refused, no platform callback follows, so the failure is reported here.
        if (!gatt.writeDescriptor(d)) {
            Logger2.debug("SimpleBleConnector", "BluetoothGatt.writeDescriptor(...) return false");
            listener.onDescriptorWrite(d, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void setListener(BleConnectorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enabled) {
        Logger2.debug("SimpleBleConnector", "setCharacteristicNotification(" + ch.getUuid() + ", " +
                enabled + ")");
        // This only changes local notification delivery. The result is returned to the caller, and
        // no listener callback follows.
        return gatt.setCharacteristicNotification(ch, enabled);
    }

    @Override
    public void createBond() {
        Logger2.debug("SimpleBleConnector", "createBond()");
        // Only BOND_NONE goes through the queue. If bonding is already running, nothing is done
        // and the later bond-state change reports the result. An existing bond is reported as
        // success at once. Any other state value throws.
        switch (device.getBondState()) {

            case BluetoothDevice.BOND_NONE:
                bondAction = BondAction.CREATE_BOND;
                requestQueue.addRequest(this);
                break;

            case BluetoothDevice.BOND_BONDING:
                break;

            case BluetoothDevice.BOND_BONDED:
                listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothDevice.BOND_BONDED);
                break;

            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void writeCharacteristic(BluetoothGattCharacteristic ch) {
        Logger2.debug("SimpleBleConnector", "writeCharacteristic(" + ch.getUuid() + ", " +
                AndroidUtils.bytesToHex(ch.getValue()) + ")");
        // If the platform refuses the write, the failure is reported through onCharacteristicWrite
        // with the value that was to be sent.
        if (!gatt.writeCharacteristic(ch)) {
            UuidValue uuidValue = new UuidValue(ch.getService().getUuid(), ch.getUuid(), ch.getValue());
            listener.onCharacteristicWrite(uuidValue, BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void removeBond() {
        Logger2.debug("SimpleBleConnector", "removeBond()");
        // Both BONDING and BONDED are queued for removal. An absent bond is reported as already
        // removed, and any other state value throws.
        switch (device.getBondState()) {

            case BluetoothDevice.BOND_NONE:
                listener.onBondStateChanged(BluetoothGatt.GATT_SUCCESS, BluetoothDevice.BOND_NONE);
                break;

            case BluetoothDevice.BOND_BONDING:
            case BluetoothDevice.BOND_BONDED:
                bondAction = BondAction.REMOVE_BOND;
                requestQueue.addRequest(this);
                break;

            default:
                throw new RuntimeException();
        }
    }

    @Override
    public void connect() {
        Logger2.debug("SimpleBleConnector", "connect()");
        // Only close clears gatt, so after disconnect alone a new connect throws. autoConnect
        // false asks for a direct connection.
        if (gatt != null) {
            throw new RuntimeException("why connect when mGatt != null");
        }
        gatt = device.connectGatt(context, false, gattCallback);
    }

    @Override
    public void disconnect() {
        Logger2.debug("SimpleBleConnector", "disconnect()");
        // The queue slot is released first, so a pending bond does not block other queued
        // requests.
        clearRequestId();
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public void close() {
        Logger2.debug("SimpleBleConnector", "close()");
        clearRequestId();
        if (gatt != null) {
            gatt.close();
            // Clearing gatt lets connect be called again.
            gatt = null;
        }
    }

    @Override
    public void discoverServices() {
        Logger2.debug("SimpleBleConnector", "discoverServices()");
        // If discovery cannot start, the failure is reported through onServicesDiscovered.
        if (!gatt.discoverServices()) {
            listener.onServicesDiscovered(BluetoothGatt.GATT_FAILURE);
        }
    }

    @Override
    public void readRemoteRssi() {
        Logger2.debug("SimpleBleConnector", "readRemoteRssi()");
        if (!gatt.readRemoteRssi()) {
            // -1 is passed as the RSSI when the read cannot start.
            listener.onReadRemoteRssi(-1, BluetoothGatt.GATT_FAILURE);
        }
    }

    // BluetoothGatt.refresh() is a hidden API that clears the cached services; it is called via reflection.
    @Override
    public boolean refreshGatt() {
        // Any reflection failure is logged as a warning and the method returns false.
        try {
            final Method refresh = gatt.getClass().getMethod("refresh");
            if (refresh != null) {
                return (Boolean) refresh.invoke(gatt);
            }
        } catch (Exception e) {
            Logger2.warn("SimpleBleConnector", "An exception occured while refreshing device");
        }
        return false;
    }
}
