/*
 * Keeps a device's state as one channel-value byte array plus sparse arrays of preset names and
 * values and group names and values, and shows channels, presets, groups and timers as inner-class
 * views over it. On connect the chain from getHandlerClassMap runs in order: runTask fills each
 * predefined task from valueLength and the subclass index lists, and handleTaskEvent stores the
 * results. It creates channels and timers after the channel definitions, and presets and groups
 * after the preset configuration. Model setters post codes 1200 to 1208, which
 * ConnectedTaskHandler queues as tasks; results and notifications update the state and are
 * announced only after the predefined chain.
 */
package com.zalrirel.android.bluetooth.device;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;

import com.zalrirel.android.a.a.b.password.PasswordTaskBase;
import com.zalrirel.android.a.a.b.password.TaskChainHandler;
import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.ble.characteristic.ChannelDefinitionCharacteristic;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;
import com.zalrirel.android.ble.characteristic.GroupValueCharacteristic;
import com.zalrirel.android.ble.characteristic.NotificationCharacteristic;
import com.zalrirel.android.ble.characteristic.PresetNameCharacteristic;
import com.zalrirel.android.ble.characteristic.PresetValueCharacteristic;
import com.zalrirel.android.ble.characteristic.SensorCharacteristic;
import com.zalrirel.android.ble.characteristic.TimerCharacteristic;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.ble.data.BleProfile;
import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.bluetooth.device.message.AllPresetValuesTask;
import com.zalrirel.android.bluetooth.device.message.ChangeColorLedTask;
import com.zalrirel.android.bluetooth.device.message.ChangeGroupOnOffTask;
import com.zalrirel.android.bluetooth.device.message.ChangeRelayTask;
import com.zalrirel.android.bluetooth.device.message.ChangeScrTask;
import com.zalrirel.android.bluetooth.device.message.ChangeTimerTask;
import com.zalrirel.android.bluetooth.device.message.ChannelValueTask;
import com.zalrirel.android.bluetooth.device.message.EnableNotificationTask;
import com.zalrirel.android.bluetooth.device.message.GetSensorDataTask;
import com.zalrirel.android.bluetooth.device.message.GetTimerValuesTask;
import com.zalrirel.android.bluetooth.device.message.GroupNamesTask;
import com.zalrirel.android.bluetooth.device.message.GroupValuesTask;
import com.zalrirel.android.bluetooth.device.message.PresetConfiguration;
import com.zalrirel.android.bluetooth.device.message.PresetConfigurationTask;
import com.zalrirel.android.bluetooth.device.message.PresetNamesTask;
import com.zalrirel.android.bluetooth.device.message.ReadBasicInformationTask;
import com.zalrirel.android.bluetooth.device.message.ReadChannelDefinitionTask;
import com.zalrirel.android.bluetooth.device.message.RenamePresetTask;
import com.zalrirel.android.bluetooth.device.message.SavePresetValueTask;
import com.zalrirel.android.bluetooth.device.message.SetColorLedBrightnessTask;
import com.zalrirel.android.bluetooth.device.message.SetPresetValuesTask;
import com.zalrirel.android.lock.engine.impl.PasswordEngine;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.MessageAttachments;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A device on service 8e00 modelled as channels (bytes of one channel-value array), presets,
 * groups and timers. The model objects are views on the values read from the device; their
 * setters post a handler message, and the connected queue turns it into a message task. Results
 * update the stored values and are announced as 10200 (channel, with the channel), 10203 (preset
 * values), 10204 (preset name) and 10207 (timer, with the timer).
 */
public abstract class AbstractDevice extends PasswordEngine {

    // model -------------------------------------------------------------

    /**
     * The bytes a change writes into the channel-value array, starting at getIndex().
     */
    public static class ChannelChange {
        /**
         * Start offset in the channel-value array: the channel's valueIndex for a relay or dimmer,
         * and the level byte, the first of four, for a colour.
         */
        private final int index;
        /**
         * Bytes written from index onward: one for a relay or dimmer, four for a colour value.
         */
        private final byte[] data;

        public ChannelChange(int index, byte[] data) {
            this.index = index;
            this.data = data;
        }

        public int getIndex() {
            return index;
        }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * Base of every channel view. index is the channel's number, used by SimpleGroup and for timer
     * lookup, and is separate from its byte offset in the channel-value array.
     */
    public abstract class Channel {
        private final int index;

        protected Channel(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /**
         * True while the channel is on (relay bit set, dimmer above 0, LED lit).
         */
        public abstract boolean isEnabled();

        /**
         * Called before a new value is sent; true means the write is followed by a read of all
         * channel values instead of the channels up to this one.
         */
        public boolean needsUpdate() {
            // Defaults to true, so DimmerChannel.setValue asks for a read-back of every channel
            // unless a subclass overrides this.
            return true;
        }

        /** The part of the channel-value array this channel shows, for change detection. */
        protected abstract int readState(byte[] values);
    }

    /**
     * Adds a byte offset and a timer link. All state reads go through valueAt, so a channel shows
     * 0 until channelValues reaches its offset.
     */
    public abstract class AbstractChannel extends Channel {
        /** Byte offset of the channel in the channel-value array. */
        protected final int valueIndex;
        private final int timerIndex;

        public class ChannelNameChange {
            public Channel target;
            public String newName;
        }

        /**
         * @param timerIndex the timer that belongs to this channel; -1 for the timer with the
         *                   channel's own index.
         */
        protected AbstractChannel(int index, int valueIndex, int timerIndex) {
            super(index);
            this.valueIndex = valueIndex;
            this.timerIndex = timerIndex;
        }

        public int getValueOffset() {
            return valueIndex;
        }

        /**
         * The timer attached to this channel, or null.
         */
        public Timer getTimer() {
            // A negative timerIndex falls back to the channel's own index: channel 3 built with -1
            // looks for timer 3, and built with 5 it looks for timer 5.
            int wanted = timerIndex >= 0 ? timerIndex : getIndex();
            for (Timer t : timers) {
                if (t.getIndex() == wanted) {
                    return t;
                }
            }
            // Also null before the channel definitions are read, because timers is empty until
            // handleTaskEvent fills it.
            return null;
        }

        protected int valueAt(int offset) {
            // Taken into a local so the bounds check and the read use the same array even if
            // updateChannelValues swaps in a new one.
            byte[] values = channelValues;
            // A missing array or an offset at or past its end reads as 0.
            return (values != null && offset < values.length) ? AndroidUtils.toUnsigned(values[offset]) : 0;
        }
    }

    /**
     * One bit of a byte of the channel-value array.
     */
    public class RelayChannel extends AbstractChannel {
        /**
         * Bit position within the byte at valueIndex, so several relays can share one byte.
         */
        private final int bitIndex;

        public class RelayChange extends ChannelChange {
            public RelayChange(int index, byte[] data) {
                super(index, data);
            }
        }

        public RelayChannel(int index, int byteIndex, int bitIndex, int timerIndex, int value) {
            super(index, byteIndex, timerIndex);
            this.bitIndex = bitIndex;
        }

        public int getByteIndex() {
            return valueIndex;
        }

        public int getBitIndex() {
            return bitIndex;
        }

        public boolean isOn() {
            // Tests the bit in the last known byte: byte 0x05 with bitIndex 2 is on, and with
            // bitIndex 1 it is off.
            return (valueAt(valueIndex) & (1 << bitIndex)) != 0;
        }

        @Override
        public boolean isEnabled() {
            return isOn();
        }

        @Override
        protected int readState(byte[] values) {
            // Yields 0 or 1, or -1 when the array is null or too short, so the first values ever
            // read count as a change for this relay.
            return values != null && valueIndex < values.length ? (values[valueIndex] >> bitIndex) & 1 : -1;
        }

        /**
         * Starts from the current byte so other relays sharing it keep their bits: byte 0x05 with
         * bitIndex 1 switched on gives 0x07.
         */
        private RelayChange createChange(boolean on) {
            int b = valueAt(valueIndex);
            b = on ? (b | (1 << bitIndex)) : (b & ~(1 << bitIndex));
            // Covers this single byte only; channelValues changes later, when the task's response
            // is handled.
            return new RelayChange(valueIndex, new byte[] { (byte) b });
        }

        /**
         * The byte of this relay with its bit flipped.
         */
        public RelayChange toggleState() {
            // Only builds the change; unlike setOn it posts nothing.
            return createChange(!isOn());
        }

        public void setOn(boolean on) {
            Logger2.debug(getTag(), "setOn(" + getIndex() + ", " + on + ")");
            // ConnectedTaskHandler turns code 1200 into a ChangeRelayTask, and isOn keeps its old
            // answer until that task's response updates channelValues.
            postChange(1200, createChange(on));
        }
    }

    /**
     * One byte of the channel-value array (an SCR or dimmer).
     */
    public class DimmerChannel extends AbstractChannel {
        /**
         * Returned by getValue only while channelValues is still null.
         */
        private final int initialValue;

        public class DimmerChange extends ChannelChange {
            public DimmerChange(int index, byte[] data) {
                super(index, data);
            }
        }

        public DimmerChannel(int index, int valueOffset, int timerIndex, int value) {
            super(index, valueOffset, timerIndex);
            this.initialValue = value;
        }

        /**
         * The value read from the device; before any read, the value given at construction.
         */
        public int getValue() {
            return channelValues != null ? valueAt(valueIndex) : initialValue;
        }

        public void setValue(int value) {
            Logger2.debug(getTag(), "setValue(" + getIndex() + ", " + value + ")");
            // The read-back covers all channels when needsUpdate says so, else up to this one.
            int lastChannel = needsUpdate() ? valueLength - 1 : valueIndex;
            MessageAttachments a = new MessageAttachments();
            // Unlike postChange, this message also carries lastChannel under the integer key,
            // which case 1201 passes to ChangeScrTask. The cast keeps only the low byte of value.
            a.put("attachments.key.object", new DimmerChange(valueIndex, new byte[] { (byte) value }));
            a.put("attachments.key.integer", lastChannel);
            handler.sendMessage(handler.obtainMessage(1201, a));
        }

        @Override
        public boolean isEnabled() {
            // Before any read this reflects initialValue, so a dimmer built with a nonzero value
            // counts as on.
            return getValue() > 0;
        }

        @Override
        protected int readState(byte[] values) {
            // The byte is read as unsigned, giving 0 to 255, or -1 when the array does not reach
            // it.
            return values != null && valueIndex < values.length ? AndroidUtils.toUnsigned(values[valueIndex]) : -1;
        }
    }

    /**
     * Four bytes of the channel-value array: an effect level (0 steady colour) and red, green,
     * blue. Level 0 with black is off.
     */
    public class ColorChannel extends AbstractChannel {

        public class ColorValue extends ChannelChange {
            public ColorValue(int index, byte[] data) {
                super(index, data);
            }
        }

        public class ColorBrightnessChange {
            private final ColorValue colorValue;
            private final float brightness;

            public ColorBrightnessChange(ColorValue colorValue, float brightness) {
                this.colorValue = colorValue;
                this.brightness = brightness;
            }

            /** The scaled colour, or null when the brightness cannot change any further. */
            public ColorValue getColorValue() {
                return colorValue;
            }

            public float getBrightness() {
                return brightness;
            }
        }

        public ColorChannel(int index, int valueOffset, int timerIndex, int value) {
            super(index, valueOffset, timerIndex);
        }

        public int getColorLevel() {
            return valueAt(valueIndex);
        }

        /** The colour as ARGB; 0xff000000 when black. */
        public int getColorValue() {
            // Bytes valueIndex+1 to +3 become red, green and blue under an opaque alpha; bytes 10,
            // 20, 30 give 0xff0a141e. The level byte is left out.
            return 0xff000000 | (valueAt(valueIndex + 1) << 16) | (valueAt(valueIndex + 2) << 8) | valueAt(valueIndex + 3);
        }

        public boolean isActive() {
            // Ignores alpha and the level, so a nonzero level with a black colour counts as
            // inactive.
            return (getColorValue() & 0xffffff) != 0;
        }

        public boolean isLedOn() {
            return isActive();
        }

        @Override
        public boolean isEnabled() {
            return isLedOn();
        }

        @Override
        protected int readState(byte[] values) {
            // All four bytes must be present; otherwise -1.
            if (values == null || valueIndex + 3 >= values.length) {
                return -1;
            }
            // Packs level and RGB into one int so a change in any of the four bytes is detected. A
            // level of 128 or more makes the int negative, which still compares correctly against
            // other values.
            return ((values[valueIndex] & 0xff) << 24) | ((values[valueIndex + 1] & 0xff) << 16)
                    | ((values[valueIndex + 2] & 0xff) << 8) | (values[valueIndex + 3] & 0xff);
        }

        /**
         * Lays out level first and then RGB, the order getColorValue reads. The casts keep only
         * each low byte, so alpha is dropped.
         */
        private ColorValue createValue(int level, int argb) {
            return new ColorValue(valueIndex, new byte[] { (byte) level, (byte) (argb >> 16),
                    (byte) (argb >> 8), (byte) argb });
        }

        public void setLevelAndColor(int level, int argb) {
            Logger2.debug(getTag(), "setLevelAndColor(" + level + ", " + Integer.toHexString(argb) + ")");
            postChange(1202, createValue(level, argb));
        }

        /**
         * Scales the colour so that its brightest component moves by one step of 25; at a limit
         * the change carries no colour.
         */
        private ColorBrightnessChange createBrightnessChange(int step) {
            int argb = getColorValue();
            int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
            int max = Math.max(r, Math.max(g, b));
            // The brightest component's target is clamped to 25..255.
            int target = Math.max(25, Math.min(255, max + step));
            // Black cannot be scaled, and a clamped target equal to the current maximum means no
            // step is possible. Both cases carry a null colour with the current brightness.
            if (max == 0 || target == max) {
                return new ColorBrightnessChange(null, max / 255f);
            }
            // Each component scales by target/max with integer division: r=100, g=50, b=0 with
            // step +25 gives target 125 and colour 125, 62, 0.
            int scaled = 0xff000000 | ((r * target / max) << 16) | ((g * target / max) << 8) | (b * target / max);
            // Keeps the current level. The reported brightness is target/255, so 125 gives about
            // 0.49.
            return new ColorBrightnessChange(createValue(getColorLevel(), scaled), target / 255f);
        }

        public void increaseBrightness() {
            Logger2.debug(getTag(), "increaseBrightness()");
            // Code 1203 becomes a SetColorLedBrightnessTask; a change with a null colour is posted
            // as well.
            postChange(1203, createBrightnessChange(25));
        }

        public void decreaseBrightness() {
            Logger2.debug(getTag(), "decreaseBrightness()");
            postChange(1203, createBrightnessChange(-25));
        }
    }

    /**
     * A cold/warm white LED pair; its change writes both bytes.
     */
    public class ColdWarmLed extends AbstractChannel {

        public class PresetValueChange extends ChannelChange {
            public PresetValueChange(int index, byte[] data) {
                super(index, data);
            }
        }

        public ColdWarmLed(int index, int valueOffset, int timerIndex) {
            super(index, valueOffset, timerIndex);
        }

        @Override
        public boolean isEnabled() {
            // On when either of its two bytes, at valueIndex and the next one, is nonzero.
            return valueAt(valueIndex) != 0 || valueAt(valueIndex + 1) != 0;
        }

        @Override
        protected int readState(byte[] values) {
            // Packs the two bytes high then low so a change in either is detected; -1 unless both
            // are in the array.
            return values != null && valueIndex + 1 < values.length ? ((values[valueIndex] & 0xff) << 8) | (values[valueIndex + 1] & 0xff) : -1;
        }
    }

    public abstract class Preset {
        private final int index;

        protected Preset(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        /** The name read from the device; "" while none is known. */
        public abstract String getName();

        /** The stored channel values; all 0xFF for an empty slot. */
        public abstract byte[] getData();

        /** True when the slot holds a stored preset. */
        public boolean isNamed() {
            // getData reports an unread slot as all 0xFF, so slots not yet read also count as not
            // named.
            return !AndroidUtils.isAllFF(getData());
        }

        /** Saves the current channel values into this slot. */
        public abstract void store();

        /** Empties this slot. */
        public abstract void clear();

        public abstract void setName(String name);
    }

    public class AbstractPreset extends Preset {
        private final int offset;
        private final int valueIndex;

        public class PresetNameChange {
            public Preset target;
            public String newName;
        }

        /**
         * @param offset     the address of the preset's name
         * @param valueIndex the slot of the preset's values
         */
        public AbstractPreset(int index, int offset, int valueIndex) {
            super(index);
            this.offset = offset;
            this.valueIndex = valueIndex;
        }

        public int getOffset() {
            return offset;
        }

        @Override
        public String getName() {
            // Names are looked up by offset, not by the preset's index or value slot.
            String name = presetNames.get(offset);
            return name != null ? name : "";
        }

        @Override
        public byte[] getData() {
            // A slot missing from presetValues gives a fresh valueLength array of 0xFF, so an
            // unread slot looks empty.
            byte[] data = presetValues.get(valueIndex);
            if (data == null) {
                data = new byte[valueLength];
                Arrays.fill(data, (byte) 0xff);
            }
            return data;
        }

        @Override
        public void store() {
            Logger2.debug(getTag(), "store(" + getIndex() + ")");
            MessageAttachments a = new MessageAttachments();
            a.put("attachments.key.integer", valueIndex);
            // No change object goes with this message; case 1205 builds a SavePresetValueTask from
            // this slot number and valueLength.
            handler.sendMessage(handler.obtainMessage(1205, a));
        }

        @Override
        public void clear() {
            Logger2.debug(getTag(), "clear(" + getIndex() + ")");
            MessageAttachments a = new MessageAttachments();
            a.put("attachments.key.integer", valueIndex);
            // Case 1207 writes valueLength bytes of 0xFF into this slot through
            // SetPresetValuesTask.
            handler.sendMessage(handler.obtainMessage(1207, a));
        }

        @Override
        public void setName(String name) {
            Logger2.debug(getTag(), "setName(" + getIndex() + ", " + name + ")");
            PresetNameChange change = new PresetNameChange();
            change.target = this;
            change.newName = name;
            // Case 1206 hands the change to RenamePresetTask, and presetNames is updated from that
            // task's result in handleTaskEvent.
            postChange(1206, change);
        }
    }

    public abstract class Group {
        private final int index;

        protected Group(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public abstract List<Channel> getChannelList();

        /** True while any channel of the group is on. */
        public boolean isEnabled() {
            // Channel states come from channelValues, so before any read only a dimmer with a
            // nonzero initial value makes this true. An empty group is never enabled.
            for (Channel c : getChannelList()) {
                if (c.isEnabled()) {
                    return true;
                }
            }
            return false;
        }

        /** Makes the device apply the preset to this group. */
        public void applyPreset(Preset preset) {
            Logger2.debug(getTag(), "applyPreset(" + getIndex() + ", " + preset.getIndex() + ")");
            // presetMode true means the preset is applied. Case 1208 builds a ChangeGroupOnOffTask
            // with valueLength, and its response goes through updateChannelValues.
            postChange(1208, new GroupChangeRequest(this, preset, true));
        }
    }

    public abstract class AbstractGroup extends Group {

        /**
         * What a group is to hold: its values (saved into the preset first), the preset, a
         * channel to shut down and the group written.
         */
        public class GroupState {
            /**
             * Collected in write order; getWriteData unboxes them into the bytes written.
             */
            public List<Byte> values = new ArrayList<>();
            public Preset preset;
            public Channel shutdownChannel;
            public Group target;

            /**
             * Writes address the target group by its index.
             */
            public int getWriteIndex() {
                return target.getIndex();
            }

            public byte[] getWriteData() {
                byte[] data = new byte[values.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = values.get(i);
                }
                return data;
            }

            /** On applies the preset to the group, off sets the group to state 0. */
            public GroupChangeRequest getSwitchData(boolean on) {
                return new GroupChangeRequest(target, preset, on);
            }
        }

        protected AbstractGroup(int index) {
            super(index);
        }
    }

    /**
     * A group of one channel (by channel index), or of all channels when that index is -1.
     */
    public class SimpleGroup extends AbstractGroup {
        private final int channelIndex;

        public SimpleGroup(int index, int channelIndex) {
            super(index);
            this.channelIndex = channelIndex;
        }

        @Override
        public List<Channel> getChannelList() {
            List<Channel> list = new ArrayList<>();
            for (Channel c : channels) {
                // -1 matches every channel; otherwise the channel index is matched, not the byte
                // offset. The list is rebuilt on each call, so it follows channels replaced by
                // createChannels.
                if (channelIndex == -1 || c.getIndex() == channelIndex) {
                    list.add(c);
                }
            }
            return list;
        }
    }

    /** A group switched on with a preset (presetMode) or off. */
    public static class GroupChangeRequest {
        public final Group group;
        public final Preset preset;
        public final boolean presetMode;

        public GroupChangeRequest(Group group, Preset preset, boolean presetMode) {
            this.group = group;
            this.preset = preset;
            this.presetMode = presetMode;
        }
    }

    /** One value for a group. */
    public static class GroupValue {
        public Group group;
        public int value;
    }

    public abstract class Timer {
        private final int index;

        protected Timer(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public abstract byte[] getData();

        /**
         * Called by updateTimer with data from a timer read, a change response or a notification.
         */
        protected abstract void decode(byte[] data);
    }

    /** The timer a change writes, read back afterwards. */
    public static class TimerHolder {
        public final Timer timer;

        public TimerHolder(Timer timer) {
            this.timer = timer;
        }
    }

    /**
     * A countdown in seconds; at 0 the device sets channel channelIndex to value. Data layout:
     * [mode (1 = channel value, 0 none), channelIndex, value, seconds (4 bytes, little endian)].
     */
    public class CountdownTimer extends Timer {
        public enum TimerMode {
            CHANNEL_VALUE,
        }

        /**
         * Seconds left, sent as four bytes, low byte first.
         */
        public int countdown;
        public TimerMode mode;
        public int channelIndex;
        public int value;

        public CountdownTimer(int index) {
            super(index);
        }

        @Override
        public byte[] getData() {
            // With mode CHANNEL_VALUE, channel 2, value 100 and 300 seconds, this gives 01 02 64
            // 2C 01 00 00; a null mode writes 0.
            return new byte[] { (byte) (mode == TimerMode.CHANNEL_VALUE ? 1 : 0), (byte) channelIndex,
                    (byte) value, (byte) countdown, (byte) (countdown >> 8), (byte) (countdown >> 16),
                    (byte) (countdown >> 24) };
        }

        @Override
        protected void decode(byte[] data) {
            // Data under seven bytes leaves every field unchanged and is only logged; extra bytes
            // beyond seven are ignored.
            if (data == null || data.length < 7) {
                Logger2.error(getTag(), "invalid timer data:" + AndroidUtils.bytesToHex(data));
                return;
            }
            // Any first byte other than 1 sets mode to null.
            mode = data[0] == 1 ? TimerMode.CHANNEL_VALUE : null;
            channelIndex = AndroidUtils.toUnsigned(data[1]);
            value = AndroidUtils.toUnsigned(data[2]);
            // Assembled low byte first into a signed int, so a top byte of 0x80 or more gives a
            // negative count.
            countdown = (data[3] & 0xff) | ((data[4] & 0xff) << 8) | ((data[5] & 0xff) << 16) | ((data[6] & 0xff) << 24);
        }

        /**
         * Writes a new countdown; the timer itself changes when the device confirms it.
         */
        public void updateTimer(int seconds, int value) {
            Logger2.debug(getTag(), "updateTimer(" + getIndex() + ", " + seconds + ", " + value + ")");
            // The copy has this timer's index, so the ChangeTimerTask response is matched back to
            // this timer in updateTimer. Mode and channelIndex are carried over; only seconds and
            // value change.
            CountdownTimer t = new CountdownTimer(getIndex());
            t.mode = mode;
            t.channelIndex = channelIndex;
            t.value = value;
            t.countdown = seconds;
            postChange(1204, new TimerHolder(t));
        }
    }

    /** Makes the timer objects for the timer indexes of the device. */
    public class TimerFactory {
        public Timer createTimer(int index) {
            // The default makes a CountdownTimer. setTimerFactory must have been called before the
            // channel definitions are read, because handleTaskEvent uses timerFactory at that
            // point.
            return new CountdownTimer(index);
        }
    }

    // handlers ------------------------------------------------------------

    /**
     * Connecting queue: the lock's base chain followed by getHandlerClassMap(); each predefined
     * task is given its parameters by the device's runTask before it starts.
     */
    protected class ConnectingTaskHandler extends TaskChainHandler {
        public ConnectingTaskHandler(EngineHost host) {
            super(host);
        }

        @Override
        protected LinkedHashMap<Class, Class> createBaseTasks() {
            // The chain is whatever getHandlerClassMap returns, so a subclass overriding it
            // changes the connecting sequence.
            return getHandlerClassMap();
        }

        protected LinkedHashMap<Class, Class> getHandlerClassMap() {
            return AbstractDevice.this.getHandlerClassMap();
        }

        @Override
        protected void runTask(CommandBase task, Class nextClass) {
            // Every task goes through the device's runTask, which sets its parameters and then
            // calls startTask.
            AbstractDevice.this.runTask(task, nextClass);
        }

        private void startTask(CommandBase task, Class nextClass) {
            // Reaches TaskChainHandler's own runTask past the override above; calling runTask here
            // would go back into the device in an endless loop.
            super.runTask(task, nextClass);
        }

        @Override
        protected String getTag() {
            return "ConnectingTaskHandler";
        }
    }

    /**
     * Connected queue: turns the model's messages into message tasks.
     */
    protected class ConnectedTaskHandler extends PasswordTaskBase {
        public ConnectedTaskHandler(EngineHost host) {
            super(host);
        }

        @Override
        public boolean handleMessage(Message message) {
            // The password base gets each message first; only messages it does not handle reach
            // the model cases.
            if (super.handleMessage(message)) {
                return true;
            }
            // Codes outside 1200..1208 are left to other handlers by returning false.
            if (message.what < 1200 || message.what > 1208) {
                return false;
            }
            // Every in-range message carries MessageAttachments, sent by postChange,
            // DimmerChannel.setValue, store or clear.
            MessageAttachments a = (MessageAttachments) message.obj;
            // Null for 1205 and 1207, which send only the integer key.
            Object change = a.get("attachments.key.object");
            switch (message.what) {
                case 1200: // relay
                    addTask(new ChangeRelayTask((RelayChannel.RelayChange) change));
                    break;
                case 1201: // dimmer, read back up to the given channel
                    // The integer is the last offset worked out in DimmerChannel.setValue.
                    addTask(new ChangeScrTask((DimmerChannel.DimmerChange) change, (Integer) a.get("attachments.key.integer")));
                    break;
                case 1202: // colour
                    addTask(new ChangeColorLedTask((ColorChannel.ColorValue) change));
                    break;
                case 1203: { // brightness
                    SetColorLedBrightnessTask t = new SetColorLedBrightnessTask();
                    t.setBrightnessSpec((ColorChannel.ColorBrightnessChange) change);
                    addTask(t);
                }
                    break;
                case 1204: { // timer
                    ChangeTimerTask t = new ChangeTimerTask();
                    t.setTimerConfig((TimerHolder) change);
                    addTask(t);
                }
                    break;
                case 1205: // store the channel values into a preset
                    // The slot number comes from AbstractPreset.store.
                    addTask(new SavePresetValueTask((Integer) a.get("attachments.key.integer"), valueLength));
                    break;
                case 1206: { // rename a preset
                    RenamePresetTask t = new RenamePresetTask();
                    t.setRenameSpec((AbstractPreset.PresetNameChange) change);
                    addTask(t);
                }
                    break;
                case 1207: { // empty a preset
                    // An all-0xFF value marks an empty slot, the same marker Preset.isNamed and
                    // AbstractPreset.getData use.
                    byte[] empty = new byte[valueLength];
                    Arrays.fill(empty, (byte) 0xff);
                    SparseArray<byte[]> values = new SparseArray<>();
                    values.put((Integer) a.get("attachments.key.integer"), empty);
                    SetPresetValuesTask t = new SetPresetValuesTask();
                    t.setPresetValues(values);
                    addTask(t);
                }
                    break;
                case 1208: { // apply a preset to a group, then read all channels
                    ChangeGroupOnOffTask t = new ChangeGroupOnOffTask();
                    t.setChange((GroupChangeRequest) change, valueLength);
                    addTask(t);
                }
                    break;
            }
            // True for every in-range code, so no other handler sees 1200..1208.
            return true;
        }

        @Override
        protected String getTag() {
            return "ConnectedTaskHandler";
        }
    }

    // device --------------------------------------------------------------

    /** The profile returned by getTaskController(). */
    protected BleProfile profile;
    /**
     * runTask casts connectingHandler to ConnectingTaskHandler, so it must hold one.
     */
    protected CommandTarget connectingHandler, connectedHandler;
    /** Length of the channel-value array (the number of channel definitions). */
    protected int valueLength;
    /** Number of preset value slots and of preset names, from the preset setup state. */
    protected int brightnessCount, presetCount;

    /**
     * Null until the first channel values arrive. This class replaces it as a whole in
     * updateChannelValues and never changes it in place.
     */
    private byte[] channelValues;
    /**
     * Replaced by createChannels when the channel definitions are read; the copy getters hand out
     * new lists holding the same objects.
     */
    private List<Channel> channels = new ArrayList<>();
    private List<Group> groups = new ArrayList<>();
    private List<Preset> presets = new ArrayList<>();
    private List<Timer> timers = new ArrayList<>();
    /**
     * Filled through put and putAll, so entries are added or overwritten but never removed.
     */
    private SparseArray<String> presetNames = new SparseArray<>();
    private SparseArray<byte[]> presetValues = new SparseArray<>();
    private SparseArray<String> groupNames = new SparseArray<>();
    private SparseArray<byte[]> groupValues = new SparseArray<>();
    private TimerFactory timerFactory;

    public AbstractDevice(Context context, BluetoothDevice device, int rssi, boolean available, Looper looper, boolean quitLooper) {
        super(context, device, rssi, available, looper, quitLooper);
    }

    public AbstractDevice(Context context, String name, String address, Looper looper, boolean quitLooper) {
        super(context, name, address, looper, quitLooper);
    }

    /**
     * Preset value slots read by AllPresetValuesTask.
     */
    protected abstract List<Integer> getBrightnessIndexesList();

    /**
     * Preset name indices passed to PresetNamesTask.
     */
    protected abstract List<Integer> getPresetIndexes();

    /**
     * Used for both group names and group values.
     */
    protected abstract List<Integer> getGroupIndexesList();

    /**
     * Timers to create after the channel definitions and to read with GetTimerValuesTask.
     */
    protected abstract List<Integer> getTimerIndexes();

    /**
     * Called once valueLength is known; the channels read channelValues through their own offsets.
     */
    protected abstract List<Channel> createChannels();

    protected abstract List<Group> createGroups();

    /**
     * Called once presetCount and brightnessCount are set.
     */
    protected abstract List<Preset> createPresets();

    protected void setTimerFactory(TimerFactory timerFactory) {
        this.timerFactory = timerFactory;
    }

    @Override
    public BleProfile getTaskController() {
        // Null until a subclass sets profile; handleTaskRequest relies on it.
        return profile;
    }

    public List<Channel> getChannelsCopy() {
        // A new list on each call, so callers cannot change the device's list, though the channel
        // objects are shared.
        return new ArrayList<>(channels);
    }

    public List<Group> getGroupsCopy() {
        return new ArrayList<>(groups);
    }

    public List<Preset> getPresetsCopy() {
        return new ArrayList<>(presets);
    }

    public int getPresetCount() {
        return presetCount;
    }

    public byte[] getChannelValues() {
        // The live array, not a copy, and null before any read.
        return channelValues;
    }

    /**
     * The device part of the connecting chain, task class to next task class.
     */
    protected LinkedHashMap<Class, Class> getHandlerClassMap() {
        // Insertion order is the run order. Each entry maps a task to the one that follows it, and
        // the null at the end finishes the chain.
        LinkedHashMap<Class, Class> map = new LinkedHashMap<Class, Class>();
        map.put(ReadBasicInformationTask.class, ReadChannelDefinitionTask.class);
        // Channel definitions come before channel values because they set valueLength, which the
        // value range and the later preset sizes depend on.
        map.put(ReadChannelDefinitionTask.class, EnableNotificationTask.class);
        map.put(EnableNotificationTask.class, ChannelValueTask.class);
        // PresetConfigurationTask precedes the preset and group reads because it creates the
        // preset and group objects.
        map.put(ChannelValueTask.class, PresetConfigurationTask.class);
        map.put(PresetConfigurationTask.class, PresetNamesTask.class);
        map.put(PresetNamesTask.class, AllPresetValuesTask.class);
        map.put(AllPresetValuesTask.class, GroupNamesTask.class);
        map.put(GroupNamesTask.class, GroupValuesTask.class);
        map.put(GroupValuesTask.class, GetTimerValuesTask.class);
        map.put(GetTimerValuesTask.class, GetSensorDataTask.class);
        map.put(GetSensorDataTask.class, null);
        return map;
    }

    /**
     * Gives a predefined task of the connecting chain its parameters, then starts it.
     */
    protected void runTask(CommandBase task, Class taskClass) {
        // With valueLength 12, ChannelValueTask asks for offsets 0 to 11. Tasks of other classes
        // start unchanged.
        if (task instanceof ChannelValueTask) {
            ((ChannelValueTask) task).setRange(0, valueLength - 1);
        } else if (task instanceof PresetNamesTask) {
            ((PresetNamesTask) task).addPresetIndices(getPresetIndexes());
        } else if (task instanceof AllPresetValuesTask) {
            ((AllPresetValuesTask) task).addPresets(getBrightnessIndexesList(), valueLength);
        } else if (task instanceof GroupNamesTask) {
            ((GroupNamesTask) task).addGroupIndices(getGroupIndexesList());
        } else if (task instanceof GroupValuesTask) {
            ((GroupValuesTask) task).addGroupIndices(getGroupIndexesList());
        } else if (task instanceof GetTimerValuesTask) {
            ((GetTimerValuesTask) task).addTimers(getTimerIndexes());
        }
        ((ConnectingTaskHandler) connectingHandler).startTask(task, taskClass);
    }

    /**
     * Wraps a change under the object key and posts it to handler with the given code;
     * ConnectedTaskHandler.handleMessage handles codes 1200 to 1208.
     */
    private void postChange(int what, Object change) {
        MessageAttachments a = new MessageAttachments();
        a.put("attachments.key.object", change);
        handler.sendMessage(handler.obtainMessage(what, a));
    }

    @Override
    protected void handleTaskEvent(CommandTarget target, CommandBase task) {
        // Results that arrive during the predefined connecting chain update state without sending
        // messages; only later results are announced.
        boolean silent = !target.isPredefinedDone();
        if (task instanceof ReadChannelDefinitionTask) {
            ChannelDefinitionCharacteristic c = ((ReadChannelDefinitionTask) task).getResult();
            // One channel-value byte per channel definition; a null definition array gives 0.
            valueLength = c.getChannels() != null ? c.getChannels().length : 0;
            // Channels and timers are replaced, so timer objects from an earlier read no longer
            // receive updates.
            channels = createChannels();
            timers = new ArrayList<>();
            for (int i : getTimerIndexes()) {
                timers.add(timerFactory.createTimer(i));
            }
        } else if (task instanceof ChannelValueTask) {
            updateChannelValues(((ChannelValueTask) task).getResult(), silent);
        } else if (task instanceof PresetConfigurationTask) {
            PresetConfiguration c = ((PresetConfigurationTask) task).getConfiguration();
            // presetCount is the number of setup-state entries, and brightnessCount is set to the
            // same value.
            presetCount = c.getSetupState() != null ? c.getSetupState().length : 0;
            brightnessCount = presetCount;
            // In the connecting chain these are created before any names or values are read, so
            // createPresets and createGroups cannot rely on them.
            presets = createPresets();
            groups = createGroups();
        } else if (task instanceof PresetNamesTask) {
            putAll(presetNames, ((PresetNamesTask) task).getNames());
        } else if (task instanceof AllPresetValuesTask) {
            putAll(presetValues, ((AllPresetValuesTask) task).getValues());
        } else if (task instanceof GroupNamesTask) {
            putAll(groupNames, ((GroupNamesTask) task).getNames());
        } else if (task instanceof GroupValuesTask) {
            putAll(groupValues, ((GroupValuesTask) task).getValues());
        } else if (task instanceof GetTimerValuesTask) {
            SparseArray<byte[]> values = ((GetTimerValuesTask) task).getValues();
            for (int i = 0; i < values.size(); i++) {
                // Each returned index is decoded into the matching timer; indexes with no timer
                // object are ignored by updateTimer.
                updateTimer(values.keyAt(i), values.valueAt(i), silent);
            }
        } else if (task instanceof GetSensorDataTask) {
            // Sensor data is passed on only when the task reports a range.
            if (((GetSensorDataTask) task).hasRange()) {
                updateSensorValue(((GetSensorDataTask) task).getResponse(), silent);
            }
        } else if (task instanceof ChangeRelayTask) {
            // The relay, dimmer, colour, brightness and group-switch tasks all answer with channel
            // values, so each ends in updateChannelValues.
            updateChannelValues(((ChangeRelayTask) task).getResponse(), silent);
        } else if (task instanceof ChangeScrTask) {
            updateChannelValues(((ChangeScrTask) task).getResponse(), silent);
        } else if (task instanceof ChangeColorLedTask) {
            updateChannelValues(((ChangeColorLedTask) task).getResponse(), silent);
        } else if (task instanceof SetColorLedBrightnessTask) {
            updateChannelValues(((SetColorLedBrightnessTask) task).getResult(), silent);
        } else if (task instanceof ChangeGroupOnOffTask) {
            updateChannelValues(((ChangeGroupOnOffTask) task).getResponse(), silent);
        } else if (task instanceof ChangeTimerTask) {
            TimerCharacteristic c = ((ChangeTimerTask) task).getResponse();
            // The response names its own timer index, which picks the timer to decode into.
            updateTimer(c.getIndex(), c.getData(), silent);
        } else if (task instanceof SavePresetValueTask) {
            PresetValueCharacteristic c = ((SavePresetValueTask) task).getWriteResult();
            // The written values replace the slot, and 10203 carries the slot index.
            presetValues.put(c.getIndex(), c.getValues());
            if (!silent) {
                sendMessage(10203, c.getIndex());
            }
        } else if (task instanceof SetPresetValuesTask) {
            SparseArray<byte[]> values = ((SetPresetValuesTask) task).getWrittenValues();
            putAll(presetValues, values);
            // Only the first key is announced; case 1207 writes a single slot, so that key is its
            // slot.
            if (!silent && values.size() > 0) {
                sendMessage(10203, values.keyAt(0));
            }
        } else if (task instanceof RenamePresetTask) {
            PresetNameCharacteristic c = ((RenamePresetTask) task).getRenamedPreset();
            presetNames.put(c.getPresetId(), c.getName());
            if (!silent) {
                sendMessage(10204, c.getPresetId());
            }
        } else {
            // Any other task goes to PasswordEngine.
            super.handleTaskEvent(target, task);
        }
    }

    /**
     * Unsolicited notifications of 8e0a: channel values, timers, group values and sensor data.
     */
    @Override
    protected void handleTaskRequest(CommandTarget target, UuidValue data) {
        boolean silent = !target.isPredefinedDone();
        // profile.applyData maps the data to a GattRequest; only a NotificationCharacteristic is
        // handled here, and anything else goes to the superclass.
        GattRequest r = profile.applyData(data);
        if (r instanceof NotificationCharacteristic) {
            GattRequest content = ((NotificationCharacteristic) r).getContent();
            // The content's type picks the update; other content is dropped.
            if (content instanceof ChannelValueCharacteristic) {
                updateChannelValues((ChannelValueCharacteristic) content, silent);
            } else if (content instanceof TimerCharacteristic) {
                updateTimer(((TimerCharacteristic) content).getIndex(), ((TimerCharacteristic) content).getData(), silent);
            } else if (content instanceof GroupValueCharacteristic) {
                updateGroupValue((GroupValueCharacteristic) content, silent);
            } else if (content instanceof SensorCharacteristic) {
                updateSensorValue((SensorCharacteristic) content, silent);
            }
        } else {
            super.handleTaskRequest(target, data);
        }
    }

    /**
     * Adds or overwrites each key of from in to; keys found only in to stay as they are.
     */
    private static <T> void putAll(SparseArray<T> to, SparseArray<T> from) {
        for (int i = 0; i < from.size(); i++) {
            to.put(from.keyAt(i), from.valueAt(i));
        }
    }

    /**
     * Copies the values into the channel-value array and announces each channel whose part of it
     * changed with 10200.
     */
    private void updateChannelValues(ChannelValueCharacteristic c, boolean silent) {
        // A null characteristic, null values or a negative start leave the state unchanged.
        if (c == null || c.getValues() == null || c.getChannelStart() < 0) {
            return;
        }
        Logger2.debug(getTag(), "updateChannelValuesInternal(" + c.getChannelStart() + ", "
                + AndroidUtils.bytesToHex(c.getValues()) + ", " + silent + ")");
        byte[] old = channelValues;
        // At least valueLength long, and longer when the written range needs it: valueLength 8,
        // start 6 and 4 bytes give 10.
        byte[] values = new byte[Math.max(valueLength, c.getChannelStart() + c.getValues().length)];
        if (old != null) {
            // Old bytes are kept and the new range then overwrites its part, so a partial read
            // leaves the other channels as they were.
            System.arraycopy(old, 0, values, 0, Math.min(old.length, values.length));
        }
        System.arraycopy(c.getValues(), 0, values, c.getChannelStart(), c.getValues().length);
        // Set before any announcement so that listeners reading the model see the new values.
        channelValues = values;
        if (!silent) {
            for (Channel channel : channels) {
                // Compares each channel's view of the old and new arrays. A null old array gives
                // -1, so after the first read every channel whose bytes are present is announced.
                if (channel.readState(old) != channel.readState(values)) {
                    sendMessage(10200, channel);
                }
            }
        }
    }

    private void updateTimer(int index, byte[] data, boolean silent) {
        Logger2.debug(getTag(), "updateTimerInternal(" + index + ", " + AndroidUtils.bytesToHex(data) + ", " + silent + ")");
        // Every timer with this index decodes the data and, outside the connecting chain, is
        // announced with 10207.
        for (Timer t : timers) {
            if (t.getIndex() == index) {
                t.decode(data);
                if (!silent) {
                    sendMessage(10207, t);
                }
            }
        }
    }

    protected void updateGroupValue(GroupValueCharacteristic c, boolean silent) {
        // Stored by group index; this base version sends no message.
        groupValues.put(c.getGroupIndex(), c.getValues());
    }

    /**
     * Empty here; a subclass can override it to receive data from GetSensorDataTask and from
     * sensor notifications.
     */
    protected void updateSensorValue(SensorCharacteristic c, boolean silent) {
    }
}
