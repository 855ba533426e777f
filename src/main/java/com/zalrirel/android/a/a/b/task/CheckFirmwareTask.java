/*
 * Runs an identify exchange on the OAD service. After OadPrepareTask it writes the identify
 * characteristic with {0} and, if no identify notification has come yet, again with {1}. It then
 * waits for a notification before running OadIdentifiedTask and reporting done. handleMessage
 * parses every message 1012 before dispatching by state, and onDone advances the states 0 to 4.
 */
package com.zalrirel.android.a.a.b.task;

import android.os.Message;

import com.zalrirel.android.ble.data.GattRequest;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.identify.IdentifyCharacteristic;
import com.zalrirel.android.util.MessageAttachments;

public class CheckFirmwareTask extends CompositeTask {

    /**
     * Set once a notification parses as an IdentifyCharacteristic; never cleared afterwards, so
     * each instance makes one check.
     */
    private boolean hasResponse;
    /**
     * Parsed identify data, null until a matching notification arrives; exposed through
     * getResponse.
     */
    private IdentifyCharacteristic.IdentifyInfo response;

    @Override
    protected String getTaskName() {
        return "CheckFirmwareTask";
    }

    @Override
    public void start() {
        executeTask(new OadPrepareTask(), 0);
    }

    @Override
    public void onError(int error) {
        // Errors go to the listener unchanged, and state is not reset.
        listener.onError(error);
    }

    @Override
    public boolean handleMessage(Message msg) {

        // Identify notifications are watched in every state, so an answer that arrives early still
        // sets hasResponse.
        if (msg.what == 1012) {
            MessageAttachments attachments = (MessageAttachments)msg.obj;
            UuidValue uuidValue = (UuidValue)attachments.get("attachment.gatt.characteristic.data");
            // applyData returns the characteristic object the data belongs to. Notifications for
            // other characteristics set nothing but still reach the state switch below.
            GattRequest resp = bleHelper.getTaskController().applyData(uuidValue);
            if (resp instanceof IdentifyCharacteristic) {
                hasResponse = true;
                response = ((IdentifyCharacteristic)resp).parseIdentify();

            }
        }

        boolean ret;
        switch (state) {
            case 0:
            case 1:
            case 2:
            case 4:
                ret = currentTask.handleMessage(msg);
                break;
            case 3:
                // In state 3 no subtask runs; the task waits until a notification has set
                // hasResponse.
                if (hasResponse) {
                    onDone();
                    ret = true;
                } else {
                    ret = false;
                }
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void onDone() {
        switch (state) {
            case 0:
                // State 0 done: the first identify write begins.
                executeTask(new WriteOadIdentifyTask(new byte[] {0}), 1);
                break;
            case 1:
                // A notification that came during the first write makes the second write
                // unnecessary; setting state 3 and calling onDone again starts OadIdentifiedTask
                // at once.
                if (hasResponse) {
                    state = 3;
                    onDone();
                } else {
                    executeTask(new WriteOadIdentifyTask(new byte[] {1}), 2);
                }
                break;
            case 2:
                if (hasResponse) {
                    state = 3;
                    onDone();
                } else {
                    // With no answer yet, the task stays in state 3 with no subtask, and
                    // handleMessage calls onDone when the notification arrives. Example: the {1}
                    // write completes without a notification, so state becomes 3. A later 1012
                    // message sets hasResponse, and that same message triggers onDone, which moves
                    // to state 4.
                    state = 3;
                }
                break;

            case 3:
                executeTask(new OadIdentifiedTask(), 4);
                break;
            case 4:
                // hasResponse is always true here, because state 3 advances only once it is set.
                listener.onDone();
                break;
            default:
                break;
        }

    }

    public IdentifyCharacteristic.IdentifyInfo getResponse() {
        return response;
    }

}
