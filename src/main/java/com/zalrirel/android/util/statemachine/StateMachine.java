/*
 * Base for state machines driven by Android messages. A MessageHandler on the given Looper passes
 * each message to processMessage, which forwards it to the current State. setMode switches states
 * by calling exit on the old state and enter on the new one, and keeps the old state as
 * previousState. Both methods synchronize on the machine.
 */
package com.zalrirel.android.util.statemachine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.util.Logger2;

public abstract class StateMachine {

	protected State previousState;

	protected State currentState;

	protected Handler handler;

	/**
	 * Leaves handler null, so subclasses that use this constructor must supply their own handler.
	 */
	protected StateMachine() {
	}

	public StateMachine(Looper looper) {
		handler = new MessageHandler(looper);
	}

	protected abstract String getTag();

	protected boolean isDebug() {
		return true;
	}

	/**
	 * currentState must already have been set through setMode when the first message arrives.
	 */
	protected synchronized void processMessage(Message msg) {
		if (isDebug()) {
			Logger2.debug(getTag(), "handleMessage(" + msg + (getMessageName(msg.what) != null ? "[" + getMessageName(msg.what) + "]" : "") + ")");
		}
		currentState.handleMessage(msg);
	}

	/**
	 * For exploring the message.
	 * Override it in subclass, if necessary.
	 */
	protected String getMessageName(int what) {
		return null;
	}

	protected synchronized void setMode(State newState) {
		// Passing the current state again does nothing, so enter and exit are not repeated.
		if (currentState != newState) {
			if (isDebug()) {
				Logger2.debug(getTag(), "move state from " + currentState + " to " + newState);
			}
			if (currentState != null) {
				currentState.exit();
			}
			previousState = currentState;
			currentState = newState;
			currentState.enter();
		}
	}

	protected class MessageHandler extends Handler {
		public MessageHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			StateMachine.this.processMessage(msg);
		}
	}
}
