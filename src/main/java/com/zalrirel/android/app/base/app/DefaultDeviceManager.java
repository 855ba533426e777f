/*
 * Keeps one DeviceEntry per device name for an activity and routes events from an attached
 * BaseBluetoothService to per-device dialogs and toasts, and to registered ComponentListeners. The
 * service calls back through DeviceCallback, and each callback is moved onto the UI thread with
 * runOnUiThread before the entries map is read or changed. attachService loads the devices the
 * service already knows and replays an earlier scan request; release detaches the manager and
 * stops scanning. Dialogs are shown only between resume and pause: while stopped, each DeviceEntry
 * records what it wanted to show, and refresh replays it on the next resume.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.widget.Toast;

import com.zalrirel.android.app.base.service.BaseBluetoothService;
import com.zalrirel.android.app.base.service.DeviceCallback;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultDeviceManager implements DeviceCallback, ComponentManager {

    /**
     * True between resume and pause; DeviceEntry checks it before showing or dismissing any dialog
     * fragment.
     */
    protected boolean started;
    /**
     * Keyed by EngineHost.getDeviceName(). A new device with an existing name replaces the old
     * entry.
     */
    protected Map<String, DeviceEntry> entries = new HashMap<String, DeviceEntry>();
    /**
     * Kept in registration order. register rejects duplicates, so each listener receives each
     * notification once.
     */
    private List<ComponentListener> listeners = new ArrayList<ComponentListener>();
    /**
     * Remembers that a scan was requested, so attachService can start it once a service is
     * attached.
     */
    private boolean scanAlways;
    /**
     * Set only after a start request has actually reached the service, so startScan and stopScan
     * each forward at most once per scan.
     */
    private boolean scanning;
    protected android.support.v7.app.AppCompatActivity activity;
    /**
     * Null until attachService, and null again after release.
     */
    protected BaseBluetoothService service;


    public DefaultDeviceManager(android.support.v7.app.AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * The id is the device name used as the map key; an unknown name returns null.
     */
    @Override
    public EngineHost getDevice(String id) {
        DeviceEntry entry = entries.get(id);
        return entry != null ? entry.getEngine() : null;
    }

    @Override
    public void startScan() {
        Logger2.debug("DeviceManagerDefault", "startScan()");
        // Set before the service check, so a call made before the service exists is honoured later
        // in attachService.
        scanAlways = true;
        // If a scan is already running, the call only sets scanAlways.
        if (!scanning) {
            // Without a service, scanning stays false and the scan waits for attachService.
            if (service == null) return;
            service.startScan();
            scanning = true;
        }
    }

    @Override
    public void deleteDevice(EngineHost device) {
        // Assumes a service is attached; a call before attachService or after release throws
        // NullPointerException.
        service.deleteDevice(device);
    }

    @Override
    public void onDeviceEvent(final EngineHost device, final int event, final Object data) {

        // The lookup and any dialog work run on the UI thread. An event for a name with no entry
        // is dropped, and listeners then hear nothing of it, because notifyListeners is only
        // called from DeviceEntry.onDeviceUpdated.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("DeviceManagerDefault", "onDeviceUpdated(...)");
                DeviceEntry entry = entries.get(device.getDeviceName());
                if (entry != null) {
                    entry.onDeviceUpdated(event, data);
                }
            }
        });
    }

    @Override
    public void attachService(BaseBluetoothService service) {
        Logger2.debug("DeviceManagerDefault", "onCreate(...)");
        // Only the first service is taken; later calls are ignored until release clears it.
        if (this.service == null) {
            this.service = service;
            // Registers this manager for device callbacks; release undoes this.
            this.service.registerListener(this);

            // Builds entries for the devices the service already holds before any scan starts.
            loadDevices();

            // Replays a startScan request that arrived while no service was attached.
            if (scanAlways) {
                startScan();
            }
        }
    }

    @Override
    public void register(ComponentListener listener) {
        Logger2.debug("DeviceManagerDefault", "registerListener(" + listener + ")");
        // Throws on a duplicate, so one listener never gets each event twice; unregister throws in
        // the mirror case.
        if (listeners.contains(listener)) throw new RuntimeException("duplicate listener " + listener);
        listeners.add(listener);
    }

    /**
     * Factory used by onDeviceAdded and loadDevices; a subclass can override it to supply its own
     * DeviceEntry subtype.
     */
    protected DeviceEntry createDeviceEntry(EngineHost engine) {
        return new DeviceEntry(engine);
    }

    /**
     * Per-device UI state: at most one open dialog of each of four kinds, each paired with a
     * pending flag that records a request made while the manager was stopped.
     */
    protected class DeviceEntry {

        protected EngineHost engine;

        private PasswordCreateDialog passwordCreateDialog;
        private boolean passwordCreatePending;

        private PasswordVerifyDialog passwordVerifyDialog;
        private boolean passwordVerifyPending;

        private OkCancelDialog okCancelDialog;
        private boolean okCancelPending;

        private OkDialog okDialog;
        private boolean okPending;
        /**
         * Message resource for a deferred OK dialog, passed back to showOk by refresh.
         */
        private int pendingMessageRes;

        /**
         * Error resource for a deferred password dialog. Both password kinds share it, so the last
         * deferred showPasswordCreate or showPasswordVerify sets the value that refresh passes to
         * each.
         */
        private int pendingErrorCode;

        public DeviceEntry(EngineHost engine) {
            this.engine = engine;
        }

        /**
         * Shows the create dialog, or defers it while stopped. error is a string resource id shown
         * under the field, or negative for none, and is put into key.error only when zero or more.
         * While a create dialog is already open, a further call changes nothing, so a newer error
         * is not shown.
         */
        private void showPasswordCreate(int error) {
            if (DefaultDeviceManager.this.started) {
                passwordCreatePending = false;
                if (passwordCreateDialog == null) {
                    passwordCreateDialog = new PasswordCreateDialog();
                    Bundle arguments = new Bundle();
                    arguments.putString("key.title", engine.getName());
                    if (error >= 0) arguments.putInt("key.error", error);
                    passwordCreateDialog.setArguments(arguments);
                    passwordCreateDialog.setListener(new PasswordCreateDialog.PasswordCreateListener() {
                        @Override
                        public void onPasswordCreated(String password) {
                            // The dialog is dismissed first; then the password goes to the engine,
                            // which is cast to PasswordEngine and must implement it.
                            dismissPasswordCreate();
                            ((PasswordEngine) engine).createPassword(password);
                        }

                        @Override
                        public void onCancel() {
                            // Cancelling closes the dialog and also disconnects the engine.
                            dismissPasswordCreate();
                            engine.disconnect();
                        }
                    });
                    passwordCreateDialog.show(activity.getSupportFragmentManager(), "DialogPasswordCreate");
                }
            }
            else {
                // shown later from refresh() once the manager is started
                passwordCreatePending = true;
                pendingErrorCode = error;
            }
        }

        private void showPasswordCreateDefault() {
            // -1 makes showPasswordCreate show no error text.
            showPasswordCreate(-1);
        }

        private void dismissPasswordCreate() {
            // While stopped, the fragment is left alone and its reference kept, but the pending
            // flag is still cleared, so refresh will not reopen it.
            if (DefaultDeviceManager.this.started && passwordCreateDialog != null) {
                passwordCreateDialog.dismiss();
                passwordCreateDialog = null;
            }

            passwordCreatePending = false;
        }

        /**
         * Mirrors showPasswordCreate for the verify dialog, deferring through
         * passwordVerifyPending and the shared pendingErrorCode.
         */
        private void showPasswordVerify(int error) {
            if (DefaultDeviceManager.this.started) {
                passwordVerifyPending = false;
                if (passwordVerifyDialog == null) {
                    passwordVerifyDialog = new PasswordVerifyDialog();
                    Bundle arguments = new Bundle();
                    arguments.putString("key.title", engine.getName());
                    if (error >= 0) arguments.putInt("key.error", error);
                    passwordVerifyDialog.setArguments(arguments);
                    passwordVerifyDialog.setListener(new PasswordVerifyDialog.PasswordVerifyListener() {
                        @Override
                        public void onPasswordVerified(String password) {
                            // The entered password goes to PasswordEngine.verifyPassword after the
                            // dialog closes; cancelling disconnects, as in the create dialog.
                            dismissPasswordVerify();
                            ((PasswordEngine) engine).verifyPassword(password);
                        }

                        @Override
                        public void onCancel() {
                            dismissPasswordVerify();
                            engine.disconnect();
                        }
                    });
                    passwordVerifyDialog.show(activity.getSupportFragmentManager(), "DialogPasswordVerify");
                }
            }
            else {
                passwordVerifyPending = true;
                pendingErrorCode = error;
            }
        }

        private void showPasswordVerifyDefault() {
            showPasswordVerify(-1);
        }

        private void dismissPasswordVerify() {

            if (DefaultDeviceManager.this.started && passwordVerifyDialog != null) {
                passwordVerifyDialog.dismiss();
                passwordVerifyDialog = null;
            }

            passwordVerifyPending = false;
        }

        /**
         * Asks whether to reduce the security level. OK stores true through
         * DeviceSecurity.setSecurityReduced; Cancel only closes. It is deferred through
         * okCancelPending alone, because it takes no parameters.
         */
        private void showOkCancel() {

            if (DefaultDeviceManager.this.started) {

                okCancelPending = false;

                if (okCancelDialog == null) {

                    okCancelDialog = new OkCancelDialog();

                    Bundle arguments = new Bundle();
                    arguments.putCharSequence("key.title", engine.getName());
                    arguments.putCharSequence("key.content", activity.getString(AppResources.ResourceIds.device_compatibility_issue_reduce_security_level));
                    okCancelDialog.setArguments(arguments);
                    okCancelDialog.setListener(new OkCancelDialog.OkCancelListener() {

                        @Override
                        public void onOk() {
                            DeviceSecurity.setSecurityReduced(activity, true);
                            dismissOkCancel();
                        }

                        @Override
                        public void onCancel() {
                            dismissOkCancel();
                        }
                    });

                    okCancelDialog.show(activity.getSupportFragmentManager(), "DialogOkCancel");
                }
            }
            else {

                okCancelPending = true;
            }
        }

        private void dismissOkCancel() {

            if (DefaultDeviceManager.this.started && okCancelDialog != null) {
                okCancelDialog.dismiss();
                okCancelDialog = null;
            }
        }

        /**
         * Shows a single-button message with messageRes as its body, or stores the message in
         * pendingMessageRes while stopped. An OK dialog that is already open keeps its first
         * message.
         */
        private void showOk(int messageRes) {

            if (DefaultDeviceManager.this.started) {

                okPending = false;

                if (okDialog == null) {

                    okDialog = new OkDialog();

                    Bundle arguments = new Bundle();
                    arguments.putString("key.title", engine.getName());
                    arguments.putString("key.content", activity.getString(messageRes));
                    okDialog.setArguments(arguments);

                    okDialog.setListener(new OkDialog.OkListener() {

                        @Override
                        public void onOk() {
                            dismissOk();
                        }
                    });

                    okDialog.show(activity.getSupportFragmentManager(), "DialogOk");
                }
            }
            else {

                okPending = true;
                pendingMessageRes = messageRes;
            }
        }

        private void dismissOk() {

            if (DefaultDeviceManager.this.started && okDialog != null) {
                okDialog.dismiss();
                okDialog = null;
            }
        }

        /**
         * Called from resume once started is true. Password dialogs that no longer fit the engine
         * state are closed first, then each pending request is replayed; because started is now
         * true, each show call opens its dialog and clears its own flag.
         */
        public void refresh() {

            // state 2 means connected; password dialogs only make sense while connected
            if (passwordCreateDialog != null && engine.getState() != 2) {
                dismissPasswordCreate();
            }

            if (passwordVerifyDialog != null && engine.getState() != 2) {
                dismissPasswordVerify();
            }

            if (passwordCreatePending) {
                showPasswordCreate(pendingErrorCode);
            }

            if (passwordVerifyPending) {
                showPasswordVerify(pendingErrorCode);
            }

            if (okPending) {
                showOk(pendingMessageRes);
            }

            if (okCancelPending) {
                showOkCancel();
            }
        }

        /**
         * Any state other than 2 closes both password dialogs, or, while stopped, clears their
         * pending flags so that they are not replayed.
         */
        protected void onConnectionStateChanged(int newState) {
            if (newState != 2) {
                dismissPasswordCreate();
                dismissPasswordVerify();
            }
        }

        /**
         * Dispatches one service event. 10000 carries the new state as an Integer, 10001 carries
         * an Integer action code handled below, 10007 checks for firmware, and 10100 and 10101
         * request a fresh create or verify dialog. Every event, handled or not, is then forwarded
         * to the listeners.
         */
        public void onDeviceUpdated(int event, Object data) {
            Logger2.debug("DeviceManagerDefault", "[" + engine.getDeviceName() + "].onDeviceUpdated(" + event + ", " + data + ")");
            switch (event) {

                case 10000:
                    // data must be an Integer here; anything else throws ClassCastException before
                    // the listeners are notified.
                    int newState = (Integer) data;
                    onConnectionStateChanged(newState);
                    break;

                case 10001:
                    int action = (Integer) data;
                    switch (action) {

                        case 20000:
                            AndroidUtils.showToast(activity, AppResources.ResourceIds.connect_error, Toast.LENGTH_LONG);
                            break;

                        case 20003:
                            AndroidUtils.showToast(activity, activity.getString(AppResources.ResourceIds.device_recognition_error));
                            break;

                        case 20004:
                            showOk(AppResources.ResourceIds.device_compatibility_issue_when_connect);
                            break;

                        case 20100:
                        case 20102:

                            // For example, action 20102 opens the create dialog with
                            // password_wrong under the field, and 20100 opens it with
                            // password_create_error.
                            showPasswordCreate(action == 20100
                                    ? AppResources.ResourceIds.password_create_error : AppResources.ResourceIds.password_wrong);
                            break;

                        case 20101:

                            AndroidUtils.showToast(activity, AppResources.ResourceIds.password_create_error_partial);
                            break;

                        case 20103:
                        case 20104:

                            // A verify error reopens the dialog only in state 2; otherwise only
                            // the listeners learn of the action.
                            if (engine.getState() == 2) {
                                showPasswordVerify(action == 20103 ? AppResources.ResourceIds.password_verify_error : AppResources.ResourceIds.password_wrong);
                            }
                            break;

                        case 20111:
                        case 20114:

                            showOkCancel();
                            break;

                        default:
                            break;
                    }
                    break;

                case 10007:

                    showFirmwareUpdateNotification();
                    break;

                case 10100:

                    // Ignored unless the state is 2, so no dialog opens for a device in any other
                    // state.
                    if (engine.getState() == 2) {
                        showPasswordCreateDefault();
                    }
                    break;

                case 10101:

                    if (engine.getState() == 2) {
                        showPasswordVerifyDefault();
                    }
                    break;

                default:
                    break;
            }

            // Listeners see the event after the entry has made its own dialog or toast request.
            notifyListeners(getEngine(), event, data);
        }

        /**
         * Called from pause for each entry; it does no work here.
         */
        public void onStop() {
        }

        public EngineHost getEngine() {
            return engine;
        }

        /**
         * Reached only from the manager's onDeviceAdded; loadDevices notifies listeners directly
         * instead.
         */
        public void onDeviceAdded() {
            Logger2.debug("DeviceManagerDefault", "[" + engine.getDeviceName() + "].onDeviceAdded()");
            DefaultDeviceManager.this.notifyDeviceAdded(engine);
        }

        protected void showFirmwareUpdateNotification() {
            // A toast appears only when FirmwareUpdateHelper reports an update for this engine.
            if (FirmwareUpdateHelper.hasUpdate(engine)) {
                AndroidUtils.showToast(activity, activity.getString(AppResources.ResourceIds.firmware_update_notification, engine.getName()), Toast.LENGTH_LONG);
            }
        }

        /**
         * Called after the entry has already been removed from the map.
         */
        public void onDeviceDeleted() {
            Logger2.debug("DeviceManagerDefault", "[" + engine.getDeviceName() + "].onDeviceDeleted()");
            DefaultDeviceManager.this.notifyDeviceRemoved(getEngine());
        }
    }

    @Override
    public void stopScan() {

        Logger2.debug("DeviceManagerDefault", "stopScan()");

        // Cleared even without a service, so a later attachService will not start a scan.
        scanAlways = false;
        // Only a scan that actually reached the service is stopped there.
        if (scanning) {
            if (service == null) return;
            service.stopScan();
            scanning = false;
        }
    }

    protected void notifyListeners(EngineHost device, int event, Object data) {
        for (ComponentListener listener : listeners) {
            listener.onEvent(device, event, data);
        }
    }

    @Override
    public void unregister(ComponentListener listener) {

        Logger2.debug("DeviceManagerDefault", "unregisterListener(" + listener + ")");

        if (!listeners.contains(listener)) throw new RuntimeException("inexistent listener " + listener);
        listeners.remove(listener);
    }

    @Override
    public Map<String, EngineHost> getDevices() {
        // Returns a new name-to-engine map, so callers can change it without touching entries.
        Map<String, EngineHost> result = new HashMap<String, EngineHost>();
        for (String key : entries.keySet()) {
            result.put(key, entries.get(key).getEngine());
        }
        return result;
    }

    @Override
    public void onDeviceAdded(final EngineHost engine) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("DeviceManagerDefault", "onDeviceAdded(...)");
                // put replaces any entry under the same device name. The entry is then read back
                // and announces itself to the listeners.
                entries.put(engine.getDeviceName(), createDeviceEntry(engine));
                DeviceEntry entry = entries.get(engine.getDeviceName());
                entry.onDeviceAdded();
            }
        });
    }

    @Override
    public void resume() {
        Logger2.debug("DeviceManagerDefault", "onStart()");
        // Repeated resume calls are ignored. The first one after a pause replays each entry's
        // pending dialogs through refresh.
        if (!started) {
            started = true;

            for (String key : entries.keySet()) {
                entries.get(key).refresh();
            }
        }
    }

    protected void notifyDeviceAdded(EngineHost device) {
        for (ComponentListener listener : listeners) {
            listener.onDeviceAdded(device);
        }
    }

    @Override
    public void pause() {

        Logger2.debug("DeviceManagerDefault", "onStop()");

        // From here on, each DeviceEntry defers dialog requests instead of showing them.
        if (started) {
            started = false;
            for (String key : entries.keySet()) {
                entries.get(key).onStop();
            }
        }
    }

    @Override
    public void onDeviceRemoved(final EngineHost engine) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Logger2.debug("DeviceManagerDefault", "onDeviceDeleted(...)");
                // The entry is removed by name before the listeners hear of it; an unknown name is
                // ignored.
                DeviceEntry entry = entries.remove(engine.getDeviceName());
                if (entry != null) {
                    entry.onDeviceDeleted();
                }
            }
        });
    }

    @Override
    public void release() {
        Logger2.debug("DeviceManagerDefault", "onDestroy(...)");
        // stopScan runs while service is still set, so a running scan is stopped on the service.
        // It also clears scanAlways, so a later attachService does not scan until startScan is
        // called again.
        if (service != null) {
            stopScan();
            service.unregisterListener(this);
            service = null;
        }
    }

    protected void notifyDeviceRemoved(EngineHost device) {
        for (ComponentListener listener : listeners) {
            listener.onDeviceRemoved(device);
        }
    }

    protected void loadDevices() {
        // Called only from attachService, after service has been set.
        for (EngineHost device : service.getDeviceList()) {
            // Each device gets a new entry, and the listeners are told directly, without the log
            // line that DeviceEntry.onDeviceAdded writes.
            entries.put(device.getDeviceName(), createDeviceEntry(device));
            notifyDeviceAdded(device);
        }
    }
}
