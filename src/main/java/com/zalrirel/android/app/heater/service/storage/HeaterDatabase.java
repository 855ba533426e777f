/*
 * Keeps heaters as rows of one SQLite table "heater" in device.db, keyed by the unique address
 * column. getDevices reads every row back into HeaterData, saveDevice updates the row with the
 * same address or inserts a new one, and deleteDevice removes rows by address. All three
 * repository methods cast the DeviceInfo argument to HeaterData, so other DeviceInfo types fail
 * with ClassCastException. onCreate builds the schema, and an upgrade to version 2 drops and
 * rebuilds the table, discarding stored rows.
 */
package com.zalrirel.android.app.heater.service.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.app.base.device.DeviceInfo;
import com.zalrirel.android.app.base.device.DeviceRepository;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class HeaterDatabase extends SQLiteOpenHelper implements DeviceRepository {
	
	private interface HeaterColumn {
		String NAME = "name";
		String ADDRESS = "address";
		String TYPE = "type";
		String LAST_POWER = "last_power";
		/**
		 * This spelling is part of the stored schema, since onCreate and every read and write use
		 * the same constant; renaming it leaves existing tables without a matching column.
		 */
		String AUTO_CONNECT = "auto_conntect";
	}

	public HeaterDatabase(Context context) {
		// Version 2 is the value onUpgrade checks before rebuilding the table.
		super(context, "device.db", null, 2);
	}
	
	@Override
	public List<DeviceInfo> getDevices() {
		Logger2.debug("HeaterDatabase", "getDeviceDataList()");
		List<DeviceInfo> result = new ArrayList<DeviceInfo>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("heater", null, null, null, null, null, null);
			// moveToFirst returns false on an empty table, so the loop is skipped and an empty
			// list comes back.
			if (cursor.moveToFirst()) {
				do {
					String name = cursor.getString(cursor.getColumnIndex(HeaterColumn.NAME));
					String address = cursor.getString(cursor.getColumnIndex(HeaterColumn.ADDRESS));
					String type = cursor.getString(cursor.getColumnIndex(HeaterColumn.TYPE));
					int lastPower = cursor.getInt(cursor.getColumnIndex(HeaterColumn.LAST_POWER));
					// saveDevice stores the flag as 0 or 1, and any positive value reads back as
					// true.
					boolean autoConnect = cursor.getInt(cursor.getColumnIndex(HeaterColumn.AUTO_CONNECT)) > 0;
					result.add(new HeaterData(name, address, type, lastPower, autoConnect));
				} while (cursor.moveToNext());
			}
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		return result;
	}
	
	@Override
	public void saveDevice(DeviceInfo deviceData) {
		Logger2.debug("HeaterDatabase", "save(" + deviceData + ")");
		boolean exists = false;
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("heater",
					new String[]{ HeaterColumn.ADDRESS },
					HeaterColumn.ADDRESS + "=?",
					new String[] { ((HeaterData) deviceData).address },
					null,
					null,
					null);
			// Only the row count matters: one or more rows with this address means update, zero
			// means insert.
			exists = cursor.getCount() > 0;
		} finally {
			if(cursor != null) {
				cursor.close();
			}
		}
		ContentValues values = new ContentValues();
		values.put(HeaterColumn.NAME, ((HeaterData) deviceData).name);
		values.put(HeaterColumn.TYPE, ((HeaterData) deviceData).type.toString());
		values.put(HeaterColumn.LAST_POWER, ((HeaterData) deviceData).lastPower);
		values.put(HeaterColumn.AUTO_CONNECT, ((HeaterData) deviceData).autoConnect ? 1 : 0);
		// The address is put into the values only for an insert; on update it is the WHERE key and
		// the stored address stays as it was.
		if (!exists) {
			values.put(HeaterColumn.ADDRESS, ((HeaterData) deviceData).address);
		}
		if (exists) {
			getWritableDatabase().update("heater",
					values,
					HeaterColumn.ADDRESS + "=?",
					new String[] { ((HeaterData) deviceData).address });
		} else {
			getWritableDatabase().insert("heater", null, values);
		}
	}

	@Override
	public void deleteDevice(DeviceInfo deviceData) {
		Logger2.debug("HeaterDatabase", "delete(" + deviceData + ")");
		getWritableDatabase().delete("heater",
				HeaterColumn.ADDRESS + "=?",
				new String[] { ((HeaterData) deviceData).address });
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE heater" +
				" (_id INTEGER PRIMARY KEY AUTOINCREMENT," +
				HeaterColumn.NAME + " TEXT NOT NULL," +
				HeaterColumn.ADDRESS + " TEXT NOT NULL UNIQUE," +
				HeaterColumn.TYPE + " TEXT NOT NULL," +
				HeaterColumn.LAST_POWER + " INTEGER," +
				HeaterColumn.AUTO_CONNECT + " INTEGER NOT NULL)");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 기존 테이블을 지우고 새로 만든다.
		if (newVersion == 2) {
			// Runs only when the target version is 2, and every stored heater is lost.
			db.execSQL("DROP TABLE IF EXISTS heater");
			onCreate(db);
		}
	}


}
