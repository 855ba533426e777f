/*
 * Declares what a caller can ask of one device's GATT link: bonding, connecting, disconnecting and
 * closing, service discovery, characteristic and descriptor reads and writes, notification setup,
 * RSSI reads and a GATT refresh. Most calls return nothing, and their outcomes arrive later
 * through the BleConnectorListener given to setListener. toGattCharacteristic turns a profile's
 * GattRequest model into the platform characteristic that the read and write calls take.
 */
package com.zalrirel.android.ble.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.zalrirel.android.ble.data.GattRequest;

import java.util.UUID;

/**
 * The GATT connection of one device; results come back through {@link BleConnectorListener}.
 */
public interface BleConnection {

    void setDevice(BluetoothDevice device);

    void setListener(BleConnectorListener listener);

    int getBondState();

    void onBondStateChanged(int bondState);

    void createBond();

    void removeBond();

    void connect();

    void disconnect();

    void close();

    void discoverServices();

    BluetoothGattService getService(UUID uuid);

    BluetoothGattCharacteristic toGattCharacteristic(GattRequest request);

    void readCharacteristic(BluetoothGattCharacteristic characteristic);

    void writeCharacteristic(BluetoothGattCharacteristic characteristic);

    void writeDescriptor(BluetoothGattDescriptor descriptor);

    boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    void readRemoteRssi();

    boolean refreshGatt();
}
