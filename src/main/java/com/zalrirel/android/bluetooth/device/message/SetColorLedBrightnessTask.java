/*
 * Sets a color channel's brightness. It asks the spec for a color value, runs one
 * ChangeColorLedTask with it, and keeps the child's response as the result. A missing color value
 * and any child error each end the task with their own fixed code, so the child's error code is
 * not passed on.
 */
package com.zalrirel.android.bluetooth.device.message;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.ble.characteristic.ChannelValueCharacteristic;
import com.zalrirel.android.util.Logger2;

/**
 * 设置调光器亮度
 */
public class SetColorLedBrightnessTask extends CompositeTask {
    private AbstractDevice.ColorChannel.ColorBrightnessChange brightnessSpec;
    private ChannelValueCharacteristic result;

    @Override
    protected String getTaskName() {
        return "SetColorLedBrightnessTask";
    }

    @Override
    public void start() {
        AbstractDevice.ColorChannel.ColorValue value = brightnessSpec.getColorValue();

        // With no color value to send, the task fails at once without any write.
        if (value == null) {
            listener.onError(100219);
        } else {
            executeTask(new ChangeColorLedTask(value), 0);
        }
    }

    @Override
    public void onDone() {
        // Stored before the listener is told, so getResult is ready in the callback.
        result = ((ChangeColorLedTask) currentTask).getResponse();
        listener.onDone();
    }

    @Override
    public void onError(final int errorCode) {
        // The child's code is dropped and this task's fixed code is reported instead.
        listener.onError(100218);
    }

    public void setBrightnessSpec(final AbstractDevice.ColorChannel.ColorBrightnessChange spec) {
        Logger2.debug("SetColorLedBrightnessTask", "setData(.)");
        this.brightnessSpec = spec;
    }

    /**
     * 获取亮度值
     */
    public float getBrightness() {
        // Reads from the spec, so setBrightnessSpec must have been called first.
        return brightnessSpec.getBrightness();
    }

    /**
     * 获取结果
     */
    public ChannelValueCharacteristic getResult() {
        return result;
    }

    /**
     * 获取亮度设置
     */
    public AbstractDevice.ColorChannel.ColorBrightnessChange getBrightnessSpec() {
        return brightnessSpec;
    }
}
