/*
 * Models a Bluetooth heater on top of the password engine: it caches power, countdown timer, tilt,
 * tilt sensitivity, indicator and swing state, and exposes setters that check resource-defined
 * ranges before posting handler messages. ConnectedTaskHandler turns those messages into device
 * tasks. Finished tasks come back through handleTaskEvent, which updates the cached fields and
 * emits change events only once the predefined startup tasks are done. ConnectingTaskHandler
 * defines the startup chain of connect, discovery, password and initial reads. After that chain
 * ends, power, timer and swing are polled about once a second.
 */
package com.zalrirel.android.heater;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.a.a.b.task.CreateBondTask;
import com.zalrirel.android.a.a.b.password.PasswordTaskBase;
import com.zalrirel.android.a.a.b.password.TaskChainHandler;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.a.a.b.task.ConnectTask;
import com.zalrirel.android.a.a.b.task.DiscoverTask2;
import com.zalrirel.android.a.a.b.task.RemoveBondTask;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.BleProfile;
import com.zalrirel.android.heater.characteristic.HeaterProfile;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;
import com.zalrirel.android.device.task.ChangePasswordTask;
import com.zalrirel.android.device.task.CheckFeatureStateTask;
import com.zalrirel.android.device.task.CheckPasswordTask;
import com.zalrirel.android.device.task.CreatePasswordTask;
import com.zalrirel.android.device.task.ReadMotionSensorStateTask;
import com.zalrirel.android.device.task.ReadTiltSensitivityTask2;
import com.zalrirel.android.device.task.ResetTiltTask;
import com.zalrirel.android.device.task.SetDelayCommand;
import com.zalrirel.android.device.task.SetIndicatorTask;
import com.zalrirel.android.device.task.SetPowerCommand;
import com.zalrirel.android.device.task.SetSwingCommand;
import com.zalrirel.android.device.task.SetSwingTask;
import com.zalrirel.android.device.task.SetTiltCommand;
import com.zalrirel.android.device.task.TimerTickCommand;
import com.zalrirel.android.device.task.VerifyPasswordTask;
import com.zalrirel.android.device.task.WriteHeaterTimerTask;
import com.zalrirel.android.device.task.WriteNameTask;
import com.zalrirel.android.device.task.WritePowerTask;
import com.zalrirel.android.device.task.WriteTiltSensitivityTask;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Heater holds the following features:
 * <ul>
 * <li>Password,</li>
 * <li>Tilt,</li>
 * <li>Power,</li>
 * </ul>
 */
public class Heater extends PasswordEngine {
    /**
     * Both handlers are created lazily by the create*Task methods, and the same instance is reused
     * on every later call.
     */
    private CommandTarget connectingHandler, connectedHandler;
    private HeaterProfile profile;
    private String tag;
    /**
     * Held in seconds. Device timer values are multiplied by 60 before they are stored here.
     */
    private int heaterTimerSeconds;
    /**
     * lastPower keeps the most recent non-zero power. The min and max bounds are loaded from
     * integer resources and are used only to check setPower input.
     */
    private int power, lastPower, powerMin, powerMax;
    /**
     * tiltMin and tiltMax bound setTiltSensitivity input. Both come from integer resources in
     * loadResources.
     */
    private int tiltSensitivity, tiltMin, tiltMax;
    /**
     * Bounds in minutes. setTimerSeconds multiplies them by 60 to check a value given in seconds.
     */
    private int countdownMinMinutes, countdownMaxMinutes;
    private boolean indicatorOn, tiltOn, swingOn;

    /**
     * loadResources is not called here, so tag, profile and all range bounds keep their default
     * values of null or 0.
     */
    protected Heater() {
    }

    /**
     * Constructs an instance of Heater by a device.
     */
    public Heater(Context context, BluetoothDevice device, int rssi, boolean available,
            Looper callbackLooper, boolean quitCallbackLooperOnDestroy) {
        super(context, device, rssi, available, callbackLooper, quitCallbackLooperOnDestroy);
        // With no stored history, lastPower starts at 80 until the device reports a non-zero
        // power.
        lastPower = 80;
        // Runs after super so that getDeviceName, which buildTag uses, already refers to the
        // device passed in.
        loadResources();
    }

    /**
     * Constructs an instance of Heater by device info.
     */
    public Heater(Context context, String name, String address, int lastPower, boolean busy,
            Looper callbackLooper, boolean quitCallbackLooperOnDestroy) {
        super(context, name, address, callbackLooper, quitCallbackLooperOnDestroy);
        this.lastPower = lastPower;
        // setBusy only forwards to super and emits 10707 when busy differs from
        // isSecurityEnabled().
        setBusy(busy);
        loadResources();
    }

    private String buildTag() {
        // The identity hash code tells apart log lines from several instances that share a device
        // name, for example "Heater(MyHeater)(1b6d3586)".
        return "Heater(" + getDeviceName() + ")(" + Integer.toHexString(hashCode()) + ")";
    }

    private int getSavedTiltSensitivity() {
        // Values are stored per device name in a private preferences file. The default of -1 marks
        // a device that has never had a value saved.
        int tiltSensitivity = getContext()
                .getSharedPreferences("tilt_sensitivity.conf", Context.MODE_PRIVATE)
                .getInt(getDeviceName(), -1);
        Logger2.debug(tag, "getSavedTiltSensitivity() returns " + tiltSensitivity);
        return tiltSensitivity;
    }

    private boolean isLegacyHardware() {
        // Also used to decide whether tilt sensitivity is persisted locally and whether tilt is
        // supported at all.
        return getTaskController().getCurrentParser().getSecondVersion() < 2F;
    }

    private void loadResources() {
        tag = buildTag();
        profile = new HeaterProfile();
        // Each bound is resolved by resource name in the app's own package. If a name is absent,
        // getIdentifier returns 0 and getInteger throws Resources.NotFoundException, so
        // construction fails.
        countdownMinMinutes = context.getResources().getInteger(
                context.getResources().getIdentifier("countdown_minutes_min_value",
                        "integer", context.getPackageName()));
        countdownMaxMinutes = context.getResources().getInteger(
                context.getResources().getIdentifier("countdown_minutes_max_value",
                        "integer", context.getPackageName()));
        tiltMin = context.getResources().getInteger(
                context.getResources().getIdentifier("tilt_sensitivity_min_value", "integer",
                        context.getPackageName()));
        tiltMax = context.getResources().getInteger(
                context.getResources().getIdentifier("tilt_sensitivity_max_value", "integer",
                        context.getPackageName()));
        powerMin = context.getResources().getInteger(
                context.getResources().getIdentifier("power_min_value", "integer",
                        context.getPackageName()));
        powerMax = context.getResources().getInteger(
                context.getResources().getIdentifier("power_max_value", "integer",
                        context.getPackageName()));
    }

    private void updateTiltInternal(boolean tilt, boolean silent) {
        Logger2.debug(tag, "updateTiltInternal(" + tilt + ", " + silent + ")");
        // All update*Internal methods follow the same rule: the field changes only on a real
        // difference, and an event goes out only when the change is also not silent. A repeated
        // value therefore never produces a duplicate event.
        if (tiltOn != tilt) {
            tiltOn = tilt;
            if (!silent)
                sendMessage(10700, tilt);
        } else {
            Logger2.debug(tag, "no change, do nothing");
        }
    }

    private void updateIndicatorInternal(boolean indicator, boolean silent) {
        Logger2.debug(tag, "updateIndicatorInterval(" + indicator + ", " + silent + ")");
        if (indicatorOn != indicator) {
            indicatorOn = indicator;
            if (!silent)
                sendMessage(10704, indicator);
        } else {
            Logger2.debug(tag, "no change, do nothing");
        }
    }

    private void updatePowerInternal(int power, boolean silent) {
        Logger2.debug(tag, "updatePowerInternal(" + power + ", " + silent + ")");
        if (this.power != power) {
            this.power = power;
            // A power of 0 is not recorded, so after 60 then 0 the power is 0 and lastPower stays
            // 60.
            if (this.power != 0)
                lastPower = power;
            if (!silent)
                sendMessage(10701, power);
        } else {
            Logger2.debug(tag, "no change, do nothing");
        }
    }

    private void updateSwingInternal(boolean swing, boolean silent) {
        Logger2.debug(tag, "updateSwingInternal(" + swing + ", " + silent + ")");
        if (swingOn != swing) {
            swingOn = swing;
            if (!silent)
                sendMessage(10706, swing);
        } else {
            Logger2.debug(tag, "no change, do nothing");
        }
    }

    private void updateHeaterTimerInternal(int timer, boolean silent) {
        Logger2.debug(tag, "updateHeaterTimerInternal(" + timer + ", " + silent + ")");
        if (heaterTimerSeconds != timer) {
            heaterTimerSeconds = timer;
            if (!silent)
                sendMessage(10702, timer);
        } else {
            Logger2.debug(tag, "no change, do nothing");
        }
    }

    private void updateTiltSensitivityInternal(int tilt, boolean silent) {
        Logger2.debug(tag, "updateTiltSensitivityInternal(" + tilt + ", " + silent + ")");
        if (tiltSensitivity != tilt) {
            tiltSensitivity = tilt;
            if (!silent)
                sendMessage(10703, tilt);
        } else {
            Logger2.debug(tag, "no change, do nothing");
        } // end if...else
    }

    private void saveTiltSensitivity(int tilt) {
        Logger2.debug(tag, "saveTiltSensitivity(" + tilt + ")");
        // apply() writes asynchronously. A getSavedTiltSensitivity call made straight afterwards
        // still sees the in-memory value held by the preferences object.
        getContext()
                .getSharedPreferences("tilt_sensitivity.conf", Context.MODE_PRIVATE)
                .edit().putInt(getDeviceName(), tilt)
                .apply();
    }

    @Override
    protected String getTag() {
        return tag;
    }

    @Override
    protected CommandTarget createConnectedTask() {
        // Reusing one handler keeps its queued tasks and state across calls, instead of starting a
        // fresh handler each time.
        if (connectedHandler == null)
            return (connectedHandler = new ConnectedTaskHandler(this));
        return connectedHandler;
    }

    @Override
    protected CommandTarget createConnectingTask() {
        if (connectingHandler == null)
            return (connectingHandler = new ConnectingTaskHandler(this));
        return connectingHandler;
    }

    /**
     * Reset tilt sensor.
     */
    public void clearTiltWarning() {
        Logger2.debug(tag, "resetTilt()");
        // Dropping any pending reset first means rapid repeated calls queue only one
        // ResetTiltTask.
        handler.removeMessages(1706);
        handler.sendEmptyMessage(1706);
    }

    @Override
    protected void handleTaskEvent(final CommandTarget taskRef, final CommandBase task) {
        // Results that arrive while the predefined startup chain is still running are stored
        // without emitting change events. They become visible to listeners afterwards, through
        // getters or resendTilt.
        boolean silent = !taskRef.isPredefinedDone();
        if (task instanceof SetTiltCommand) {
            updateTiltInternal(((SetTiltCommand) task).getResult().isTiltOn(), silent);

        } else if (task instanceof SetPowerCommand) {
            updatePowerInternal(((SetPowerCommand) task).getResult().getPower(), silent);

        } else if (task instanceof TimerTickCommand) {
            // The device timer is in minutes. For example, getTimer() of 15 is stored as 900
            // seconds.
            updateHeaterTimerInternal(((TimerTickCommand) task).getResult().getTimer() * 60,
                    silent);

        } else if (task instanceof ReadTiltSensitivityTask2) {
            // Only legacy hardware has the read value saved to preferences. ConnectingTaskHandler
            // later hands that saved value back to ReadTiltSensitivityTask2.
            if (isLegacyHardware())
                saveTiltSensitivity(((ReadTiltSensitivityTask2) task).getTiltSensitivity());
            updateTiltSensitivityInternal(((ReadTiltSensitivityTask2) task).getTiltSensitivity(),
                    silent);

        } else if (task instanceof ReadMotionSensorStateTask) {
            // One read carries both the tilt and the indicator state, so both cached fields are
            // refreshed from the same characteristic.
            final HeaterSettingsCharacteristic data = ((ReadMotionSensorStateTask) task)
                    .getSensorState();
            updateTiltInternal(data.isTiltOn(), silent);
            updateIndicatorInternal(data.isIndicatorOn(), silent);

        } else if (task instanceof SetSwingCommand) {
            updateSwingInternal(((SetSwingCommand) task).getResult().isSwingEnabled(), silent);

        } else if (task instanceof ChangePasswordTask) {
            // Password and name changes go to the inherited update methods with the same silent
            // flag. Any task not matched here falls through to the superclass.
            updatePassword(((ChangePasswordTask) task).getChangedPassword(), silent);

        } else if (task instanceof WriteNameTask) {
            updateName(((WriteNameTask) task).getRequest().getName(), silent);

        } else if (task instanceof WritePowerTask) {
            updatePowerInternal(((WritePowerTask) task).getRequest().getPower(), silent);

        } else if (task instanceof WriteHeaterTimerTask) {
            updateHeaterTimerInternal(((WriteHeaterTimerTask) task).getRequest().getTimer() * 60,
                    silent);

        } else if (task instanceof WriteTiltSensitivityTask) {
            if (isLegacyHardware())
                saveTiltSensitivity(((WriteTiltSensitivityTask) task).getRequest().getTiltSensitivity());
            updateTiltSensitivityInternal(((WriteTiltSensitivityTask) task).getRequest().getTiltSensitivity(),
                    silent);

        } else if (task instanceof SetIndicatorTask) {
            updateIndicatorInternal(((SetIndicatorTask) task).getRequest().isIndicatorOn(), silent);

        } else if (task instanceof ResetTiltTask) {
            updateTiltInternal(((ResetTiltTask) task).getRequest().isTiltOn(), silent);

        } else if (task instanceof SetSwingTask) {
            updateSwingInternal(((SetSwingTask) task).getRequest().isSwingEnabled(), silent);

        } else {
            super.handleTaskEvent(taskRef, task);
        } // end if...else

    }

    @Override
    protected void handleTaskErrorCode(CommandTarget taskRef, CommandBase task, int errorCode) {
        // Each heater write task that fails is reported with its own error code, and the original
        // errorCode is not passed on. Other tasks, including the polling commands, are left to the
        // superclass.
        if (task instanceof WritePowerTask) {
            notifyError(20704, false);

        } else if (task instanceof WriteHeaterTimerTask) {
            notifyError(20702, false);

        } else if (task instanceof WriteTiltSensitivityTask) {
            notifyError(20700, false);

        } else if (task instanceof SetIndicatorTask) {
            notifyError(20706, false);

        } else if (task instanceof ResetTiltTask) {
            notifyError(20707, false);

        } else if (task instanceof SetSwingTask) {
            notifyError(20708, false);

        } else {
            super.handleTaskErrorCode(taskRef, task, errorCode);

        }
    }

    @Override
    protected void handleTaskRequest(CommandTarget taskRef, UuidValue data) {
        // Same silent rule as handleTaskEvent: tilt changes pushed by the device during startup
        // are cached without an event.
        boolean silent = !taskRef.isPredefinedDone();

        // Only characteristic data whose UUID matches HeaterSettingsCharacteristic.CHARACTERISTIC_UUID is
        // parsed through the heater profile; all other data goes to the superclass.
        if (data.characteristicUuid.equals(HeaterSettingsCharacteristic.CHARACTERISTIC_UUID)) {
            // Of the parsed settings, only the tilt flag is applied here.
            GattRequest rsp = profile.applyData(data);
            if (rsp instanceof HeaterSettingsCharacteristic) {
                updateTiltInternal(((HeaterSettingsCharacteristic) rsp).isTiltOn(), silent);
            }

        } else {
            super.handleTaskRequest(taskRef, data);
        }
    }

    /**
     * Get power used in last power update.
     */
    public int getLastPower() {
        // Seeded by the constructor (80, or the caller's value) and afterwards changed only by
        // non-zero power updates.
        return lastPower;
    }

    /**
     * Set heater countdown timer on
     * Heater, by seconds.
     */
    public void setTimerSeconds(int seconds) {
        Logger2.debug(tag, "setHeaterTimerSeconds(" + seconds + ")");
        // The range check is in seconds. With bounds of 1 and 60 minutes, for example, 60 to 3600
        // are accepted and 30 is rejected with 20703.
        if (seconds < countdownMinMinutes * 60 || seconds > countdownMaxMinutes * 60) {
            notifyError(20703, false);
        } else {
            // A still-queued timer write is replaced, so only the latest requested value reaches
            // ConnectedTaskHandler as message 1701.
            handler.removeMessages(1701);
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachments.key.integer", seconds);
            handler.sendMessage(handler.obtainMessage(1701,
                    attachments));
        }
    }

    @Override
    public void setBusy(boolean busy) {
        // Compared against isSecurityEnabled() rather than isBusy(), and event 10707 is sent only
        // when the two differ.
        if (isSecurityEnabled() != busy) {
            super.setBusy(busy);
            sendMessage(10707, busy);
        }
    }

    /**
     * Get heater countdown timer on
     * Heater, by seconds.
     */
    public int getTimerSeconds() {
        return heaterTimerSeconds;
    }

    /**
     * Set power on
     * Heater.
     */
    public void setPower(int value) {
        Logger2.debug(tag, "setPower(" + value + ")");
        if (value < powerMin || value > powerMax) {
            notifyError(20705, false);
        } else {
            // Asking for the current power writes nothing to the device. It only re-emits 10701 so
            // that listeners still get a confirmation.
            if (value == power) {
                sendMessage(10701, value);
            } else {
                // Pending power writes are removed so rapid changes collapse into one
                // WritePowerTask carrying the newest value.
                handler.removeMessages(1700);
                MessageAttachments attachments = new MessageAttachments();
                attachments.put("attachments.key.integer", value);
                handler.sendMessage(handler.obtainMessage(1700, attachments));
            }
        }
    }

    /**
     * Get maximum countdown timer in seconds.
     */
    public int getMaxTimerSeconds() {
        // The device limit is in minutes, so a maximum of 120 minutes, for example, is reported as
        // 7200.
        return countdownMaxMinutes * 60;
    }

    /**
     * The timer can be set while the heater is on, so the timer mode is the power.
     */
    public int getTimerMode() {
        return power;
    }

    /**
     * Set tilt sensitivity on
     * Heater.
     */
    public void setTiltSensitivity(int value) {
        Logger2.debug(tag, "setTiltSensitivity(" + value + ")");
        if (value < tiltMin || value > tiltMax) {
            notifyError(20701, false);
        } else {
            // As with setPower, an unchanged value only re-emits 10703. A different value replaces
            // any queued 1704 write.
            if (value == tiltSensitivity) {
                sendMessage(10703, value);
            } else {
                handler.removeMessages(1704);
                MessageAttachments attachments = new MessageAttachments();
                attachments.put("attachments.key.integer", value);
                handler.sendMessage(handler.obtainMessage(
                        1704,
                        attachments));
            }

        }
    }

    /**
     * Set LED indicator
     * on {@link Heater}.
     */
    public void setIndicatorOn(boolean on) {
        Logger2.debug(tag, "setIndicator(" + on + ")");
        // No range check is needed for a boolean. Only the latest queued indicator request
        // survives.
        handler.removeMessages(1705);
        MessageAttachments attachments = new MessageAttachments();
        attachments.put("attachments.key.boolean", on);
        handler.sendMessage(handler.obtainMessage(1705, attachments));
    }

    /**
     * Get power.
     */
    public int getPower() {
        return power;
    }

    /**
     * Turn oscillation on/off.
     * <p>
     * Only available if {@link #hasSwing()} returns true.
     * 
     * @param on
     *            On/off of swing
     */
    public void setSwinging(boolean on) {
        Logger2.debug(tag, "toggleSwing()");
        // Models without swing are rejected with 20708, the same code reported when a SetSwingTask
        // fails.
        if (hasSwing()) {
            handler.removeMessages(1707);
            MessageAttachments attachments = new MessageAttachments();
            attachments.put("attachments.key.boolean", on);
            handler.sendMessage(handler.obtainMessage(1707, attachments));
        } else {
            notifyError(20708, false);
        }

    }

    @Override
    public BleProfile getTaskController() {
        // The profile is created in loadResources. Its current parser supplies the version numbers
        // used by isLegacyHardware, hasSwing and supportsTilt.
        return profile;
    }

    /**
     * Get tilt sensitivity of {@link Heater}.
     */
    public int getTiltSensitivity() {
        return tiltSensitivity;
    }

    @Override
    public boolean isBusy() {
        // States 1, 2, 3 and 5 count as busy, and every other state does not.
        switch (getState()) {
            case 1:
            case 2:
            case 3:
            case 5:
                return true;
            default:
        }
        return false;
    }

    @Override
    public boolean isConnected() {
        return (getState() == 3);
    }

    /**
     * Check whether
     * {@link Heater}'s LED indicator is on.
     */
    public boolean isIndicatorOn() {
        return indicatorOn;
    }

    public boolean supportsIndicator() {
        return true;
    }

    /**
     * Check whether
     * {@link Heater}'s oscillation function is on.
     * <p>
     * Use {@link #hasSwing()} to check whether oscillation is available.
     */
    public boolean isSwinging() {
        return swingOn;
    }

    /**
     * Check whether
     * {@link Heater} supports swing function, based on its model.
     */
    public boolean hasSwing() {
        // Uses exact float equality, so only a first version equal to 3.1F enables swing.
        return getTaskController().getCurrentParser().getFirstVersion() == 3.1F;
    }

    /**
     * Check whether
     * {@link Heater} supports tilt feature.
     */
    public boolean supportsTilt() {
        float model = getTaskController().getCurrentParser().getFirstVersion();
        // Tilt is available on first versions 3.0 or 3.1, or on any parser whose second version is
        // below 2.
        return model == 3.0F || model == 3.1F || isLegacyHardware();
    }

    /**
     * Check whether {@link Heater}'s tilt switch is on.
     */
    public boolean isTilted() {
        return tiltOn;
    }

    /**
     * Turns the 17xx handler messages posted by the public setters into queued device tasks. It
     * also drives the one-second polling of power, timer and swing once startup is complete.
     */
    private class ConnectedTaskHandler extends PasswordTaskBase {

        public ConnectedTaskHandler(EngineHost engine) {
            super(engine);
        }

        // re-send tilt switch if tilt is on
        private void resendTilt() {
            // Tilt changes seen during startup were silent, so an active tilt is announced once
            // here. A tilt that is off is not announced.
            if (supportsTilt() && tiltOn) {
                // engine callback
                Heater.this.sendMessage(10700, tiltOn);
            }
        }

        private void schedulePowerRefresh() {
            // Each poll removes its pending message before re-posting, so no more than one delayed
            // poll of each kind is queued.
            Heater.this.handler.removeMessages(1702);
            Heater.this.handler.sendEmptyMessageDelayed(1702, 1000);
        }

        private void scheduleTimerTick() {
            Heater.this.handler.removeMessages(1703);
            Heater.this.handler.sendEmptyMessageDelayed(1703, 1000);
        }

        private void scheduleSwingRefresh() {
            if (hasSwing()) {
                Heater.this.handler.removeMessages(1708);
                Heater.this.handler.sendEmptyMessageDelayed(1708, 1000);
            }
        }

        @Override
        public void onError(int errorCode) {
            // A polling command is re-scheduled whether it succeeds or fails, so one device error
            // does not stop the polling loop.
            if (currentTask instanceof SetPowerCommand)
                schedulePowerRefresh();
            else if (currentTask instanceof TimerTickCommand)
                scheduleTimerTick();
            else if (currentTask instanceof SetSwingCommand)
                scheduleSwingRefresh();

            super.onError(errorCode);

        }

        @Override
        public boolean handleMessage(Message msg) {
            // Codes 1102 and 1103 skip the superclass so that the ChangePasswordTask and
            // WriteNameTask cases below handle them. Every other code is offered to the superclass
            // first.
            if (msg.what == 1102 || msg.what == 1103) {
                // NO-OP
            } else if (super.handleMessage(msg)) {
                return true;
            }

            String str;
            int i;
            boolean b;

            switch (msg.what) {
                case 1102:
                    str = (String) ((MessageAttachments) msg.obj).get("attachment.password");
                    String newStr = (String) ((MessageAttachments) msg.obj).get("attachment.password.new");
                    addTask(new ChangePasswordTask(str, newStr));
                    return true;

                case 1103:
                    str = (String) ((MessageAttachments) msg.obj).get("attachments.key.string");
                    addTask(new WriteNameTask(str));
                    return true;

                // Integer and boolean payloads use the same attachment keys as the setters that
                // posted them. Those setters have already checked the range.
                case 1700:
                    i = (Integer) ((MessageAttachments) msg.obj).get("attachments.key.integer");
                    addTask(new WritePowerTask(i));
                    return true;

                case 1701:
                    i = (Integer) ((MessageAttachments) msg.obj).get("attachments.key.integer");
                    addTask(new WriteHeaterTimerTask(i));
                    return true;

                // Posted by schedulePowerRefresh. Completing the SetPowerCommand schedules the
                // next one, which keeps the poll going.
                case 1702:
                    addTask(new SetPowerCommand());
                    return true;

                case 1703:
                    addTask(new TimerTickCommand());
                    return true;

                case 1704:
                    i = (Integer) ((MessageAttachments) msg.obj).get("attachments.key.integer");
                    addTask(new WriteTiltSensitivityTask(i));
                    return true;

                case 1705:
                    b = (Boolean) ((MessageAttachments) msg.obj).get("attachments.key.boolean");
                    addTask(new SetIndicatorTask(b));
                    return true;

                case 1706:
                    addTask(new ResetTiltTask());
                    return true;

                case 1707:
                    b = (Boolean) ((MessageAttachments) msg.obj).get("attachments.key.boolean");
                    addTask(new SetSwingTask(b));
                    return true;

                // Only scheduled by scheduleSwingRefresh when hasSwing() is true.
                case 1708:
                    addTask(new SetSwingCommand());
                    return true;

                default:
                    return false;
            } // end switch
        }

        @Override
        public void onDone() {
            // Mirrors onError, so each poll schedules its next run one second after it finishes.
            if (currentTask instanceof SetPowerCommand)
                schedulePowerRefresh();
            else if (currentTask instanceof TimerTickCommand)
                scheduleTimerTick();
            else if (currentTask instanceof SetSwingCommand)
                scheduleSwingRefresh();

            super.onDone();
        }

        @Override
        protected String getTag() {
            return "ConnectedTaskHandler";
        }

        @Override
        protected void onAllPredefinedDone() {
            super.onAllPredefinedDone();
            // Busy is set before the polls start. Events from later task results are no longer
            // silent, because the predefined tasks are done.
            Heater.this.setBusy(true);
            resendTilt();
            schedulePowerRefresh();
            scheduleTimerTick();
            scheduleSwingRefresh();
        }
    }

    /**
     * Runs the fixed startup sequence. Each map entry names the task class that runs after its key
     * class.
     */
    private class ConnectingTaskHandler extends TaskChainHandler {
        public ConnectingTaskHandler(EngineHost engine) {
            super(engine);
        }

        @Override
        protected LinkedHashMap<Class, Class> buildTaskChain() {
            LinkedHashMap<Class, Class> baseMap = createBaseTasks();
            // LinkedHashMap keeps insertion order, so this is SetPowerCommand, the head of the
            // base reads that SetTiltCommand leads into.
            Class firstTaskClass = baseMap.isEmpty() ? null : baseMap
                    .keySet().iterator().next();
            LinkedHashMap<Class, Class> map = new LinkedHashMap<Class, Class>();

            // The resulting order is RemoveBond, Connect, DiscoverTask2, CheckFeatureState,
            // SetTilt, SetPower, TimerTick, ReadTiltSensitivity, SetDelay, ReadMotionSensorState,
            // SetSwing. The bonding and password entries also lead into SetTilt.
            map.put(RemoveBondTask.class, ConnectTask.class);
            map.put(ConnectTask.class, DiscoverTask2.class);

            map.put(DiscoverTask2.class, CheckFeatureStateTask.class);
            map.put(CheckFeatureStateTask.class, SetTiltCommand.class);

            map.put(CreateBondTask.class, CheckPasswordTask.class);
            map.put(CreatePasswordTask.class, SetTiltCommand.class);
            map.put(VerifyPasswordTask.class, SetTiltCommand.class);

            // If the base map were empty, this stores null, so the chain would end after
            // SetTiltCommand.
            map.put(SetTiltCommand.class, firstTaskClass);
            // The base keys do not overlap the keys above, so putAll only appends entries and
            // replaces none.
            map.putAll(baseMap);
            return map;
        }

        @Override
        protected void runTask(CommandBase task, Class nextClass) {
            // Without tilt support, the step after TimerTickCommand becomes
            // ReadMotionSensorStateTask, which skips both ReadTiltSensitivityTask2 and
            // SetDelayCommand.
            if (task instanceof TimerTickCommand) {
                if (!supportsTilt())
                    nextClass = ReadMotionSensorStateTask.class;

            } else if (task instanceof ReadTiltSensitivityTask2) {
                ((ReadTiltSensitivityTask2) task).setCsrChipset(isLegacyHardware());
                ((ReadTiltSensitivityTask2) task).setSavedTiltSensitivity(getSavedTiltSensitivity());

            } else if (task instanceof ReadMotionSensorStateTask) {
                // A null next class ends the chain here, so SetSwingCommand only runs on models
                // that have swing.
                if (!hasSwing())
                    nextClass = null;
            }

            super.runTask(task, nextClass);
        }

        @Override
        protected LinkedHashMap<Class, Class> createBaseTasks() {
            LinkedHashMap<Class, Class> map = new LinkedHashMap<Class, Class>();
            map.put(SetPowerCommand.class, TimerTickCommand.class);
            map.put(TimerTickCommand.class, ReadTiltSensitivityTask2.class);
            map.put(ReadTiltSensitivityTask2.class, SetDelayCommand.class);
            map.put(SetDelayCommand.class, ReadMotionSensorStateTask.class);
            map.put(ReadMotionSensorStateTask.class, SetSwingCommand.class);
            return map;
        }

        @Override
        protected Map getPredefinedTasks() {
            // The predefined tasks are the full chain, so startup is done only after the last task
            // allowed by runTask has finished.
            return buildTaskChain();
        }

        @Override
        protected String getTag() {
            return "ConnectingTaskHandler";
        }
    }
}
