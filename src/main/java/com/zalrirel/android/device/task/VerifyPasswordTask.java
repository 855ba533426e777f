/*
 * Asks the app for the password with event 10101, then on message 1101 verifies it along one of
 * two paths chosen through setUseAdminPassword. The super path verifies through the super password
 * write and reads the settings. If flag bit 4 is clear and the super bit is set, it then runs
 * SetPasswordTask with the same password. The admin path verifies through the admin password write
 * and reads the settings to check the admin bit. Each child's completion re-enters onDone, which
 * switches on the current step. Every error returns the task to the idle step.
 */
package com.zalrirel.android.device.task;

import android.os.Message;

import com.zalrirel.android.a.a.b.password.WritePasswordTask;
import com.zalrirel.android.a.a.b.task.CompositeTask;
import com.zalrirel.android.heater.characteristic.HeaterSettingsCharacteristic;
import com.zalrirel.android.util.MessageAttachments;

public class VerifyPasswordTask extends CompositeTask {
    private String password;
    /**
     * CheckPasswordTask.createTask sets this before start. When false, which is the default, the
     * super password path is taken.
     */
    private boolean useAdminPassword;
    
    public VerifyPasswordTask() {
    	
    }
    
    @Override
    public void start() {
        state = STEP_IDLE;
        bleHelper.getListener().onEvent(bleHelper, 10101, null);
    }

    @Override
    public void onError(int errorCode) {
        // Codes are reduced to two. 100109, which onDone raises when a settings check fails,
        // passes through in the two checking steps; every other case becomes 100108.
        switch(state) {
            case STEP_VERIFY_PASSWORD:
                listener.onError(100108);
                break;
                
            case STEP_ANALYZE_SECURITY_FLAG:
                if (errorCode == 100109)
                    listener.onError(errorCode);
                else listener.onError(100108);
                break;

            case STEP_SET_PASSWORD:
                listener.onError(100108);
                break;
                
            case STEP_FINISH:
                listener.onError(100108);
                break;
                
            case STEP_FINISH2:
                if (errorCode == 100109)
                    listener.onError(errorCode);
                else listener.onError(100108);
                break;
        }
        // Returning to idle lets handleMessage accept another 1101 message after any failure.
        state = STEP_IDLE;
    }
    
    public void setUseAdminPassword(boolean useAdminPassword) {
    	this.useAdminPassword = useAdminPassword;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;
        
        switch(state) {
            case STEP_IDLE:
                switch(msg.what){
                    // password submitted
                    case 1101: {
                        isHandled = true;
                        MessageAttachments attachments = (MessageAttachments) msg.obj;
                        // msg.obj must be a MessageAttachments holding the password under this
                        // key. The field keeps the password for the later SetPasswordTask step.
                        password = (String) attachments.get("attachment.password");
                        if (useAdminPassword)
                        	executeTask(new WriteAdminPasswordTask(WritePasswordTask.Action.VERIFY, password), STEP_FINISH);
                        else executeTask(new WriteSuperPasswordTask(WritePasswordTask.Action.VERIFY, password), STEP_VERIFY_PASSWORD);
                    }
                        break;
                }
                break;

            // In each step after idle, messages go to the running child task.
            case STEP_VERIFY_PASSWORD:
                isHandled = currentTask.handleMessage(msg);
                break;

            case STEP_SET_PASSWORD:
                isHandled = currentTask.handleMessage(msg);
                break;
            case STEP_ANALYZE_SECURITY_FLAG:
                isHandled = currentTask.handleMessage(msg);
                break;
	    		case STEP_FINISH:
    				isHandled = currentTask.handleMessage(msg);
    				break;
    				
    			case STEP_FINISH2:
    				isHandled = currentTask.handleMessage(msg);
            	break;
        }

        return isHandled;
    }

    @Override
    protected String getTaskName() {
        return "VerifyPasswordTask";
    }

    @Override
    public void onDone() {
        switch(state) {
            case STEP_VERIFY_PASSWORD: 
            {
            	ReadSettingsTask step = new ReadSettingsTask();
        		executeTask(step, STEP_ANALYZE_SECURITY_FLAG);
            }
            break;

            case STEP_ANALYZE_SECURITY_FLAG:
                {
                    ReadSettingsTask step = (ReadSettingsTask) currentTask;
                    HeaterSettingsCharacteristic settings = step.getSettings();
                    // A failed check goes through onError, which in this step passes 100109 on and
                    // returns to idle.
                    if (settings.isFlagBit4() || !settings.isSuperPasswordVerified()){
                        onError(100109);
                        break;
                    }
                    // SetPasswordTask writes the verified password again, first as the super
                    // password and then as the admin password.
                    SetPasswordTask task = new SetPasswordTask(password);
        	        executeTask(task, STEP_SET_PASSWORD);
                }
                break;

            case STEP_SET_PASSWORD: 
            	listener.onDone();
            	break;

	        case STEP_FINISH:
	    	{
					ReadSettingsTask step = new ReadSettingsTask();
	        		executeTask(step, STEP_FINISH2);
	        }
        	break;
            	
            case STEP_FINISH2:
            {
            	ReadSettingsTask step = (ReadSettingsTask) currentTask;
            	HeaterSettingsCharacteristic settings = step.getSettings();
            	// The admin path finishes only when flag bit 4 is clear and the admin verified bit
            	// is set.
            	if (settings.isFlagBit4() || !settings.isAdminPasswordVerified()){
            		onError(100109);
            		break;
            	}
            	listener.onDone();
            }
            	break;
        }
    }
        
    static final int STEP_IDLE = 0;
	static final int STEP_VERIFY_PASSWORD = 1; 
	static final int STEP_ANALYZE_SECURITY_FLAG = 2; 
	static final int STEP_SET_PASSWORD = 3; 
	static final int STEP_FINISH = 4; 
	static final int STEP_FINISH2 = 5; 
}
