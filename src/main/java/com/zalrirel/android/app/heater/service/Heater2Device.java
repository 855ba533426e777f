/*
 * Puts a Bluetooth GATT connection (Heater2Gatt) behind the Heater API: most Heater calls are
 * forwarded unchanged to that connection, while power, swing and timer calls act on channel
 * objects taken from the connection's channel list. setListener stores the outer listener and
 * registers this object with the connection. onEvent then rewrites the connection's event codes
 * into heater codes and passes them on, so setListener has to be called before events arrive. The
 * channel controls are bound when a 10000 event carries state 3 and dropped when it carries 5.
 * Until they are bound, power, swing and timer reads give 0 or false and writes do nothing.
 */
package com.zalrirel.android.app.heater.service;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.ble.data.BleProfile;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.device.AbstractW31xDevice;
import com.zalrirel.android.ble.characteristic.AbstractDeviceProfile;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Heater that delegates to an inner Heater2Gatt connection. It translates that connection's events
 * into Heater event codes for listener. Methods that throw are not meant to be reached for this
 * type.
 */
public class Heater2Device extends Heater implements EngineHost.EventListener {

	/**
	 * Connection subclass whose overrides decide which index lists, channels, groups and presets
	 * the base device builds, mostly depending on hasLed and hasMusic. brightnessCount,
	 * presetCount and valueLength are read from the base class.
	 */
	public static class Heater2Gatt extends AbstractW31xDevice {

		private String logTag;

		public Heater2Gatt(Context context, BluetoothDevice deviceInfo, int rssi, boolean autoConnect,
				Looper workLooper, boolean autoStart) {

			super(context, deviceInfo, rssi, autoConnect, workLooper, autoStart);
			// Runs after the super constructor, so getDeviceName can already answer from the base
			// device.
			initialize();
		}

		public Heater2Gatt(Context context, String name, String address, Looper workLooper, boolean autoStart) {

			super(context, name, address, workLooper, autoStart);
			initialize();
		}

		private void initialize() {

			if (logTag == null) {
				logTag = String.format("Heater2[%s]", getDeviceName());
			}
		}

		@Override
		protected String getTag() {

			return logTag;
		}

		@Override
		protected BleProfile createProfile() {
			return new Heater2Profile();
		}

		@Override
		protected List<Integer> getBrightnessIndexesList() {
			// Yields 0 up to brightnessCount-1 when the device has LEDs, for example [0, 1, 2] for
			// a count of 3, and an empty list otherwise.
			List<Integer> brightnessIndexes = new ArrayList<>();
			if (hasLed()) {
				for (int i = 0; i < brightnessCount; ++i) {
					brightnessIndexes.add(i);
				}
			}
			return brightnessIndexes;
		}

		@Override
		protected List<Integer> getPresetIndexes() {
			List<Integer> presetIndexes = new ArrayList<>();
			if (hasLed()) {
				for (int i = 0; i < presetCount; ++i) {
					presetIndexes.add(i);
				}
			}
			return presetIndexes;
		}

		@Override
		protected List<Integer> getGroupIndexesList() {
			return new ArrayList<>();
		}

		@Override
		protected List<Integer> getTimerIndexes() {
			// A single timer index, 0, whatever features the device has.
			List<Integer> timerIndexes = new ArrayList<>();
			timerIndexes.add(0);
			return timerIndexes;
		}

		@Override
		protected List<AbstractDevice.Channel> createChannels() {
			List<AbstractDevice.Channel> channels = new ArrayList<>();
			// findControls later binds this index-0 ValueRangeRequest as the swing switch.
			channels.add(new ValueRangeRequest(0, 0x00, 0x00));
			if (hasMusic()) {
				channels.add(new ValueRangeRequest(1, 0x00, 0x01));
				channels.add(new ValueRangeRequest(2, 0x00, 0x02));
			}
			// findControls binds this index-0 ChannelValueRequest as the power level, and its
			// timer as the countdown.
			channels.add(new ChannelValueRequest(0, 0x01, 0));
			if (hasLed()) {
				channels.add(new ChannelRequest(0x00, 2));
			}
			// The extra value channel needs both music support and a valueLength above 6: a length
			// of 7 adds it, a length of 6 does not.
			if (hasMusic() && valueLength > 6) {
				channels.add(new ChannelValueRequest(1, 0x06, -1));
			}
			return channels;
		}

		@Override
		protected List<AbstractDevice.Group> createGroups() {
			List<AbstractDevice.Group> groups = new ArrayList<>();
			if (hasLed()) {
				groups.add(new ValueRequest(17));
			}
			return groups;
		}

		@Override
		protected List<AbstractDevice.Preset> createPresets() {
			List<AbstractDevice.Preset> presets = new ArrayList<>();
			if (hasLed()) {
				// The preset count follows brightnessCount rather than presetCount, and each
				// preset gets its loop index in all three arguments.
				for (int i = 0; i < brightnessCount; ++i) {
					presets.add(new RangeRequest(i, i, i));
				}
			}
			return presets;
		}

	}

	/**
	 * Profile that names itself and supplies one scan rule. The middle field of the rule is a
	 * fixed firmware string, and the other two fields are ".+" patterns.
	 */
	public static class Heater2Profile extends AbstractDeviceProfile {

		@Override
		protected String getProfileName() {
			return "NewHeaterProfile";
		}

		@Override
		protected List<BleProfile.VersionRule> getScanFilters() {
			List<BleProfile.VersionRule> filters = new ArrayList<>();
			filters.add(new BleProfile.VersionRule(".+", "CHANGZHOU-SOUND-DRAGON-FW", ".+"));
			return filters;
		}
	}

	/**
	 * Created in each constructor before loadCountdownLimits runs, because that method reads
	 * getDeviceName through it.
	 */
	private final Heater2Gatt connection;
	private EngineHost.EventListener listener;

	private String logTag;
	/**
	 * Countdown bounds in minutes, used by setTimerSeconds and getMaxTimerSeconds.
	 */
	private int minMinutes, maxMinutes;
	/**
	 * Null until a state-3 event runs findControls, and reset to null by a state-5 event.
	 */
	private AbstractW31xDevice.ChannelValueRequest levelControl;
	private AbstractDevice.CountdownTimer timerControl;
	private AbstractW31xDevice.ValueRangeRequest switchControl;

	public Heater2Device(Context context, BluetoothDevice deviceInfo, int rssi, boolean autoConnect, Looper workLooper,
			boolean autoStart) {

		connection = new Heater2Gatt(context, deviceInfo, rssi, autoConnect, workLooper, autoStart);
		loadCountdownLimits(context);
	}

	public Heater2Device(Context context, String name, String address, int lastPower, boolean autoConnect, Looper workLooper,
			boolean autoStart) {

		connection = new Heater2Gatt(context, name, address, workLooper, autoStart);
		// Here the autoConnect argument is passed to the connection's setBusy rather than to its
		// constructor.
		connection.setBusy(autoConnect);
		loadCountdownLimits(context);
	}

	/**
	 * Scans a copy of the channel list. If several channels match a test, the last one wins. The
	 * level channel's timer is cast to CountdownTimer, so a timer of another type fails here.
	 */
	private void findControls() {

		List<AbstractDevice.Channel> channels = connection.getChannelsCopy();
		for (AbstractDevice.Channel channel : channels) {
			if (channel instanceof AbstractW31xDevice.ChannelValueRequest && channel.getIndex() == 0) {
				levelControl = (AbstractW31xDevice.ChannelValueRequest)channel;
				timerControl = (AbstractDevice.CountdownTimer)levelControl.getTimer();
			} else if (channel instanceof AbstractW31xDevice.ValueRangeRequest && channel.getIndex() == 0) {
				switchControl = (AbstractW31xDevice.ValueRangeRequest)channel;
			}
		}
	}

	private void clearControls() {

		levelControl = null;
		timerControl = null;
		switchControl = null;
	}

	/**
	 * getIdentifier returns 0 for a missing resource, and getInteger(0) then throws, so both
	 * integer resources have to exist.
	 */
	private void loadCountdownLimits(Context context) {

		if (logTag == null) {
			logTag = String.format("Heater2[%s]", getDeviceName());
		}

		int id = context.getResources().getIdentifier("heater2_countdown_minutes_min_value",
				"integer", context.getPackageName());
		minMinutes = context.getResources().getInteger(id);
		id = context.getResources().getIdentifier("heater2_countdown_minutes_max_value",
				"integer", context.getPackageName());
		maxMinutes = context.getResources().getInteger(id);
	}

	@Override
	public EngineHost.EventListener getListener() {

		throw new RuntimeException();
	}

	@Override
	public String getName() {

		return connection.getName();
	}

	@Override
	public int getRssi() {

		return connection.getRssi();
	}

	@Override
	public String getAddress() {

		return connection.getAddress();
	}

	@Override
	public int getState() {

		return connection.getState();
	}

	@Override
	public String getTag() {

		return logTag;
	}

	@Override
	public CommandTarget createConnectedTask() {

		throw new RuntimeException();
	}

	@Override
	public CommandTarget createConnectingTask() {

		throw new RuntimeException();
	}

	@Override
	public CommandTarget createDisconnectingTask() {

		throw new RuntimeException();
	}

	@Override
	public boolean isAutoConnect() {

		return connection.isAutoConnect();
	}

	@Override
	public void disconnect3() {

		connection.disconnect3();
	}

	@Override
	public void clearTiltWarning() {

		connection.resetTilt();
	}

	@Override
	public void resume() {

		connection.resume();
	}

	@Override
	public boolean hasStrongSignal() {

		return connection.hasStrongSignal();
	}

	public Heater2Gatt getConnection() {

		return connection;
	}

	@Override
	public void onBondStateChanged(int errorCode) {

		connection.onBondStateChanged(errorCode);
	}

	@Override
	public void sendMessage(int msgType, Object msgData) {

		throw new RuntimeException();
	}

	@Override
	public void notifyError(int msgType, boolean msgData) {

		throw new RuntimeException();
	}

	@Override
	public void onScanned(BluetoothDevice deviceInfo, int rssi) {

		connection.onScanned(deviceInfo, rssi);
	}

	@Override
	public synchronized void processMessage(Message msg) {

		throw new RuntimeException();
	}

	@Override
	public void setConnector(BleConnection mode) {

		connection.setConnector(mode);
	}

	@Override
	public void setListener(EngineHost.EventListener listener) {

		this.listener = listener;
		// The connection reports to this object, not to the outer listener, so that every event
		// passes through the translation in onEvent.
		connection.setListener(this);
	}

	@Override
	public void handleTaskEvent(CommandTarget sender, CommandBase task) {

		throw new RuntimeException();
	}

	@Override
	public void handleTaskErrorCode(CommandTarget sender, CommandBase task, int errorCode) {

		throw new RuntimeException();
	}

	@Override
	public void handleTaskRequest(CommandTarget sender, UuidValue request) {

		throw new RuntimeException();
	}

	@Override
	public void onEvent(EngineHost engine, int event, Object obj) {

		// Events from any other engine are silently ignored.
		if (engine == connection) {
			switch (event) {
			case 10000:
				// obj is unboxed as an int, so state events must carry an Integer.
				switch ((int)obj) {
				case 3:
					findControls();
					break;
				case 5:
					clearControls();
					break;
				}
				// The state event is forwarded after binding or clearing, so a listener that reads
				// power or swing state sees the updated controls.
				listener.onEvent(this, 10000, obj);
				break;
			case 10200: {
				// A change on the level channel yields 10701 with its value. A change on the
				// switch channel yields 10706, but only for swing-capable devices. Any other
				// change sends a full refresh and then forwards the original event.
				if (obj == levelControl) {
					listener.onEvent(this, 10701, levelControl.getValue());
				} else if (obj == switchControl) {
					if (hasSwing()) {
						listener.onEvent(this, 10706, switchControl.isOn());
					}
				} else {
					listener.onEvent(this, 10701, getPower());
					if (hasSwing()) {
						listener.onEvent(this, 10706, isSwinging());
					}
					listener.onEvent(this, event, obj);
				}
				break;
			}
			case 10207:
				// The countdown is in seconds and is converted to milliseconds: a countdown of 90
				// sends 90000.
				listener.onEvent(this, 10702, getTimerSeconds() * 1000);
				break;
			case 10600:
				// Event 10600 is forwarded as 10704 only when the indicator is supported; otherwise it
				// is dropped.
				if (supportsIndicator()) {
					listener.onEvent(this, 10704, obj);
				}
				break;
			case 10601:
				listener.onEvent(this, 10703, obj);
				break;
			case 10602:
				listener.onEvent(this, 10700, obj);
				break;
			default:
				listener.onEvent(this, event, obj);
			}
		}
	}

	@Override
	public void setName(String newName) {

		connection.setName(newName);
	}

	@Override
	public void changePassword(String oldPassword, String newPassword) {

		connection.changePassword(oldPassword, newPassword);
	}

	@Override
	public void onBleStateChanged(boolean enabled) {

		connection.onBleStateChanged(enabled);
	}

	@Override
	public int getLastPower() {

		// Always 100, whatever the device reports.
		return 100;
	}

	@Override
	public void setTimerSeconds(int secs) {

		Logger2.debug(logTag, "setHeaterTimerSeconds(" + secs + ")");
		if (timerControl != null) {
			// The bounds are inclusive and converted to seconds. With limits of 1 and 720 minutes,
			// values from 60 to 43200 are accepted and 30 is reported as error 20703 through the
			// connection. Nothing at all happens before the controls are bound.
			if (secs < minMinutes * 60 || secs > maxMinutes * 60) {
				connection.notifyError(20703, false);
			} else {
				timerControl.updateTimer(secs, 0);
			}
		}
	}

	@Override
	public void createPassword(String password) {

		connection.createPassword(password);
	}

	@Override
	public void setBusy(boolean flag) {

		connection.setBusy(flag);
	}

	@Override
	public int getTimerSeconds() {

		// Reads the timer's countdown field directly, and gives 0 before binding.
		return timerControl != null ? timerControl.countdown : 0;
	}

	@Override
	public void setPower(int level) {

		if (levelControl != null) {
			levelControl.setValue(level);
		}
	}

	@Override
	public void startFirmwareUpdate(String url) {

		connection.startFirmwareUpdate(url);
	}

	@Override
	public void setAutoConnect(boolean flag) {

		connection.setAutoConnect(flag);
	}

	@Override
	public int getMaxTimerSeconds() {

		// The limit in seconds, for example 720 minutes gives 43200.
		return maxMinutes * 60;
	}

	@Override
	public void verifyPassword(String password) {

		connection.verifyPassword(password);
	}

	@Override
	public void setIndicatorOn(boolean on) {

		connection.setIndicatorOn(on);
	}

	@Override
	public void setTiltSensitivity(int sensitivity) {

		connection.setTiltSensitivity(sensitivity);
	}

	@Override
	public int getPower() {

		return levelControl != null ? levelControl.getValue() : 0;
	}

	@Override
	public void setSwinging(boolean swinging) {

		if (switchControl != null) {
			switchControl.setOn(swinging);
		}
	}

	@Override
	public BleProfile getTaskController() {

		return connection.getTaskController();
	}

	@Override
	public void setRefreshRssi(boolean enabled) {

		connection.setRefreshRssi(enabled);
	}

	@Override
	public int getTiltSensitivity() {

		return connection.getTiltSensitivity();
	}

	@Override
	public boolean isBusy() {
		boolean busy;
		// States 1, 2, 3 and 5 count as busy. State 3 is also the state in which isConnected is true
		// and the controls are bound.
		switch (connection.getState()) {
		case 1:
		case 2:
		case 3:
		case 5:
			busy = true;
			break;
		default:
			busy = false;
		}
		return busy;
	}

	@Override
	public boolean isConnected() {

		// Only state 3 counts as connected, while isBusy also counts states 1, 2 and 5.
		return connection.getState() == 3;
	}

	@Override
	public boolean isIndicatorOn() {

		return connection.isIndicatorOn();
	}

	@Override
	public boolean supportsIndicator() {

		return connection.hasIndicator();
	}

	@Override
	public boolean isSwinging() {

		return switchControl != null ? switchControl.isOn() : false;
	}

	@Override
	public boolean hasSwing() {

		// config flag 1: the heater switch is offered as swing
		return connection.hasSwing();
	}

	@Override
	public boolean supportsTilt() {

		// config flag 2: the heater has a tilt sensor
		return connection.hasTilt();
	}

	@Override
	public boolean isTilted() {

		return connection.isTiltOn();
	}

	@Override
	public boolean isSecurityEnabled() {

		return connection.isSecurityEnabled();
	}

	@Override
	public void connect() {

		connection.connect();
	}

	@Override
	public void destroy() {

		connection.destroy();
	}

	@Override
	public void pause() {

		connection.pause();
	}

	@Override
	public void disconnect() {

		connection.disconnect();
	}

	@Override
	public String getDeviceName() {

		return connection.getDeviceName();
	}

	@Override
	public BleConnection getConnector() {

		throw new RuntimeException();
	}

	@Override
	public Context getContext() {

		throw new RuntimeException();
	}

	@Override
	public String getFirmwareRevision() {

		return connection.getFirmwareRevision();
	}

	@Override
	public Handler getHandler() {

		throw new RuntimeException();
	}

	@Override
	public String getHardwareRevision() {

		return connection.getHardwareRevision();
	}

	@Override
	public void startFirmwareUpdate(Uri uri) {

		connection.startFirmwareUpdate(uri);
	}

	@Override
	public void cancelFirmwareUpdate() {

		connection.cancelFirmwareUpdate();
	}

	@Override
	public int getTimerMode() {

		// The timer mode is answered with the current power level.
		return getPower();
	}

}
