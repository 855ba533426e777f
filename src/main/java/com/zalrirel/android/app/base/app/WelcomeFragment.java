/*
 * Welcome screen that shows fullscreen while started and, after getWelcomeDelay milliseconds,
 * notifies its host activity through WelcomeListener.onWelcomeTimeout. The timer is message 0 on a
 * static handler holding the listener; onStart posts it and onStop removes it, so a stop before
 * the delay ends cancels the callback and the next start waits the full delay again.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public abstract class WelcomeFragment extends BaseFragment2 {
	private Handler timeoutHandler;
	
	private static class TimeoutHandler extends Handler {
		
		private WelcomeListener listener;
		TimeoutHandler(WelcomeListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				listener.onWelcomeTimeout();
				break;
			}
		};
	}
	
	public interface WelcomeListener {
		public void onWelcomeTimeout();
	}
	
	private void enableFullscreen() {
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,  
                WindowManager.LayoutParams.FLAG_FULLSCREEN);		
	}
	
	private void disableFullscreen() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// Besides clearing the fullscreen flag, forces the window out of fullscreen for the
		// screens that follow.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
	
	protected abstract long getWelcomeDelay();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity must implement WelcomeListener or this cast throws; BaseMainActivity
		// does.
		timeoutHandler = new TimeoutHandler((WelcomeListener)getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// super.onCreateView only logs and returns null, so the welcome layout is inflated here,
		// not attached to container.
		return inflater.inflate(AppResources.LayoutRes.fragment_welcome, container,
				false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// enable full screen
		timeoutHandler.sendEmptyMessageDelayed(0, getWelcomeDelay());
		enableFullscreen();
	}
	
	public void onStop() {
		super.onStop();
		disableFullscreen();
		timeoutHandler.removeMessages(0);
	}
}
