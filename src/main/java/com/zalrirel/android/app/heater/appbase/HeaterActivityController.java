/*
 * Device manager for heater screens that builds each device entry as a tilt-warning handler. Tilt
 * reports reach the handler through onDeviceUpdated and onConnectionStateChanged and open or close
 * one OkDialog per device. The outer manager's started flag and activity decide whether the dialog
 * can be shown now. Pressing OK also clears the heater's tilt warning when its state is 3.
 */
package com.zalrirel.android.app.heater.appbase;

import android.os.Bundle;

import com.zalrirel.android.app.base.app.DefaultDeviceManager;
import com.zalrirel.android.app.base.app.OkDialog;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;

public class HeaterActivityController extends DefaultDeviceManager {
    public HeaterActivityController(android.support.v7.app.AppCompatActivity activity) {
        super(activity);
    }

    @Override
    protected DeviceEntry createDeviceEntry(EngineHost host) {
        // Each EngineHost gets its own handler, so dialogs and pending flags of different devices
        // don't interfere.
        return new TiltWarningHandler(host);
    }

    /**
     * Shows a tilt warning dialog per device; while the activity is not resumed the request is
     * held in pendingShow and replayed by refresh.
     */
    private class TiltWarningHandler extends DeviceEntry {
        /**
         * Set from show until dismissWarning runs while started; while it is set, a repeated
         * showWarning opens no second dialog.
         */
        private OkDialog warningDialog;
        private boolean pendingShow;

        public TiltWarningHandler(EngineHost host) {
            super(host);
        }

        private void showWarning() {
            if (HeaterActivityController.this.started) {
                pendingShow = false;
                if (warningDialog == null) {
                    warningDialog = new OkDialog();
                    Bundle args = new Bundle();
                    args.putString("key.title", engine.getName());
                    args.putString("key.content", HeaterActivityController.this.activity.getString(AppResources.StringRes.tilt_warning));
                    warningDialog.setArguments(args);
                    warningDialog.setListener(new OkDialog.OkListener() {
                        @Override
                        public void onOk() {
                            // Clears the warning on the heater only in state 3, the same value
                            // onConnectionStateChanged requires before asking isTilted; in any
                            // other state OK just closes the dialog.
                            if (TiltWarningHandler.this.engine.getState() == 3) {
                                ((Heater) TiltWarningHandler.this.engine).clearTiltWarning();
                            }
                            dismissWarning();
                        }
                    });
                    // The tag includes the device name so that dialogs for several devices get
                    // distinct fragment tags.
                    warningDialog.show(HeaterActivityController.this.activity.getSupportFragmentManager(), "DialogOk" + engine.getDeviceName());
                }
            } else {
                pendingShow = true;
            }
        }

        private void dismissWarning() {
            // When not started, the dialog is neither dismissed nor released, but a deferred show
            // is still cancelled through pendingShow.
            if (HeaterActivityController.this.started && warningDialog != null) {
                warningDialog.dismiss();
                warningDialog = null;
            }
            pendingShow = false;
        }

        @Override
        public void refresh() {
            super.refresh();
            // super.refresh runs first; a deferred warning appears here only if started has become
            // true by then.
            if (pendingShow) {
                showWarning();
            }
        }

        @Override
        protected void onConnectionStateChanged(int state) {
            super.onConnectionStateChanged(state);
            // Assumes the engine is a Heater; a device already tilted when it reaches state 3
            // shows the warning without waiting for event 10700.
            if (state == 3 && ((Heater) engine).isTilted()) {
                showWarning();
            }
        }

        @Override
        public void onDeviceUpdated(int eventId, Object data) {
            super.onDeviceUpdated(eventId, data);
            switch (eventId) {
                case 10700:
                    // Data for event 10700 must be a non-null Boolean, since unboxing null throws
                    // NullPointerException; true shows the dialog and false closes it.
                    boolean tilt = (boolean) data;
                    if (tilt) {
                        showWarning();
                    } else {
                        dismissWarning();
                    }
                    break;
            }
        }
    }
}
