/*
 * Declares what a BLE device engine offers to the app and to the task queues built around it. This
 * covers identity and revision strings, connection control, firmware update, busy and error
 * reporting, and access to its context, handler, connector and GATT task controller.
 */
package com.zalrirel.android.ble.connection;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.ble.data.BleProfile;

public interface EngineHost {
    interface EventListener {
        /**
         * Engine의 이벤트를 host에게 알릴때 사용된다.
         */
        void onEvent(EngineHost engineHost, int eventId, Object data);
    }

    String getName();

    String getAddress();

    int getState();

    boolean isAutoConnect();

    void disconnect3();

    void resume();

    void onBondStateChanged(int bondState);

    EventListener getListener();

    void sendMessage(int what, Object obj);

    /**
     * PasswordEngine passes false for rejected input and true for several task failures.
     */
    void notifyError(int error, boolean resetBusy);

    void onScanned(BluetoothDevice device, int rssi);

    String getDeviceName();

    void startFirmwareUpdate(Uri uri);

    void onBleStateChanged(boolean enabled);

    void setBusy(boolean b);

    boolean isConnected();

    void connect();

    void destroy();

    String getHardwareRevision();

    BleConnection getConnector();

    void setListener(EventListener listener);

    void setConnector(BleConnection connector);

    void startFirmwareUpdate(String path);

    void pause();

    void disconnect();

    String getFirmwareRevision();

    String getSoftwareRevision();

    void cancelFirmwareUpdate();


    BleProfile getTaskController();

    void setAutoConnect(boolean b);

    void setRefreshRssi(boolean refresh);

    Context getContext();

    Handler getHandler();

    boolean isBusy();


    boolean isSecurityEnabled();
}
