/*
 * Reads the tilt sensitivity and, for CSR chipsets only, replaces an invalid value on the heater
 * by writing the saved sensitivity back. When the read completes, onDone runs in the read step. A
 * valid or non-CSR result is stored as a percent and the task finishes; otherwise a
 * WriteTiltSensitivityTask starts, and the value of its request becomes the result. setCsrChipset
 * and setSavedTiltSensitivity only have an effect when called before the read completes. Any error
 * is reported as 100702.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.util.Logger2;

public class ReadTiltSensitivityTask2 extends CompositeTask {

    private boolean csrChipset;
    /**
     * This is the value written back when the heater reports an invalid sensitivity.
     */
    private int savedTiltSensitivity;
    private int tiltSensitivity;

    public ReadTiltSensitivityTask2() {
    }

    @Override
    public void start() {
        executeTask(new ReadTiltSensitivityTask(), STEP_READ_TILT_SENSITIVITY);
    }

    @Override
    public void onError(int errorCode) {
        listener.onError(100702);
    }

    public void setCsrChipset(boolean csrChipset) {
        this.csrChipset = csrChipset;
    }

    public void setSavedTiltSensitivity(int tiltSensitivity) {
        savedTiltSensitivity = tiltSensitivity;
    }

    @Override
    protected String getTaskName() {
        return "ReadTiltSensitivityTask2";
    }

    @Override
    public void onDone() {
        switch(state) {
            case STEP_READ_TILT_SENSITIVITY:
                Logger2.debug("ReadTiltSensitivityTask2", "STEP_READ_TILT_SENSITIVITY, mIsCsrChipset = "
                        + csrChipset + ", mSavedTiltSensitivity=" + savedTiltSensitivity);
                if (csrChipset){
                    // we do it only for CSR devices
                    if (((ReadTiltSensitivityTask) currentTask).getSensitivity().isSensitivityValid()) {
                        // value is valid, do nothing
                        Logger2.debug("ReadTiltSensitivityTask2", "valid sensitivity value used by the heater");
                        tiltSensitivity = ((ReadTiltSensitivityTask) currentTask).getSensitivity().getTiltSensitivity();
                        listener.onDone();
                    } else {
                        // invalid sensitivity param used by the heater
                        int sensitivityToWrite = Math.max(0, savedTiltSensitivity);
                        executeTask(new WriteTiltSensitivityTask(sensitivityToWrite), STEP_WRITE_TILT_SENSITIVITY);
                    }
                } else {
                    tiltSensitivity = ((ReadTiltSensitivityTask) currentTask).getSensitivity().getTiltSensitivity();
                    listener.onDone();
                }
                break;
            case STEP_WRITE_TILT_SENSITIVITY:
                // After a write, the result is taken from the request that was written, not from a
                // new read.
                tiltSensitivity = ((WriteTiltSensitivityTask) currentTask).getRequest().getTiltSensitivity();
                listener.onDone();
                break;
        }
    }

    public int getTiltSensitivity() {
        return tiltSensitivity;
    }


    private static final int STEP_READ_TILT_SENSITIVITY = 0;
    private static final int STEP_WRITE_TILT_SENSITIVITY = 1;
}
