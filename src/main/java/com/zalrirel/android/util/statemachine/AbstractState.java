package com.zalrirel.android.util.statemachine;

import android.os.Message;

/**
 * A state with empty enter and exit; messages go to processMessage.
 */
public abstract class AbstractState implements State {

	@Override
	public void enter() {
	}

	@Override
	public void exit() {
	}

	@Override
	public void handleMessage(Message msg) {
		// Every message goes to processMessage; subclasses override that method.
		processMessage(msg);
	}

	public abstract void processMessage(Message msg);
}
