package com.zalrirel.android.app.base.app;

import android.os.Bundle;

import com.zalrirel.android.ble.connection.EngineHost;

import java.util.Comparator;

public abstract class ManagedSortedFragment extends LoggingFragment implements ComponentManager.ComponentListener {

	protected ComponentManager componentManager;
	
	
	/**
	 * Orders hosts not connected before connected, then idle before busy, then by name and device name.
	 * Null names throw.
	 */
	public static Comparator<EngineHost> deviceComparator = new Comparator() {

		private int compareHosts(EngineHost d1, EngineHost d2) {
			// connected devices sort after unconnected ones
			if (d1.isConnected() && !d2.isConnected()) return 1;
			if (!d1.isConnected() && d2.isConnected()) return -1;
			// busy devices sort after idle ones
			if (d1.isBusy() && !d2.isBusy()) return 1;
			if (!d1.isBusy() && d2.isBusy()) return -1;
			// sort by name
			int res = d1.getName().compareTo(d2.getName());
			if (res == 0)
				// then by device name
				res = d1.getDeviceName().compareTo(d2.getDeviceName());
			return res;
		}
		
		@Override
		public int compare(Object lhs, Object rhs) {
			return compareHosts((EngineHost)lhs, (EngineHost)rhs);
		}
	};
	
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
