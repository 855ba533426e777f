/*
 * Receives the outcomes of BleConnection requests. Characteristic results arrive as UuidValue,
 * which pairs the data with its UUID, while descriptor results keep the platform descriptor. Every
 * callback carries a status except onCharacteristicChanged, which reports a value the device
 * pushed.
 */
package com.zalrirel.android.ble.gatt;

import android.bluetooth.BluetoothGattDescriptor;

import com.zalrirel.android.ble.data.UuidValue;

/**
 * Receives the GATT and bond callbacks of a {@link BleConnection}.
 */
public interface BleConnectorListener {

    void onConnectionStateChange(int status, int newState);

    void onServicesDiscovered(int status);

    void onCharacteristicRead(UuidValue value, int status);

    void onCharacteristicWrite(UuidValue value, int status);

    void onCharacteristicChanged(UuidValue value);

    void onDescriptorRead(BluetoothGattDescriptor descriptor, int status);

    void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status);

    void onReadRemoteRssi(int rssi, int status);

    void onBondStateChanged(int status, int bondState);
}
