/*
 * Mirrors one device's configuration (capability flags, indicator, tilt state and tilt
 * sensitivity) and turns public setter calls into BLE tasks. The setters post handler messages
 * 1600, 1602 and 1603, which DeviceMessageHandler converts into tasks queued with addTask. Task
 * results come back through handleTaskEvent and handleTaskErrorCode, which update the private
 * fields or report an error. The update methods send a change message only when a value really
 * changes and the connection has finished its predefined tasks. Both constructors call
 * createProfile through initialize, so a concrete subclass has to provide the profile.
 */
package com.zalrirel.android.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.a.a.b.task.ReadRssiTask;
import com.zalrirel.android.ble.data.BleProfile;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.characteristic.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic.SensorCharacteristic;
import com.zalrirel.android.bluetooth.device.message.GetSensorDataTask;
import com.zalrirel.android.device.characteristic.ConfigCharacteristic;
import com.zalrirel.android.config.task.ReadConfigTask;
import com.zalrirel.android.config.task.ResetTiltTask;
import com.zalrirel.android.config.task.SetIndicatorTask;
import com.zalrirel.android.config.task.SetTiltSensitivityTask;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.LinkedHashMap;

public abstract class AbstractW31xDevice extends AbstractDevice {
	public class ValueRangeRequest extends RelayChannel {
		public ValueRangeRequest(int groupIndex, int valueIndex, int level) {
			super(groupIndex, valueIndex, level, -1, -1);
		}

		@Override
		public boolean needsUpdate() {
			return false;
		}
	}
	
	/**
	 * needsUpdate has a side effect: it points any attached countdown timer at this channel, so
	 * the timer follows the channel most recently checked.
	 */
	public class ChannelValueRequest extends DimmerChannel {
        public ChannelValueRequest(int groupIndex, int channelIndex, int value) {
            super(groupIndex, channelIndex, -1, value);
        }

        @Override
        public boolean needsUpdate() {
            boolean update = super.needsUpdate();
            // This cast assumes any timer from getTimer is a CountdownTimer, as produced by the
            // TimerFactory installed in initialize.
            CountdownTimer t = (CountdownTimer) getTimer();
            if(t != null) {
                // The mode and index are rewritten only when either one differs, and the result of
                // super.needsUpdate is returned unchanged.
                if(t.mode != CountdownTimer.TimerMode.CHANNEL_VALUE || t.channelIndex != valueIndex) {
                    t.mode = CountdownTimer.TimerMode.CHANNEL_VALUE;
                    t.channelIndex = valueIndex;
                }
            }
            return update;
        }
    }

	public class ChannelRequest extends ColorChannel {

        public ChannelRequest(int groupIndex, int channelIndex) {
            super(groupIndex, channelIndex, -1, -1);
        }

        @Override
        public boolean isActive() {
            // A nonzero color level always counts as active; only a level of 0 defers to the base
            // rule.
            return getColorLevel() == 0 ? super.isActive() : true;
        }

        @Override
        public boolean needsUpdate() {
            return false;
        }
    }
	
	public class ValueRequest extends SimpleGroup {
        public ValueRequest(int groupIndex) {
            super(groupIndex, -1);
        }
    }
	
	public class RangeRequest extends AbstractPreset {
		public RangeRequest(int groupIndex, int valueIndex, int presetIndex) {
			super(groupIndex, valueIndex, presetIndex);
		}
	}
	
	
	private class ConfigHandler extends ConnectingTaskHandler {
		public ConfigHandler(EngineHost host) {
			super(host);
		}

		@Override
		protected LinkedHashMap<Class, Class> getHandlerClassMap() {
			// Delegating to the outer class gives the connecting handler the same map, including
			// the ReadConfigTask entry added there.
			return AbstractW31xDevice.this.getHandlerClassMap();
		}
	}
	
	protected class DeviceMessageHandler extends ConnectedTaskHandler {
	    public DeviceMessageHandler(EngineHost host) {
	        super(host);
	    }
	
	    @Override
	    public boolean handleMessage(Message message) {
	        // Codes the base handler consumes never reach the switch below; unknown codes leave
	        // result false.
	        if(super.handleMessage(message)) {
	            return true;
	        }
	
	        boolean result = false;
	        switch(message.what) {
	        case 1600: { // set indicator
	            MessageAttachments a = (MessageAttachments) message.obj;
	            // The attachment must hold a Boolean under this key; a missing value fails when it
	            // is unboxed.
	            boolean on = ((Boolean) a.get("attachments.key.boolean")).booleanValue();

	            SetIndicatorTask t = new SetIndicatorTask();
	            t.setEnabled(on);
	            addTask(t);
	            
	            result = true;
	        }
	            break;
	
	        case 1601: { // read RSSI
	            ReadRssiTask t = new ReadRssiTask();
	            addTask(t);
	            
	            result = true;
	        }
	            break;
	
	        case 1602: { // reset tilt
	            ResetTiltTask t = new ResetTiltTask();
	            addTask(t);

	            result = true;
	        }
	            break;
	
	        case 1603: { // set tilt sensitivity
	            MessageAttachments a = (MessageAttachments) message.obj;
	            // The integer is passed to the task as given, with no range check here.
	            int sensitivity = ((Integer) a.get("attachments.key.integer")).intValue();

	            SetTiltSensitivityTask t = new SetTiltSensitivityTask();
	            t.setSensitivity(sensitivity);
	            addTask(t);

	            result = true;
	        }
	            break;
	        }
	
	        return result;
	    }
	}

	/**
	 * These fields change only through updateConfig and the update methods below; until a config
	 * read they keep their defaults of false and 0.
	 */
	private boolean tiltOn;
	private int tiltSensitivity;
	private boolean indicatorOn;
	private boolean hasSwing;
	private boolean hasTilt;
	private boolean hasLed;
	private boolean hasMusic;
	private boolean hasIndicator;

	public AbstractW31xDevice(Context context, BluetoothDevice device, int rssi, boolean available, Looper looper, boolean quitOnDestroy) {
		super(context, device, rssi, available, looper, quitOnDestroy);

		initialize();
	}

	public AbstractW31xDevice(Context context, String address, String name, Looper looper, boolean quitOnDestroy) {
		super(context, address, name, looper, quitOnDestroy);

		initialize();
	}

	/**
	 * createProfile must be overridden, because the base version throws and this runs from both
	 * constructors.
	 */
	private void initialize() {
		profile = createProfile();

		setTimerFactory(new TimerFactory());
	}

	@Override
	protected void runTask(CommandBase task, Class taskClass) {
		// Sensor data tasks read the range (0, 0).
		if(task instanceof GetSensorDataTask) {
			((GetSensorDataTask) task).setRange(0, 0);
		}
		super.runTask(task, taskClass);
	}

	@Override
	protected void updateGroupValue(GroupValueCharacteristic c, boolean silent) {
		// Intentionally ignored for this device.
	}

    @Override
	protected CommandTarget createConnectingTask() {
		// The handler is created lazily once and then reused, so repeated calls return the same
		// instance.
		if(connectingHandler == null) {
			connectingHandler = new ConfigHandler(this);
		}
		return connectingHandler;
	}

	@Override
	protected CommandTarget createConnectedTask() {
		// This follows the same lazy single-instance rule as the connecting handler.
		if(connectedHandler == null) {
			connectedHandler = new DeviceMessageHandler(this);
		}
		return connectedHandler;
	}

	protected BleProfile createProfile() {
		throw new RuntimeException();
	}

	@Override
	protected LinkedHashMap<Class, Class> getHandlerClassMap() {
		// Example: a base map {A->B, C->D} becomes {ReadConfigTask->A, A->B, C->D}, so
		// ReadConfigTask iterates first and is paired with the first model class. If the base map
		// is empty, ReadConfigTask maps to null.
		LinkedHashMap<Class, Class> map = super.getHandlerClassMap();

		Class modelClass = null;
		if(!map.isEmpty()) {
			modelClass = map.keySet().iterator().next();
		}
		LinkedHashMap<Class, Class> t = new LinkedHashMap<Class, Class>();
		t.put(ReadConfigTask.class, modelClass);
		// putAll runs after the put, so a ReadConfigTask key already in the base map replaces the
		// value but keeps its first position.
		t.putAll(map);

		return t;
	}

	@Override
	protected void handleTaskEvent(CommandTarget target, CommandBase task) {
		// Until the target reports its predefined tasks done, updates are passive: state is stored
		// but no change message is sent.
		boolean passive = !target.isPredefinedDone();

		if(task instanceof SetIndicatorTask) {
			// The indicator result is taken from the returned config.
			updateIndicator(((SetIndicatorTask)task).getConfig().isIndicatorOn(), passive);
		} else if(task instanceof ReadConfigTask) {
			updateConfig(((ReadConfigTask)task).getConfig(), passive);
		} else if(task instanceof ResetTiltTask) {
			// A successful reset clears tilt directly, without reading anything from the task's
			// response.
			updateTilt(false, passive);
        } else if(task instanceof SetTiltSensitivityTask) {
        	// The stored sensitivity is the percentage decoded from the config the task returns,
        	// not the value that was requested.
        	updateTiltSensitivity(((SetTiltSensitivityTask)task).getConfig().getPercent(), passive);
		} else {
			super.handleTaskEvent(target, task);
		}
	}

	@Override
	protected void handleTaskErrorCode(CommandTarget target, CommandBase task, int errorCode) {
		// Each of the three config write tasks maps to its own error code. Errors from
		// ReadConfigTask, ReadRssiTask and any other task fall through to the base class.
		boolean passive = !target.isPredefinedDone();
		
		if(task instanceof SetIndicatorTask) {
			notifyError(20600, passive);
		} else if(task instanceof ResetTiltTask) {
			notifyError(20601, passive);
		} else if (task instanceof SetTiltSensitivityTask) {
			notifyError(20602, passive);
		}else {
			super.handleTaskErrorCode(target, task, errorCode);
		}
	}

	@Override
	protected void updateSensorValue(SensorCharacteristic c, boolean silent) {
		Logger2.debug(getTag(), "updateSensorValueInternal(., " + silent + ")");
		// Tilt is considered on when the third payload byte (the first sensor value after start
		// and end) is positive; fewer than three bytes throw.
		updateTilt(c.getValue()[2] > 0, silent);
	}
	
	private void updateConfig(ConfigCharacteristic c, boolean passive) {
		Logger2.debug(getTag(), "updateConfigInternal(., " + passive + ")");

		// Capability flags are overwritten on every config read and never trigger a change
		// message.
		hasSwing = c.isSwingSupported();
		hasTilt = c.isTiltSupported();
        hasLed = c.isLedSupported();
        hasMusic = c.isMusicSupported();
        hasIndicator = c.isIndicatorSupported();
		updateIndicator(c.isIndicatorOn(), passive);
		
		if(c.getPercent() >= 0) {
		    updateTiltSensitivity(c.getPercent(), passive);
		}
	}
	
	private void updateIndicator(boolean on, boolean passive) {
		Logger2.debug("AbstractW31xDevice", "updateIndicatorInternal(" + on + ", " + passive + ")");
		// Sending only on change means that setting the same value twice produces a single message
		// at most.
		if(indicatorOn != on) {
			indicatorOn = on;
			if(!passive) {
				sendMessage(10600, on);
			}
		}
	}

    private void updateTiltSensitivity(int sensitivity, boolean passive) {
        Logger2.debug("AbstractW31xDevice", "updateTiltSensitivityInternal(" + sensitivity + ", " + passive + ")");
        // Example: with a stored value of 40, an update to 40 sends nothing, and an update to 55
        // stores 55 and, when not passive, sends 10601 with 55.
        if(tiltSensitivity != sensitivity) {
            tiltSensitivity = sensitivity;
            if(!passive) {
                sendMessage(10601, sensitivity);
            }
        }
    }

    private void updateTilt(boolean on, boolean passive) {
		Logger2.debug("AbstractW31xDevice", "updateTiltInternal(" + on + ", " + passive + ")");
		// The tilt message carries the new state, since tiltOn has just been assigned.
		if(tiltOn != on) {
			tiltOn = on;
			if(!passive) {
				sendMessage(10602, tiltOn);
			}
		}
	}

	/**
	 * Like the other capability flags, this reads false until the first config has been decoded.
	 */
	public boolean hasSwing() {
	    return hasSwing;
	}

    public boolean hasTilt() {
        return hasTilt;
    }

    public boolean hasLed() {
        return hasLed;
    }

    public boolean hasMusic() {
        return hasMusic;
    }

    public boolean hasIndicator() {
        return hasIndicator;
    }

    public boolean isIndicatorOn() {
		return indicatorOn;
	}
	
	public boolean isTiltOn() {
		return tiltOn;
	}

	/**
	 * Obtain the current tilt sensitivity as a percentage; 0 means disabled.
	 * 
	 * @return the value.
	 */
	public int getTiltSensitivity() {
		return tiltSensitivity;
	}


	public void setIndicatorOn(boolean on) {
		Logger2.debug("AbstractW31xDevice", "setIndicator(" + on + ")");
		// A pending 1600 is removed first, so a burst of calls leaves only the latest value
		// queued. For example, true and then false before handling yields one task with false.
		handler.removeMessages(1600);
		MessageAttachments a = new MessageAttachments();
		a.put("attachments.key.boolean", on);
		handler.sendMessage(handler.obtainMessage(1600, a));
	}

	public void resetTilt() {
		Logger2.debug("AbstractW31xDevice", "resetTilt()");
		// Repeated resets that are still waiting in the queue collapse into one.
		handler.removeMessages(1602);
		handler.sendEmptyMessage(1602);
	}

    public void setTiltSensitivity(int sensitivity) {
        Logger2.debug("AbstractW31xDevice", "setTiltSensitivity(" + sensitivity + ")");
        // As with the indicator, only the most recent sensitivity still waiting is kept; the value
        // is not clamped here.
        handler.removeMessages(1603);

        MessageAttachments a = new MessageAttachments();
        a.put("attachments.key.integer", sensitivity);
        handler.sendMessage(handler.obtainMessage(1603, a));
    }

    
}
