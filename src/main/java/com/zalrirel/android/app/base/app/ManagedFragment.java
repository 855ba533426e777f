/*
 * Fragment that fetches the host BaseMainActivity's ComponentManager in onCreate and receives its
 * callbacks only while started, registering in onStart and unregistering in onStop.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class ManagedFragment extends BaseFragment2 implements ComponentManager.ComponentListener {

	protected ComponentManager componentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		componentManager = ((BaseMainActivity)getActivity()).getComponentManager();
	}


	@Override
	public void onStart() {
		super.onStart();
		componentManager.register(this);
	}


	@Override
	public void onStop() {
		super.onStop();
		componentManager.unregister(this);
	}
	
}
