/*
 * Main activity base that owns the ComponentManager shared with its fragments and binds to the
 * Bluetooth service named by getServiceClass. onCreate starts a scan, then either shows the
 * welcome screen or finishes setup at once, and binds the service; the connection hands the
 * service to the manager on connect and releases the manager on disconnect. onStart and onStop
 * resume and pause the manager, and onStop also schedules an exit message that finishes the
 * activity after getIdleTimeoutMinutes in the background, which onStart cancels.
 */
package com.zalrirel.android.app.base.app;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.zalrirel.android.app.base.service.BaseBluetoothService;
import com.zalrirel.android.ble.util.BluetoothUtils;
import com.zalrirel.android.util.Logger2;

public abstract class BaseMainActivity extends BaseActivity implements WelcomeFragment.WelcomeListener {

	/**
	 * Set to true once onWelcomeTimeout has built the views and checked Bluetooth.
	 */
	protected boolean initialized;
	//监听器模式
	protected ComponentManager componentManager;
	
	/**
	 * Factory hook for the manager; subclasses override it to supply another ComponentManager, the
	 * default being DefaultDeviceManager.
	 */
	protected ComponentManager createComponentManager(android.support.v7.app.AppCompatActivity activity) {
		return new DefaultDeviceManager(activity);
	}
	
	/**
	 * Guards against binding twice and against unbinding when nothing is bound.
	 */
	private boolean bound;
	
		
	@Override
	protected String getLogTag() {
		return "ActivityMain";
	}
	
	/**
	 * Return true to display the welcome view.
	 */
	protected abstract boolean shouldShowWelcome();
	
	
	@Override
	public void onWelcomeTimeout() {
		// Reached either directly from onCreate when no welcome is shown or from WelcomeFragment's
		// timer, so views are built only after the welcome delay.
		setupViews();
		checkBluetooth();
		initialized = true;
	}
	
	protected abstract void setupViews();
	
    /**
     * 创建消息处理器
     */
    private Handler handler = new ExitHandler();
    
	
	// 绑定到后台的蓝牙服务
	private void bindToService() {
		if (!bound) {
			try {
				// BIND_AUTO_CREATE creates the service if needed; any exception from bindService
				// is rethrown unchecked before bound is set.
				bindService(new Intent(this, getServiceClass()), serviceConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			bound = true;
		}
	}

	private void unbindFromService() {
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}
	}

	//要绑定的服务类
	protected abstract Class getServiceClass();
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passes null rather than savedInstanceState, so the superclass receives no saved state
		// and starts as if fresh.
		super.onCreate(null);
		setContentView(AppResources.LayoutRes.activity_main);
		componentManager = createComponentManager(this);
		// Remembered until the service is attached; release() stops it.
		componentManager.startScan();
		
		
		
	//先显示一个欢迎页面
		if (shouldShowWelcome()) {
			showWelcome();
		} else {
			onWelcomeTimeout();
		}
		bindToService();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		/**
		 * 关闭定时退出的消息
		 */
		
        handler.removeMessages(0);
		// Removing message 0 first keeps a pending idle exit from firing after destruction; the
		// manager is released and the service unbound after super.onDestroy.
		componentManager.release();
		
		unbindFromService();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		/**
		 * 关闭定时退出的消息
		 */
		handler.removeMessages(0);
		componentManager.resume();
		
	}
	
	protected abstract void showWelcome();
	
    
    @Override
    protected void onStop() {
        super.onStop();
        
        /**
         * 发送一个延迟消息
         */       
        if(getIdleTimeoutMinutes() >= 0){
            // The timeout becomes milliseconds, e.g. the default 5 gives 5*60*1000 = 300000 ms, 0
            // posts it with no delay and a negative value skips it; the message carries this
            // activity as obj so the static handler can finish it.
            handler.sendMessageDelayed(handler.obtainMessage(0, this)
                    , getIdleTimeoutMinutes() * 60 * 1000);
        }
        
        
        componentManager.pause();
    }

	

	/**
	 * 一个静态的消息handler，防止内存泄漏。
	 * 当触发到界面不活动消息时，退出程序
	 */
	private static class ExitHandler extends Handler {
        /**
         * 当消息发生时处理事件
         */
        @Override
        public void handleMessage(Message msg) {
            // Only what == 0 is handled: obj is cast to BaseActivity and finished.
            switch ( msg.what ) {
            //退出消息
            case 0:
                Logger2.debug("ActivityMain", "receive MSG_QUIT");
                ((BaseActivity)msg.obj).finish();
                break;
            }
        }
    }

	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to BaseBluetoothService.LocalBinder, so the bound service must
			// return that type from onBind.
			componentManager.attachService(((BaseBluetoothService.LocalBinder) service).getService());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			componentManager.release();
		}
	};
	
	/**
	 * 强制打开蓝牙，会有一个系统窗口提示用户
	 */
	protected void checkBluetooth() {
		// When Bluetooth is off, opens the system enable request with request code 0; no
		// onActivityResult is overridden here.
		if (!BluetoothUtils.isEnabled(this)) {
			Intent i = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(i, 0);
		}
	}
	
	/**
	 * 在后台运行的超时时间
	 * Return -1 to disable
	 */
	protected int getIdleTimeoutMinutes()
	{
		// Default idle timeout in minutes; a subclass returns -1 to turn off the background exit.
		return 5;
	}

	
	public ComponentManager getComponentManager() {
		return componentManager;
	}
}
