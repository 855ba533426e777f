package com.zalrirel.android.util.statemachine;

import android.os.Message;

/**
 * A state of a {@link StateMachine}.
 */
public interface State {

	void enter();

	void exit();

	/**
	 * msg.obj may carry a MessageAttachments holding named values.
	 */
	void handleMessage(Message msg);
}
