/*
 * SQLite store of saved devices in one table, device, holding a name, a unique address and a type
 * per row. getDevices reads every row into DeviceRecord objects, saveDevice updates the row with
 * the same address or inserts a new one, and deleteDevice removes by address. saveDevice and
 * deleteDevice cast their DeviceInfo to DeviceRecord, so other implementations throw
 * ClassCastException.
 */
package com.zalrirel.android.app.base.device;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class DeviceDatabase extends SQLiteOpenHelper implements DeviceRepository{

	public DeviceDatabase(Context context) {
		// Schema version 1; onUpgrade is empty, so raising the version leaves the table as it is.
		super(context, "device.db", null, 1);
	}
	
	@Override
	public List<DeviceInfo> getDevices() {
		Logger2.debug("DefaultDeviceDatabase", "getDeviceDataList()");
		List<DeviceInfo> result = new ArrayList<DeviceInfo>();
		Cursor cursor = null;
		try {
			cursor = getReadableDatabase().query("device", null, null, null, null, null, null);
			// An empty table returns the empty list; the finally block still closes the cursor.
			if (!cursor.moveToFirst()) {
				// No data
				return result;
			}
			do {
				String name = cursor.getString(cursor.getColumnIndex("name"));
				String address = cursor.getString(cursor.getColumnIndex("address"));
				String type = cursor.getString(cursor.getColumnIndex("type"));
				DeviceRecord info =  new DeviceRecord(name, address, type);
				
				
				result.add(info);
			} while (cursor.moveToNext());
		}finally {
			if (cursor != null)
				cursor.close();
		}
		return result;
	}
	
	@Override
	public void saveDevice(DeviceInfo deviceInfo) {
		Logger2.debug("DefaultDeviceDatabase", "save(" + deviceInfo + ")");
		boolean existing = false; 
		Cursor c = null;
		try{
			// Fetches only the address column, just to learn whether a row for this address
			// exists.
			c = getReadableDatabase().query("device", new String[]{"address"}, "address=?", new String[]{((DeviceRecord)deviceInfo).address}, null, null, null);
			int count = c.getCount();
			existing = (count > 0);
		} finally {
			if (c != null)
				c.close();
		}

		ContentValues values = new ContentValues();
		values.put("name", ((DeviceRecord)deviceInfo).name);
		values.put("type", ((DeviceRecord)deviceInfo).type.toString());
		// address is written only on insert, since an update already matches on it; e.g. saving a
		// record whose address is stored changes that row's name and type and adds no row.
		if (!existing) values.put("address", ((DeviceRecord)deviceInfo).address);
		if (existing) {
			getWritableDatabase().update("device", values, "address=?", new String[]{((DeviceRecord)deviceInfo).address});
		} else {
			getWritableDatabase().insert("device", null, values);
		}
	}

	@Override
	public void deleteDevice(DeviceInfo deviceInfo) {
		Logger2.debug("DefaultDeviceDatabase", "delete(" + deviceInfo + ")");
		// An address with no row deletes nothing.
		getWritableDatabase().delete("device", "address=?", new String[]{((DeviceRecord)deviceInfo).address});
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		// address is UNIQUE, so each device has at most one row, and all three fields are NOT
		// NULL.
		db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY AUTOINCREMENT,name TEXT NOT NULL,address TEXT NOT NULL UNIQUE,type TEXT NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
