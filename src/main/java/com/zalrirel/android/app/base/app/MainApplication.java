/*
 * Application entry point that, in onCreate, first configures Logger2 with the package name, the
 * version name and the DEBUG boolean resource, and then registers a firmware callback with
 * FirmwareUpdateHelper. The default callback reports that no device has an update and gives no
 * file name; subclasses override createFirmwareCallback to supply a real one.
 */
package com.zalrirel.android.app.base.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.app.base.service.FirmwareUpdateHelper;
import com.zalrirel.android.util.Logger2;

public class MainApplication extends Application {

	private void configureLogger() {
		String packageName = null;
		String versionName = null;
		
		boolean debug = false;
		
		try {
			packageName = getPackageName();
			PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
			versionName = packageInfo.versionName;
			debug = getResources().getBoolean(AppResources.BoolRes.DEBUG);
			Logger2.configure(packageName, versionName, debug);
		} catch (PackageManager.NameNotFoundException e) {
			// If package info cannot be read, Logger2.configure is skipped and the error is logged
			// without configuration.
			Logger2.error("ApplicationMain", "", e);
		}
		
	}
	
	// 注册固件更新回调
	private void registerFirmwareCallback() {
		FirmwareUpdateHelper.setService(createFirmwareCallback());
	}

	protected FirmwareUpdateHelper.FirmwareCallback createFirmwareCallback() {
		return new FirmwareUpdateHelper.FirmwareCallback() {

			@Override
			public boolean hasUpdate(EngineHost device) {
				return false;
			}

			@Override
			public String getNewFirmwareFileName(EngineHost device) {
				return null;
			}
			
		};
	}

	@Override
	public void onCreate() {
		super.onCreate();
		configureLogger();
		registerFirmwareCallback();
	}
	
}
