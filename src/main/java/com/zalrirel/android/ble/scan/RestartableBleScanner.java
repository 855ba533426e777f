/*
 * Runs BLE scanning on its own HandlerThread as a state machine with idle, scan and quit states.
 * The public calls only post messages (100 start, 101 stop, 102 destroy), so state changes happen
 * on the looper thread in the order they were posted. In the scan state a self-timed cycle runs:
 * scan for 6 seconds, stop, wait 2 seconds and start again, and a failed start retries after 2
 * seconds. onLeScan parses each advertisement's service UUIDs and reports a match to the listener.
 * Entering the quit state ends the looper.
 */
package com.zalrirel.android.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.ble.util.BluetoothUtils;
import com.zalrirel.android.util.Logger2;
import com.zalrirel.android.util.statemachine.AbstractState;
import com.zalrirel.android.util.statemachine.State;
import com.zalrirel.android.util.statemachine.StateMachine;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 2초 간격으로 BLE 스캔을 재시작하는 기능을 제공한다.
 * 
 * @see TaskScheduler
 * @see AbstractState
 * @see StateMachine
 */
public class RestartableBleScanner extends StateMachine implements BluetoothAdapter.LeScanCallback, TaskScheduler {
	private Context context;
	private BluetoothAdapter bluetoothAdapter;
	
	/**
	 * Volatile so the adapter's callback thread sees the newest list; the list is replaced rather
	 * than changed in place.
	 */
	private volatile List<UUID> filterUuids = new ArrayList<UUID>();
	private TaskScheduler.ScanListener callback;
	
	private State idleState = new IdleState();
	private State scanState = new ScanState();
	private State stopState = new QuitState();
	
	private final String tag;

	public RestartableBleScanner(Context context) {
		// createLooper is static because it must run before the instance exists, and each scanner
		// starts its own thread.
		super(createLooper());
		
		// The identity hash tells several scanners apart in the logs.
		tag = "RestartableBleScanner(" + Integer.toHexString(hashCode()) + ")";
		this.context = context;
		bluetoothAdapter = BluetoothUtils.getAdapter(this.context);
		
		setMode(idleState);
	}
	
	private static Looper createLooper() {
		HandlerThread handlerThread = new HandlerThread("RestartableBleScanner");
        handlerThread.start();
        return handlerThread.getLooper();
	}

	@Override
	protected String getTag() {
		return tag;
	}
	
	@Override
	public void startScan() {
		Logger2.debug(tag, "startScan()");
		handler.sendEmptyMessage(100);
	}
	
	@Override
	public void setScanListener(ScanListener listener) {
		this.callback = listener;
	}
	
	/**
	 * set filter
	 */
	@Override
	public void setFilterUuids(List<UUID> uuids) {
		// A new list replaces the old one, so a scan callback reads either list whole.
		filterUuids = new ArrayList<UUID>(uuids);
	}
	
	@Override
	public void stopScan() {
		Logger2.debug(tag, "stopScan()");
		handler.sendEmptyMessage(101);
	}

	@Override
	protected boolean isDebug() {
		return Logger2.isLogToFile();
	}

	@Override
	public void destroy() {
		Logger2.debug(tag, "destroy()");
		handler.sendEmptyMessage(102);
	}
	
	/**
	 * 필터가 있으면 처음 일치하는 uuid로, 없으면 광고된 첫 uuid로 디바이스를 알린다.
	 */
	@Override
	public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
		if (isDebug()) {
			Logger2.debug(tag, "onLeScan(" + device.getName() + "-" + device.getAddress() + ")");
		}
		
		try {
			List<UUID> parseServiceUuids = BluetoothUtils.parseServiceUuids(scanRecord);
			
			// pick first one if no filters
			if (filterUuids.size() == 0) {
				if (parseServiceUuids.size() > 0 && callback != null) {
					callback.onDeviceFound(device, parseServiceUuids.get(0), rssi);
				}
				return;
			}
			
			// Filters are checked in their own order, so the first filter present in the
			// advertisement is reported, whatever the advertised order.
			for (UUID uuid : filterUuids) {
				if (parseServiceUuids.contains(uuid)) {
					if (callback != null) callback.onDeviceFound(device, uuid, rssi);
					return;
				}
			}
		}
		catch (Exception e) {
			// A parse failure is logged and that advertisement is dropped.
			Logger2.error(tag, "", e);
		}
	}
	
	private class IdleState extends AbstractState {

		@Override
		public void enter() {
			// nothing to do in this state.
		}
		
		@Override
		public void processMessage(Message msg) {
			switch (msg.what) {
			case 100: // start scanning
				setMode(scanState);
				break;
			case 102: // quit
				setMode(stopState);
				break;
			}
		}
	}
	
	private class ScanState extends AbstractState {
		/**
		 * Tracks whether the adapter scan is active, so start and stop are never sent to the
		 * adapter twice in a row.
		 */
		private boolean scanning = false;
		
		@Override
		public void enter() {
			// Starting through a posted message keeps the adapter call out of the state transition
			// and on the same message path as the later restarts.
			handler.sendEmptyMessage(110);
		}

		@Override
		public void processMessage(Message msg) {
			switch (msg.what) {
			case 100: // start scanning
				// no changes in state, already started. do nothing.
				break;
			// Stop ends the adapter scan and goes idle; exit then cancels the pending cycle
			// messages, so the scan does not resume.
			case 101:
				stopScanInternal();
				setMode(idleState);
				break;
			case 102: // quit
				stopScanInternal();
				setMode(stopState);
				break;
			
			// scanning steps
			case 110:
				startScanInternal();
				break;
			case 111:
				stopScanInternal();
				// Message 111 arrives 6 s after a start, so for a start at 0 s the scan stops at 6
				// s and restarts at 8 s.
				handler.sendEmptyMessageDelayed(110, 2000);
				break;
				
			default:
				// Any message other than the ones above is treated as an error.
				throw new RuntimeException();
			}
		}

		@Override
		public void exit() {
			// Dropping the queued cycle messages means a later return to this state starts a fresh
			// cycle, free of stale timers.
			handler.removeMessages(110);
			handler.removeMessages(111);
		}
		
		private void startScanInternal() {
			if (isDebug()) {
				Logger2.debug(tag, "startScanInternal()");
			}

			if (scanning == false) {
				
				boolean started = bluetoothAdapter.startLeScan(RestartableBleScanner.this);
				
				if (started) {
					if (isDebug()) {
						Logger2.debug(tag, "started");
					}
					
					scanning = true;
					
					// 멈추기 위한 메시지 예약
					handler.sendEmptyMessageDelayed(111, 6000); // 6초 후 stop
				} else {
					// Stays unscanned and tries again in 2 seconds until the adapter accepts.
					handler.sendEmptyMessageDelayed(110, 2000); // 시작 실패 시 2초 후 재시도
				}
			}
		}
		
		private void stopScanInternal() {
			if (isDebug()) {
				Logger2.debug(tag, "stopScanInternal");
			}

			if (scanning == true) {
				bluetoothAdapter.stopLeScan(RestartableBleScanner.this);
				if (isDebug()) {
					Logger2.debug(tag, "stopped");
				}
				
				scanning = false;
			}
		}
	}
	
	private class QuitState extends AbstractState {
		@Override
		public void enter() {
			// quitSafely lets messages that are already due finish and drops delayed ones, after
			// which the thread ends.
			handler.getLooper().quitSafely();
		}

		@Override
		public void processMessage(Message msg) {
			// do nothing
			// 이제 더이상 Looper를 사용하지 않는다.
		}

		@Override
		public void exit() {
			
		}
	}
}
