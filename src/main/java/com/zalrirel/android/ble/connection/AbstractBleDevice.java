/*
 * Models one Bluetooth LE peripheral as a state machine driven by messages on a Looper. Public
 * calls and connector callbacks only post messages to the handler, so all state changes run one at
 * a time on that Looper's thread. Seven inner states handle those messages: unavailable,
 * available, connecting, connected, paused, disconnecting and destroyed. Connecting, connected and
 * disconnecting each run a task built by a subclass factory, and the task sees every message
 * before the state's own switch. Task results update the name, RSSI and revision fields, and the
 * listener is told of each change through sendMessage.
 */
package com.zalrirel.android.ble.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.a.a.b.password.WriteNameTask;
import com.zalrirel.android.a.a.b.task.DiscoverTask2;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.a.a.b.task.ReadFirmwareRevisionTask;
import com.zalrirel.android.a.a.b.task.FirmwareUpdateTask;
import com.zalrirel.android.a.a.b.task.ReadHardwareRevisionTask;
import com.zalrirel.android.a.a.b.task.ReadRssiTask;
import com.zalrirel.android.a.a.b.task.ReadSoftwareRevisionTask;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.ble.gatt.BleConnectorListener;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;
import com.zalrirel.android.util.statemachine.State;
import com.zalrirel.android.util.statemachine.StateMachine;

public abstract class AbstractBleDevice extends StateMachine implements EngineHost {

    protected Context context;

    protected BluetoothDevice bluetoothDevice;

    /**
     * Read only when DestroyedState is entered, to decide whether to quit the handler's Looper.
     */
    private boolean quitLooperOnDestroy;

    // Implement EngineHost -----------------------------------------------
    private EventListener listener;

    private String name;

    /**
     * Both public constructors overwrite this start value: with the scanned RSSI, or with -1 when
     * the device is not available.
     */
    private int rssi = 10000;

    private String address;

    private BleConnection connector;

    /**
     * When true, AvailableState may set busy on entry if autoConnectOnAvailable is on and no
     * disconnect was requested. The name-and-address constructor turns it on.
     */
    private boolean autoConnect;

    /**
     * Set to true on entering ConnectedState. Cleared by disconnect() and by any notifyError call
     * with resetBusy true. A link drop reports its error with resetBusy false, so the flag stays
     * true, and AvailableState then reconnects on its own through isSecurityEnabled().
     */
    private boolean busy;

    /**
     * Set by disconnect() and cleared by connect(). Only AvailableState reads it, to stop the
     * auto-connect that autoConnectOnAvailable allows.
     */
    private boolean disconnectRequested;

    private String firmwareRevision;

    private String hardwareRevision;

    private String softwareRevision;

    /**
     * While true, each RSSI read result or RSSI read error (code 100006) queues the next
     * REFRESH_RSSI 3000 ms later. This gives a poll loop with a 3 s gap.
     */
    private boolean refreshRssi;

    // true once the connected task reported DONE
    private boolean tasksDone;

    /**
     * Static, so it applies to every instance. When false, setBusy does nothing and AvailableState
     * skips both of its auto-connect steps.
     */
    private static boolean autoReconnectEnabled = true;

    /**
     * Static. When true, entering AvailableState sets busy if the device is auto-connect and no
     * disconnect was requested, which sends it straight on to ConnectingState.
     */
    private static boolean autoConnectOnAvailable = false;

    @Override
    public String getDeviceName() {
        // Returns the Bluetooth address, the same value as getAddress(), not the name field.
        return address;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public EventListener getListener() {
        return listener;
    }

    @Override
    public BleConnection getConnector() {
        return connector;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getHardwareRevision() {
        return hardwareRevision;
    }

    @Override
    public String getFirmwareRevision() {
        return firmwareRevision;
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void sendMessage(int what, Object attachment) {
        // Events sent before setListener are dropped rather than queued, because this checks for a
        // null listener.
        if (listener != null) {
            listener.onEvent(this, what, attachment);
        }
    }

    @Override
    public void notifyError(int error, boolean resetBusy) {
        Logger2.warn(getTag(), "notifyError(" + error + ", " + resetBusy + ")");
        // With resetBusy true, clearing busy stops AvailableState from reconnecting on its own
        // later. The error is then reported as event 10001.
        if (resetBusy) {
            setBusy(false);
        }
        sendMessage(10001, Integer.valueOf(error));
    }

    // public getter/setter -----------------------------------------------
    public int getRssi() {
        return rssi;
    }

    @Override
    public String getSoftwareRevision() {
        return softwareRevision;
    }

    @Override
    public String getAddress() {
        return address;
    }

    @Override
    public int getState() {
        // Valid only after initStates and setMode have run, because currentState is cast to
        // BleState.
        return ((BleState) currentState).getStateId();
    }

    @Override
    protected abstract String getTag();

    /**
     * Each factory is called at most once per state instance, the first time that state is
     * entered. The task it returns is reused for every later entry.
     */
    protected abstract CommandTarget createConnectedTask();

    protected abstract CommandTarget createConnectingTask();

    protected abstract CommandTarget createDisconnectingTask();

    @Override
    public boolean isAutoConnect() {
        return autoConnect;
    }

    private void setDisconnectRequested(boolean disconnectRequested) {
        this.disconnectRequested = disconnectRequested;
    }

    protected void updateName(String newName, boolean silent) {
        Logger2.debug(getTag(), "updateNameInternal(" + newName + ", " + silent + ")");
        // A null name is stored as an empty string. So a device first built with name "" reports
        // no change when a task later returns null.
        if (newName == null) {
            newName = "";
        }
        if (!AndroidUtils.equalsNullSafe(name, newName)) {
            name = newName;
            if (!silent) {
                sendMessage(10003, name);
            }
        } else {
            Logger2.debug(getTag(), "no change, do nothing");
        }
    }

    private void updateHardwareRevision(String hardwareRevision, boolean silent) {
        Logger2.debug(getTag(), "updateHardwareRevisionInternal(" + hardwareRevision + ", " + silent
                + ")");

        // A null stored value counts as changed even when the new value is also null, so the
        // listener can get event 10006 with a null attachment. The firmware and software versions
        // below work the same way.
        if (this.hardwareRevision != null && this.hardwareRevision.equals(hardwareRevision)) {
            Logger2.debug(getTag(), "no change, do nothing");
        } else {
            this.hardwareRevision = hardwareRevision;
            if (!silent) {
                sendMessage(10006, hardwareRevision);
            }
        }
    }

    private void updateFirmwareRevision(String firmwareRevision, boolean silent) {
        Logger2.debug(getTag(), "updateFirmwareRevisionInternal(" + firmwareRevision + ", " + silent
                + ")");
        if (this.firmwareRevision != null && this.firmwareRevision.equals(firmwareRevision)) {
            Logger2.debug(getTag(), "no change, do nothing");
        } else {
            this.firmwareRevision = firmwareRevision;
            if (!silent) {
                sendMessage(10008, firmwareRevision);
            }
        }
    }

    private void updateSoftwareRevision(String softwareRevision, boolean silent) {
        Logger2.debug(getTag(), "updateSoftwareRevisionInternal(" + softwareRevision + ", " + silent
                + ")");
        if (this.softwareRevision != null && this.softwareRevision.equals(softwareRevision)) {
            Logger2.debug(getTag(), "no change, do nothing");
        } else {
            this.softwareRevision = softwareRevision;
            if (!silent) {
                sendMessage(10004, softwareRevision);
            }
        }
    }

    // public methods -----------------------------------------------------

    protected AbstractBleDevice() {
    }

    /**
     * Builds from a scanned device. deviceAvailable picks the start state: available, with the
     * given RSSI, or unavailable, with RSSI -1. The device must not be null, because its name and
     * address are read here.
     */
    public AbstractBleDevice(Context context,
                             BluetoothDevice device, int initialRssi,
                             boolean deviceAvailable, Looper looper, boolean quitLooperOnDestroy) {
        super(looper);
        this.quitLooperOnDestroy = quitLooperOnDestroy;

        this.context = context;
        this.bluetoothDevice = device;

        this.name = bluetoothDevice.getName();
        if (name == null) {
            name = "";
        }
        this.address = bluetoothDevice.getAddress();
        this.rssi = deviceAvailable ? initialRssi : -1;

        // The states must exist before setMode, because setMode is passed one of them.
        initStates();

        setMode(deviceAvailable ? availableState : unavailableState);
    }

    /**
     * Builds from a stored name and address with no BluetoothDevice, so the device is filled in
     * later by the first scan result. It starts unavailable with auto-connect on.
     */
    public AbstractBleDevice(Context context, String name, String address,
                             Looper looper, boolean quitLooperOnDestroy) {
        super(looper);
        this.quitLooperOnDestroy = quitLooperOnDestroy;

        this.context = context;
        this.name = name;
        this.address = address;
        this.rssi = -1;
        setAutoConnect(true);

        initStates();

        setMode(unavailableState);
    }

    // Events -------------------------------------------------------------

    protected void handleTaskEvent(CommandTarget task, CommandBase event) {
        // Results that arrive before the task's predefined steps finish update the fields without
        // telling the listener. For example, revisions read during connecting are stored silently,
        // and later reads report any change.
        boolean silent = !task.isPredefinedDone();
        if (event instanceof ReadHardwareRevisionTask) {
            updateHardwareRevision(((ReadHardwareRevisionTask) event).getCharacteristic().getStringValue(), silent);
        } else if (event instanceof ReadFirmwareRevisionTask) {
            updateFirmwareRevision(((ReadFirmwareRevisionTask) event).getCharacteristic().getStringValue(), silent);
        } else if (event instanceof ReadSoftwareRevisionTask) {
            updateSoftwareRevision(((ReadSoftwareRevisionTask) event).getCharacteristic().getStringValue(), silent);
        } else if (event instanceof WriteNameTask) {
            updateName(((WriteNameTask) event).getResult().getStringValue(), silent);
        } else if (event instanceof ReadRssiTask) {
            updateRssi(((ReadRssiTask) event).getRssi(), silent);
            // Keeps the poll loop going: each RSSI result schedules the next read.
            if (refreshRssi) {
                handler.sendEmptyMessageDelayed(InternalEvent.REFRESH_RSSI, 3000);
            }
        } else if (event instanceof DiscoverTask2) {
            // A discover result can carry all three revisions at once. Each one is compared and
            // reported on its own.
            updateHardwareRevision(((DiscoverTask2) event).getHardwareRevision(), silent);
            updateFirmwareRevision(((DiscoverTask2) event).getFirmwareRevision(), silent);
            updateSoftwareRevision(((DiscoverTask2) event).getSoftwareRevision(), silent);
        }
    }

    // maps task error codes to device errors reported to the listener
    protected void handleTaskErrorCode(CommandTarget task, CommandBase event, int errorCode) {
        // Turns task error codes into the device error codes sent through notifyError. Codes not
        // listed are ignored. For example, 100015 becomes error 20003 and clears busy, while
        // 100019 becomes 20002 and keeps busy.
        switch (errorCode) {
            case 100003:
                notifyError(20004, true);
                break;
            case 100006:
                // A failed RSSI read still schedules the next one, so one failure does not end the
                // poll loop.
                if (refreshRssi) {
                    handler.sendEmptyMessageDelayed(InternalEvent.REFRESH_RSSI, 3000);
                }
                break;
            case 100015:
                notifyError(20003, true);
                break;
            case 100019:
                notifyError(20002, false);
                break;
            case 100106:
                notifyError(20100, true);
                break;
            case 100107:
                notifyError(20101, true);
                break;
            case 100108:
                notifyError(20103, true);
                break;
            case 100109:
                notifyError(20104, false);
                break;
            default:
                break;
        }
    }

    protected void handleTaskRequest(CommandTarget task, UuidValue request) {
        // do nothing
    }

    @Override
    public void onBleStateChanged(boolean ble) {
        Logger2.debug(getTag(), "onBleStateChanged(" + ble + ")");

        MessageAttachments attachments = new MessageAttachments();
        attachments.put("attachment.ble.state", ble);

        // Posted rather than handled here, so a Bluetooth power change is seen by whichever state
        // is current when the handler runs.
        handler.sendMessage(handler.obtainMessage(InternalEvent.SET_BLUETOOTH_STATE, attachments));
    }

    @Override
    public void onBondStateChanged(int bond) {
        Logger2.debug(getTag(), "onBondStateChanged(" + bond + ")");
        // Calls the connector directly on the caller's thread, so setConnector must have been
        // called first.
        connector.onBondStateChanged(bond);
    }

    protected void updateRssi(int rssi, boolean silent) {
        Logger2.debug(getTag(), "updateRssiInternal(" + rssi + ", " + silent + ")");
        // Plain int compare. A result equal to the stored value sends no event, even when silent
        // is false.
        if (this.rssi != rssi) {
            this.rssi = rssi;
            if (!silent) {
                sendMessage(10002, Integer.valueOf(rssi));
            }
        } else {
            Logger2.debug(getTag(), "no change, do nothing");
        }
    }

    // Control ------------------------------------------------------------

    @Override
    public void setListener(EventListener listener) {
        // One-shot: a second call throws, even with the same listener.
        if (this.listener != null) {
            throw new RuntimeException("init listener twice");
        }
        this.listener = listener;
    }

    @Override
    public void startFirmwareUpdate(Uri uri) {
        Logger2.debug(getTag(), "startFirmwareUpdate(" + uri + ")");
        MessageAttachments attachments = new MessageAttachments();
        attachments.put("attachments.key.object", uri);

        handler.sendMessage(handler.obtainMessage(InternalEvent.START_FIRMWARE_UPDATE, attachments));
    }

    @Override
    public void setConnector(BleConnection connector) {
        // One-shot: a second call throws. It must be called before any scan result is applied or
        // any bond change arrives, because both use the connector.
        if (this.connector != null) {
            throw new RuntimeException("init connector twice");
        }
        this.connector = connector;

        // From here on, every GATT callback from the connector becomes a handler message through
        // connectorListener.
        this.connector.setListener(connectorListener);
    }

    @Override
    public void setBusy(boolean busy) {
        // Sends event 10009 only when the value actually changes. When autoReconnectEnabled is
        // false, the flag is left as it is.
        if (autoReconnectEnabled) {
            if (this.busy != busy) {
                this.busy = busy;
                sendMessage(10009, Boolean.valueOf(busy));
            }
        }
    }

    @Override
    public void onScanned(BluetoothDevice device, int rssi) {
        Logger2.debug(getTag(), "onScanned(" + device.getAddress() + ", " + rssi + ")");
        MessageAttachments attachments = new MessageAttachments();
        attachments.put("attachment.ble_device", device);
        attachments.put("attachment.ble_device.rssi", Integer.valueOf(rssi));

        // The device and RSSI are packed together so the current state can apply both in one step
        // on the handler thread.
        handler.sendMessage(handler.obtainMessage(InternalEvent.DEVICE_SCANNED, attachments));
    }

    @Override
    public void connect() {
        Logger2.debug(getTag(), "connect()");
        // Clears the flag before posting CONNECT so that auto-connect on a later entry to
        // AvailableState is allowed again. Only AvailableState acts on CONNECT itself.
        setDisconnectRequested(false);
        handler.sendMessage(handler.obtainMessage(InternalEvent.CONNECT));
    }

    @Override
    public void destroy() {
        Logger2.debug(getTag(), "destroy()");
        handler.sendMessage(handler.obtainMessage(InternalEvent.DESTROY));
    }

    @Override
    public void disconnect() {
        Logger2.debug(getTag(), "disconnect()");
        // Clears busy at once, on the caller's thread, so a drop that happens while the DISCONNECT
        // message is still queued does not cause a reconnect.
        setDisconnectRequested(true);
        setBusy(false);
        handler.sendMessage(handler.obtainMessage(InternalEvent.DISCONNECT));
    }

    @Override
    public void pause() {
        Logger2.debug(getTag(), "pause()");
        handler.sendMessage(handler.obtainMessage(InternalEvent.PAUSE));
    }

    @Override
    public void disconnect3() {
        // Same as pause(): a connected or connecting device is disconnected and then held paused.
        pause();
    }

    @Override
    public void setAutoConnect(boolean autoConnect) {
        this.autoConnect = autoConnect;
    }

    @Override
    public void resume() {
        Logger2.debug(getTag(), "resume()");
        handler.sendMessage(handler.obtainMessage(InternalEvent.RESUME));
    }

    @Override
    public void setRefreshRssi(boolean refresh) {
        Logger2.debug(getTag(), "setRefreshRssi(" + refresh + ")");
        if (refreshRssi != refresh) {
            refreshRssi = refresh;

            // Removes any queued refresh first, so switching off stops the loop. Switching on
            // starts one fresh loop right away. Calling again with the same value does nothing,
            // which avoids a second chain running alongside the first.
            handler.removeMessages(InternalEvent.REFRESH_RSSI);
            if (refreshRssi) {
                handler.sendEmptyMessage(InternalEvent.REFRESH_RSSI);
            }
        }
    }

    private void applyScanResult(MessageAttachments attachments, boolean updateDevice) {
        // With updateDevice false, a device that is already known is kept and the connector is not
        // touched. The device is replaced only when none is stored yet.
        if (updateDevice || bluetoothDevice == null) {
            bluetoothDevice = (BluetoothDevice) attachments.get("attachment.ble_device");
            // hand the scanned device to the connector
            connector.setDevice(bluetoothDevice);
        }
        // Scan results are never silent, so a changed RSSI or name is always reported.
        updateRssi(((Integer) attachments.get("attachment.ble_device.rssi")), false);
        updateName(bluetoothDevice.getName(), false);
    }

    /**
     * State ids sent to the listener with event 10000 and returned by getState().
     */
    private static class PublicState {
        public final static int UNAVAILABLE = 0;
        public final static int AVAILABLE = 1;
        public final static int CONNECTING = 2;
        public final static int CONNECTED = 3;
        public final static int PAUSED = 4;
        public final static int DISCONNECTING = 5;
        public final static int DESTROYED = 6;
    }

    private static class InternalEvent {
        /**
         * Handler what codes, numbered one after another from 1000.
         */
        private final static int MESSAGE_OFFSET = 1000;

        public final static int CONNECT = MESSAGE_OFFSET;
        public final static int DISCONNECT = MESSAGE_OFFSET + 1;
        public final static int RESUME = MESSAGE_OFFSET + 2;
        public final static int PAUSE = MESSAGE_OFFSET + 3;
        public final static int DESTROY = MESSAGE_OFFSET + 4;
        public final static int DEVICE_SCANNED = MESSAGE_OFFSET + 5;
        public final static int SET_BLUETOOTH_STATE = MESSAGE_OFFSET + 6;
        public final static int GATT_STATE_CHANGED = MESSAGE_OFFSET + 7;
        public final static int GATT_CONN_STATE_CHANGED = MESSAGE_OFFSET + 8;
        public final static int GATT_SERVICES_DISCOVERED = MESSAGE_OFFSET + 9;
        public final static int GATT_CHARA_READ = MESSAGE_OFFSET + 10;
        public final static int GATT_CHARA_WRITTEN = MESSAGE_OFFSET + 11;
        public final static int GATT_CHARA_CHANGED = MESSAGE_OFFSET + 12;
        public final static int GATT_DESCR_READ = MESSAGE_OFFSET + 13;
        public final static int GATT_DESCR_WRITTEN = MESSAGE_OFFSET + 14;
        public final static int GATT_RSSI_READ = MESSAGE_OFFSET + 15;
        public final static int AVAILABLE_TIMEOUT = MESSAGE_OFFSET + 16;
        public final static int START_FIRMWARE_UPDATE = MESSAGE_OFFSET + 17;
        public final static int CANCEL_FIRMWARE_UPDATE = MESSAGE_OFFSET + 18;
        public final static int REFRESH_RSSI = MESSAGE_OFFSET + 19;
    }

    /**
     * Runs the connecting task. When its predefined steps are over, the state moves to connected
     * on DONE or to disconnecting on ERROR.
     */
    protected class ConnectingState extends BleState implements
            CommandTarget.Listener {

        private CommandTarget task;

        private final String tag = getTag() + "." + ConnectingState.class.getSimpleName();

        protected ConnectingState() {
        }

        @Override
        public void onEnter() {
            // The task and its listener are set up only on the first entry. A later reconnect
            // restarts the same task.
            if (task == null) {
                task = createConnectingTask();
                task.setListener(this);
            }
            sendMessage(10000,
                    Integer.valueOf(PublicState.CONNECTING));
            task.start();
        }

        @Override
        public void onExit() {
            task.stop();
        }

        @Override
        public void handleMessage(Message message) {
            // The task sees each message first. Only messages it does not take reach the switch
            // below.
            if (task.handleMessage(message)) {
                return;
            }

            switch (message.what) {
                case InternalEvent.DEVICE_SCANNED:
                    // While connecting, a scan updates only RSSI and name, and keeps the device
                    // the connection was started with.
                    applyScanResult((MessageAttachments) message.obj, false);
                    break;

                case InternalEvent.GATT_CONN_STATE_CHANGED:
                    int gattStatus = (int) ((MessageAttachments) message.obj).get("attachment.gatt.status");
                    int state = (int) ((MessageAttachments) message.obj).get("attachment.gatt.state");
                    // A GATT failure or a disconnect here reports error 20000, clears busy so no
                    // automatic reconnect follows, and then disconnects to the default target,
                    // unavailable.
                    if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                        notifyError(20000, true);
                        setMode(disconnectingState);
                    } else if (state == BluetoothGatt.STATE_CONNECTED) {
                        Logger2.warn(getTag(),
                                "why receive BluetoothGatt.STATE_CONNECTED outside ConnectTask");
                    } else if (state == BluetoothGatt.STATE_DISCONNECTED) {
                        notifyError(20000, true);
                        setMode(disconnectingState);
                    }
                    break;

                case InternalEvent.DISCONNECT:
                    setMode(disconnectingState);
                    break;

                case InternalEvent.SET_BLUETOOTH_STATE:
                    boolean bleOn = (Boolean) ((MessageAttachments) message.obj).get("attachment.ble.state");
                    if (!bleOn) {
                        // Bluetooth turned off: tear down, then go to unavailable rather than
                        // available.
                        setMode(disconnectingState.withTarget(unavailableState));
                    }
                    break;

                case InternalEvent.PAUSE:
                    // Disconnect first, then pause. A later RESUME goes back to connecting.
                    setMode(disconnectingState.withTarget(pausedState.withTarget(connectingState)));
                    break;

                case InternalEvent.DESTROY:
                    setMode(disconnectingState.withTarget(destroyedState));
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getStateId() {
            return PublicState.CONNECTING;
        }

        @Override
        public String toString() {
            return ConnectingState.class.getSimpleName();
        }

        @Override
        public void onPredefinedTasksOver(TaskResult taskResult) {
            Logger2.debug(tag, "onPredefinedTasksOver(" + taskResult + ")");
            // TaskResult values other than DONE and ERROR leave the state as it is.
            switch (taskResult) {
                case DONE:
                    setMode(connectedState);
                    break;
                case ERROR:
                    setMode(disconnectingState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTaskDone(CommandTarget task, CommandBase event) {
            handleTaskEvent(task, event);
        }

        @Override
        public void onTaskError(CommandTarget task, CommandBase event, int errorCode) {
            handleTaskErrorCode(task, event, errorCode);
        }

        @Override
        public void onTaskRequest(CommandTarget task, UuidValue data) {
            AbstractBleDevice.this.handleTaskRequest(task, data);
        }

    }

    /**
     * End state: entering it reports DESTROYED, and every later message is ignored.
     */
    private class DestroyedState extends BleState {

        DestroyedState() {
        }

        @Override
        public void onEnter() {
            sendMessage(10000,
                    Integer.valueOf(PublicState.DESTROYED));
            // quitSafely lets messages that are already due run, and drops delayed ones such as a
            // pending timeout or RSSI refresh.
            if (quitLooperOnDestroy) {
                handler.getLooper().quitSafely();
            }
        }

        @Override
        public void onExit() {
            // do nothing
        }

        @Override
        public void handleMessage(Message message) {
            // do nothing
        }

        @Override
        public int getStateId() {
            return PublicState.DESTROYED;
        }

        @Override
        public String toString() {
            return DestroyedState.class.getSimpleName();
        }

    }

    /**
     * The device was seen recently. If no new scan result comes within 15000 ms, it falls back to
     * unavailable.
     */
    private class AvailableState extends BleState {

        AvailableState() {
        }

        /**
         * Cancels first, so each scan restarts the 15 s window rather than adding a second
         * timeout.
         */
        private void scheduleTimeout() {
            cancelTimeout();
            handler.sendEmptyMessageDelayed(InternalEvent.AVAILABLE_TIMEOUT, 15000);
        }

        private void cancelTimeout() {
            handler.removeMessages(InternalEvent.AVAILABLE_TIMEOUT);
        }

        @Override
        public void onEnter() {
            scheduleTimeout();
            sendMessage(10000,
                    Integer.valueOf(PublicState.AVAILABLE));

            // The second check reads busy. It is true either because it was just set above or
            // because it was left set by a connection that dropped. In both cases the state moves
            // straight on to connecting.
            if (autoReconnectEnabled) {
                if (autoConnectOnAvailable &&
                        !disconnectRequested && isAutoConnect()) {
                    setBusy(true);
                }
                if (isSecurityEnabled()) {
                    setMode(connectingState);
                }
            }
        }

        @Override
        public void onExit() {
            cancelTimeout();
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case InternalEvent.DEVICE_SCANNED:
                    applyScanResult((MessageAttachments) message.obj, true);
                    // Each fresh scan result restarts the timeout, so the device stays available
                    // as long as scans keep arriving.
                    scheduleTimeout();
                    break;

                case InternalEvent.DESTROY:
                    setMode(destroyedState);
                    break;

                case InternalEvent.PAUSE:
                    setMode(pausedState);
                    break;

                case InternalEvent.CONNECT:
                    setMode(connectingState);
                    break;

                // Fires only when no scan has arrived for 15 s since the last schedule.
                case InternalEvent.AVAILABLE_TIMEOUT:
                    setMode(unavailableState);
                    break;

                case InternalEvent.SET_BLUETOOTH_STATE:
                    boolean bleOn = (Boolean) ((MessageAttachments) message.obj).get("attachment.ble.state");
                    if (!bleOn) {
                        setMode(unavailableState);
                    }
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getStateId() {
            return PublicState.AVAILABLE;
        }

        @Override
        public String toString() {
            return AvailableState.class.getSimpleName();
        }

    }

    /**
     * Runs the connected task, which ends its predefined steps with DONE or ERROR. Firmware update
     * requests are handed to this task.
     */
    private class ConnectedState extends BleState implements CommandTarget.Listener {

        private CommandTarget task;

        private final String tag = getTag() + "." + ConnectedState.class.getSimpleName();

        ConnectedState() {
        }

        @Override
        public void onEnter() {
            // tasksDone stays false until the task reports DONE on this connection.
            tasksDone = false;
            if (task == null) {
                task = createConnectedTask();
                task.setListener(this);
            }
            // Marks the device as one to reconnect. This flag survives an unexpected link drop.
            setBusy(true);
            sendMessage(10000,
                    Integer.valueOf(PublicState.CONNECTED));
            task.start();
        }

        @Override
        public void onExit() {
            task.stop();
            tasksDone = false;
            // Leaving the connected state turns periodic RSSI refresh off. setRefreshRssi(true)
            // must be called again after reconnecting.
            refreshRssi = false;
        }

        @Override
        public void handleMessage(Message message) {
            // The task gets first chance at each message, so GATT results it is waiting for never
            // reach this switch.
            if (task.handleMessage(message)) {
                return;
            }

            switch (message.what) {
                // UNAVAILABLE
                case InternalEvent.SET_BLUETOOTH_STATE:
                    boolean bleOn = (Boolean) ((MessageAttachments) message.obj).get("attachment.ble.state");
                    if (!bleOn) {
                        setMode(disconnectingState
                                .withTarget(unavailableState));
                    }
                    break;

                case InternalEvent.GATT_CONN_STATE_CHANGED:
                    int gattStatus = (int) ((MessageAttachments) message.obj).get("attachment.gatt.status");
                    int state = (int) ((MessageAttachments) message.obj).get("attachment.gatt.state");
                    // Unlike the connecting state, the error here keeps busy set. After the link
                    // drops, the device goes unavailable, then available on the next scan, and
                    // then reconnects because busy is still true.
                    if (gattStatus != BluetoothGatt.GATT_SUCCESS) {
                        notifyError(20001, false);
                        setMode(disconnectingState);
                    } else if (state == BluetoothGatt.STATE_CONNECTED) {
                        Logger2.warn(getTag(),
                                "why receive BluetoothGatt.STATE_CONNECTED when connected");
                    } else if (state == BluetoothGatt.STATE_DISCONNECTED) {
                        notifyError(20001, false);
                        setMode(disconnectingState);
                    }

                    break;

                case InternalEvent.START_FIRMWARE_UPDATE:
                    // A string key takes precedence. The Uri is only read when the request came
                    // from startFirmwareUpdate(Uri), which stores under the object key.
                    String key = (String) ((MessageAttachments) message.obj).get("attachments.key.string");
                    if (key != null) {
                        task.addTask(new FirmwareUpdateTask(key));
                    } else {
                        Uri uri = (Uri) ((MessageAttachments) message.obj).get("attachments.key.object");
                        task.addTask(new FirmwareUpdateTask(uri));
                    }
                    break;

                case InternalEvent.CANCEL_FIRMWARE_UPDATE:
                    // Forwarded straight to the task, which decides what cancelling means.
                    task.cancelFirmwareUpdate();
                    break;

                case InternalEvent.DISCONNECT:
                    setMode(disconnectingState);
                    break;

                case InternalEvent.PAUSE:
                    // Same chain as in ConnectingState: disconnect, hold paused, and reconnect on
                    // RESUME.
                    setMode(disconnectingState.withTarget(pausedState
                            .withTarget(connectingState)));
                    break;

                case InternalEvent.DESTROY:
                    setMode(disconnectingState.withTarget(destroyedState));
                    break;

                default:
                    break;

            }
        }

        @Override
        public int getStateId() {
            return PublicState.CONNECTED;
        }

        @Override
        public String toString() {
            return ConnectedState.class.getSimpleName();
        }

        @Override
        public void onPredefinedTasksOver(TaskResult taskResult) {
            Logger2.debug(tag, "onPredefinedTasksOver(" + taskResult + ")");
            switch (taskResult) {
                case DONE:
                    // Event 10007 is sent once per connection, when the task's predefined steps
                    // succeed.
                    tasksDone = true;
                    sendMessage(10007, null);
                    break;
                // Clears busy, so a connection that failed its setup steps is not reconnected
                // automatically.
                case ERROR:
                    // do disconnection
                    notifyError(
                            20005, true);
                    setMode(disconnectingState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onTaskDone(CommandTarget task, CommandBase event) {
            handleTaskEvent(task, event);
        }

        @Override
        public void onTaskError(CommandTarget task, CommandBase event, int errorCode) {
            handleTaskErrorCode(task, event, errorCode);
        }

        @Override
        public void onTaskRequest(CommandTarget task, UuidValue data) {
            AbstractBleDevice.this.handleTaskRequest(task, data);
        }

    }

    /**
     * Runs the disconnecting task and, when its predefined steps are over with any result, moves
     * to the stored target. The target defaults to unavailable and is reset on exit.
     */
    private class DisconnectingState extends BleState implements CommandTarget.Listener {

        private CommandTarget task;

        private final String tag = getTag() + "." + DisconnectingState.class.getSimpleName();

        /**
         * Where to go when the disconnect finishes. Callers set it through withTarget just before
         * setMode.
         */
        private BleState target = unavailableState;

        DisconnectingState() {
        }

        private void resetTarget() {
            target = unavailableState;
        }

        /**
         * Returns this state, so a call such as setMode(disconnectingState.withTarget(x)) sets the
         * target and the next state in one expression. Targets can be chained through
         * pausedState.withTarget.
         */
        BleState withTarget(BleState target) {
            this.target = target;
            return this;
        }

        @Override
        public void onEnter() {
            if (task == null) {
                task = createDisconnectingTask();
                task.setListener(this);
            }
            sendMessage(10000,
                    Integer.valueOf(PublicState.DISCONNECTING));
            task.start();
        }

        @Override
        public void onExit() {
            task.stop();
            // Each disconnect starts again from the default target, unavailable.
            resetTarget();
        }

        @Override
        public void handleMessage(Message message) {
            if (task.handleMessage(message)) {
                return;
            }

            switch (message.what) {

                // UNAVAILABLE
                case InternalEvent.SET_BLUETOOTH_STATE:
                    boolean bleOn = (Boolean) ((MessageAttachments) message.obj).get("attachment.ble.state");
                    if (!bleOn) {
                        // Bluetooth turned off mid-disconnect: an available target becomes
                        // unavailable, and a paused target will resume to unavailable. Other
                        // targets, such as destroyed, are kept.
                        if (target == availableState) {
                            withTarget(unavailableState);
                        } else if (target == pausedState) {
                            withTarget(pausedState.withTarget(unavailableState));
                        }
                    }
                    break;

                case InternalEvent.RESUME:
                    if (target == pausedState) {
                        // RESUME before the disconnect finishes skips the paused step and goes
                        // straight to where paused would have resumed.
                        withTarget(pausedState.target);
                    }
                    break;

                case InternalEvent.PAUSE:
                    // A PAUSE arriving mid-disconnect puts paused in front of the current target,
                    // when that target is available or unavailable.
                    if (target == availableState) {
                        withTarget(pausedState);
                    } else if (target == unavailableState) {
                        withTarget(pausedState.withTarget(unavailableState));
                    }
                    break;

                case InternalEvent.DESTROY:
                    withTarget(destroyedState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getStateId() {
            return PublicState.DISCONNECTING;
        }

        @Override
        public String toString() {
            return DisconnectingState.class.getSimpleName();
        }

        @Override
        public void onPredefinedTasksOver(TaskResult taskResult) {
            Logger2.debug(tag, "onPredefinedTasksOver(" + taskResult + ")");
            // setMode receives the target value that was stored when the task finished.
            setMode(target);
        }

        @Override
        public void onTaskDone(CommandTarget task, CommandBase event) {
            // do nothing
        }

        @Override
        public void onTaskError(CommandTarget task, CommandBase event, int errorCode) {
            // do nothing
        }

        @Override
        public void onTaskRequest(CommandTarget task, UuidValue data) {
            // do nothing
        }

    }

    /**
     * Holds the device idle until RESUME, then moves to the stored target. The target defaults to
     * unavailable and is reset on exit.
     */
    private class PausedState extends BleState {

        private BleState target = unavailableState;

        PausedState() {
        }

        private void resetTarget() {
            target = unavailableState;
        }

        BleState withTarget(BleState target) {
            this.target = target;
            return this;
        }

        /**
         * Does nothing but report PAUSED. No scan timeout runs, so the device is not dropped while
         * paused.
         */
        @Override
        public void onEnter() {
            sendMessage(10000,
                    Integer.valueOf(PublicState.PAUSED));
        }

        @Override
        public void onExit() {
            resetTarget();
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case InternalEvent.DEVICE_SCANNED:
                    applyScanResult((MessageAttachments) message.obj, true);
                    // A scan while paused means the device is present again. Resume will then go
                    // to available instead of unavailable.
                    if (target == unavailableState) {
                        withTarget(availableState);
                    }
                    break;

                case InternalEvent.SET_BLUETOOTH_STATE:
                    boolean bleOn = (Boolean) ((MessageAttachments) message.obj).get("attachment.ble.state");
                    if (!bleOn) {
                        // Bluetooth off undoes that: an available target falls back to
                        // unavailable. A connecting target is left unchanged.
                        if (target == availableState) {
                            withTarget(unavailableState);
                        }
                    }
                    break;

                case InternalEvent.RESUME:
                    // For example, paused from connected gives target connecting, so RESUME
                    // reconnects. Paused from unavailable with a scan in between gives target
                    // available.
                    setMode(target);
                    break;

                case InternalEvent.DESTROY:
                    setMode(destroyedState);
                    break;

                default:
                    break;
            }
        }

        @Override
        public int getStateId() {
            return PublicState.PAUSED;
        }

        @Override
        public String toString() {
            return PausedState.class.getSimpleName();
        }

    }

    /**
     * No device is known. The first scan result makes it available. CONNECT is ignored here.
     */
    private class UnavailableState extends BleState {

        UnavailableState() {
        }

        @Override
        public void onEnter() {
            // wipe scan result
            bluetoothDevice = null;
            sendMessage(10000,
                    Integer.valueOf(PublicState.UNAVAILABLE));
        }

        @Override
        public void onExit() {
            // do nothing
        }

        @Override
        public void handleMessage(Message message) {

            switch (message.what) {
                case InternalEvent.DEVICE_SCANNED:
                    applyScanResult((MessageAttachments) message.obj, true);
                    // The scanned device replaces the stored one, which onEnter cleared.
                    setMode(availableState);
                    break;
                case InternalEvent.PAUSE:
                    // Pausing from here resumes to unavailable, unless a scan arrives while
                    // paused.
                    setMode(pausedState.withTarget(unavailableState));
                    break;
                case InternalEvent.DESTROY:
                    setMode(destroyedState);
                    break;
                default:
                    break;
            }
        }

        @Override
        public int getStateId() {
            return PublicState.UNAVAILABLE;
        }

        @Override
        public String toString() {
            return UnavailableState.class.getSimpleName();
        }

    }

    /**
     * Every state reports a public id so getState(), isBusy() and isConnected() can work from
     * currentState alone.
     */
    private abstract class BleState implements State {

        public abstract int getStateId();

        public abstract void onEnter();

        public abstract void onExit();

        /**
         * Final, so the StateMachine's enter and exit always go through the subclass hooks.
         */
        @Override
        public final void enter() {
            onEnter();
        }

        @Override
        public final void exit() {
            onExit();
        }

    }

    private UnavailableState unavailableState;

    private AvailableState availableState;

    private ConnectingState connectingState;

    private ConnectedState connectedState;

    private PausedState pausedState;

    private DisconnectingState disconnectingState;

    private DestroyedState destroyedState;

    // FSM Control --------------------------------------------------------
    private void initStates() {
        // Each state is created once per device and reused. The targets and tasks stored inside
        // the states therefore carry over between visits.
        unavailableState = new UnavailableState();
        availableState = new AvailableState();
        connectingState = new ConnectingState();
        connectedState = new ConnectedState();
        pausedState = new PausedState();
        disconnectingState = new DisconnectingState();
        destroyedState = new DestroyedState();
    }

    // UserInput ----------------------------------------------------------

    @Override
    public boolean isBusy() {
        // Based only on the current state, not on the busy field: available, connecting, connected
        // and disconnecting count as busy, while unavailable, paused and destroyed do not.
        switch (getState()) {
            case PublicState.AVAILABLE:
            case PublicState.CONNECTING:
            case PublicState.CONNECTED:
            case PublicState.DISCONNECTING:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isConnected() {
        return getState() == PublicState.CONNECTED;
    }

    @Override
    public boolean isSecurityEnabled() {
        // Returns the busy field, which AvailableState uses to decide whether to connect on entry.
        return busy;
    }

    @Override
    public void startFirmwareUpdate(String key) {
        Logger2.debug(getTag(), "startFirmwareUpdate(" + key + ")");
        MessageAttachments attachments = new MessageAttachments();
        // Stored under the string key, which ConnectedState checks before the Uri key.
        attachments.put("attachments.key.string", key);

        handler.sendMessage(handler.obtainMessage(InternalEvent.START_FIRMWARE_UPDATE, attachments));
    }

    @Override
    public void cancelFirmwareUpdate() {
        Logger2.debug(getTag(), "cancelFirmwareUpdate()");
        // Posted like the other commands. Of the state switches shown, only ConnectedState acts on
        // it.
        handler.sendEmptyMessage(InternalEvent.CANCEL_FIRMWARE_UPDATE);
    }

    // connector callbacks are forwarded to the state machine's handler
    private BleConnectorListener connectorListener = new BleConnectorListener() {

        // Builders for the attachment maps read by the states and tasks. Every map carries the
        // GATT status under the same key.
        private MessageAttachments buildDescriptorAttachments(BluetoothGattDescriptor descriptor, int status) {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.gatt.status", Integer.valueOf(status));
            attachments.put("attachment.gatt.descriptor", descriptor);
            return attachments;
        }

        private MessageAttachments buildCharacteristicAttachments(UuidValue characteristic, int status) {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.gatt.status", Integer.valueOf(status));
            attachments.put("attachment.gatt.characteristic.data", characteristic);
            return attachments;
        }

        private MessageAttachments buildStateAttachments(int status, int newState) {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.gatt.status", Integer.valueOf(status));
            attachments.put("attachment.gatt.state", Integer.valueOf(newState));
            return attachments;
        }

        private MessageAttachments buildRssiAttachments(int rssi, int status) {
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachment.gatt.status", Integer.valueOf(status));
            attachments.put("attachment.gatt.rssi", Integer.valueOf(rssi));
            return attachments;
        }

        @Override
        public void onServicesDiscovered(int status) {
            // Service discovery has no new state, so 0 is placed in the state slot.
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_SERVICES_DISCOVERED,
                    buildStateAttachments(status, 0)));
        }

        @Override
        public void onBondStateChanged(int status, int newState) {
            // Posted as GATT_STATE_CHANGED, which no state switch matches. Only the current
            // state's task can take it.
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_STATE_CHANGED,
                    buildStateAttachments(status, newState)));
        }

        @Override
        public void onDescriptorRead(BluetoothGattDescriptor descriptor, int status) {
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_DESCR_READ,
                    buildDescriptorAttachments(descriptor, status)));
        }

        @Override
        public void onCharacteristicChanged(UuidValue characteristic) {
            // Change notifications carry no status, so 0 is used.
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_CHARA_CHANGED,
                    buildCharacteristicAttachments(characteristic, 0)));
        }

        @Override
        public void onCharacteristicRead(UuidValue characteristic, int status) {
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_CHARA_READ,
                    buildCharacteristicAttachments(characteristic, status)));
        }

        @Override
        public void onConnectionStateChange(int status, int newState) {
            // The only GATT callback that the state switches check themselves, in connecting and
            // connected, when the task does not take it.
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_CONN_STATE_CHANGED,
                    buildStateAttachments(status, newState)));
        }

        @Override
        public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_DESCR_WRITTEN,
                    buildDescriptorAttachments(descriptor, status)));
        }

        @Override
        public void onCharacteristicWrite(UuidValue characteristic, int status) {
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_CHARA_WRITTEN,
                    buildCharacteristicAttachments(characteristic, status)));
        }

        @Override
        public void onReadRemoteRssi(int rssi, int status) {
            handler.sendMessage(handler.obtainMessage(InternalEvent.GATT_RSSI_READ, buildRssiAttachments(rssi, status)));
        }

    };
}
