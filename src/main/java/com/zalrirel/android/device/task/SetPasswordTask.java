/*
 * Creates a password on the heater in four child steps: it writes the password as the super
 * password, reads the settings to confirm, writes the same value as the admin password, and then
 * reads the settings again. Each confirming read must show flag bit 4 clear and the matching
 * verified bit set, or the task fails. A failed first write or first check reports 100114, and any
 * later failure reports 100115.
 */
package com.zalrirel.android.device.task;

import com.zalrirel.android.a.a.b.password.WritePasswordTask;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;

public class SetPasswordTask extends CompositeTask {
	private String password;

	public SetPasswordTask(String password) {
		this.password = password;
	}

	@Override
	public void start() {
		executeTask(new WriteSuperPasswordTask(WritePasswordTask.Action.CREATE,
				password), STEP_SET_PASSWORD);
	}

	@Override
	public void onError(int errorCode) {
		switch(state) {
		case STEP_SET_PASSWORD:
			listener.onError(100114);
			break;
		case STEP_FINISH:
			// onDone raises 100104 when the first check fails, which becomes 100114; a failure of
			// the read itself becomes 100115.
			if (errorCode == 100104)
				listener.onError(100114);
			else listener.onError(100115);
			break;
		case STEP_SET_ADMIN_PASSWORD:
		case STEP_FINISH2:
			listener.onError(100115);
			break;
		}
	}

	@Override
	protected String getTaskName() {
		return "SetPasswordTask";
	}

	@Override
	public void onDone() {
		switch(state) {
		case STEP_SET_PASSWORD:
			ReadSettingsTask readSettingTask = new ReadSettingsTask();
			executeTask(readSettingTask, STEP_FINISH);
			break;
		case STEP_FINISH:
			ReadSettingsTask step = (ReadSettingsTask) currentTask;
			HeaterSettingsCharacteristic settings = step.getSettings();
			
			if (settings.isFlagBit4() || !settings.isSuperPasswordVerified()){
				onError(100104);
				break;
			}
			
			WriteAdminPasswordTask task = new WriteAdminPasswordTask(WritePasswordTask.Action.CREATE, password);
            executeTask(task, STEP_SET_ADMIN_PASSWORD);
			break;
		case STEP_SET_ADMIN_PASSWORD:
			ReadSettingsTask readSettingTask2 = new ReadSettingsTask();
			executeTask(readSettingTask2, STEP_FINISH2);
			break;
		case STEP_FINISH2:
			ReadSettingsTask step2 = (ReadSettingsTask) currentTask;
			HeaterSettingsCharacteristic settings2 = step2.getSettings();
			// The final check needs the admin verified bit. The 100103 raised here is reported as
			// 100115.
			if (settings2.isFlagBit4() || !settings2.isAdminPasswordVerified()){
				onError(100103);
				break;
			}
			listener.onDone();
			break;
		}
	}

	static final int STEP_SET_PASSWORD = 0;
    static final int STEP_FINISH = 1;
    static final int STEP_SET_ADMIN_PASSWORD = 2;
    static final int STEP_FINISH2 = 3;
}
