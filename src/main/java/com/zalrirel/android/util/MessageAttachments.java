package com.zalrirel.android.util;

import java.util.HashMap;

/**
 * Named values carried by a handler message (msg.obj).
 */
public class MessageAttachments {
	/**
	 * HashMap allows null values; get returns null both for a missing key and for a stored null.
	 */
	private final HashMap<String, Object> values = new HashMap<String, Object>();

	public void put(String key, Object value) {
		values.put(key, value);
	}

	public Object get(String key) {
		return values.get(key);
	}
}
