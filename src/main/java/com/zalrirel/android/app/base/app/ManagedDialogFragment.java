/*
 * Dialog fragment that takes the ComponentManager from its BaseMainActivity host in onCreate and
 * is registered as its listener only between onStart and onStop.
 */
package com.zalrirel.android.app.base.app;

import android.os.Bundle;

public abstract class ManagedDialogFragment extends BaseDialogFragment implements ComponentManager.ComponentListener {

	protected ComponentManager componentManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host must be a BaseMainActivity; any other activity makes this cast throw
		// ClassCastException.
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
