/*
 * Disconnects and closes the GATT handle, then finishes synchronously inside start, so it never
 * waits for a message.
 */
package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.util.BluetoothUtils;

/*
 * 确认当前的GATT连接是断开状态，而且确认本地没有GATT句柄
 */
public class DisconnectTask extends BaseTask {

    @Override
    public void start() {
        // With Bluetooth off, the connector is not touched and the task reports done.
        if (!BluetoothUtils.isEnabled(bleHelper.getContext())) {
            listener.onDone();
            return;
        } 
        
        bleHelper.getConnector().disconnect();
        bleHelper.getConnector().close();
        listener.onDone();
    }

    @Override
    public void cancel() {
    }

    @Override
    protected String getTaskName() {
        return "DisconnectTask";
    }

    @Override
    public boolean handleMessage(Message orig) {
        // All messages are left to other handlers.
        return false;
    }

}
