/*
 * Keeps one boolean in a private preferences file; no method here clears it once it is set.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.content.Context;

/**
 * Remembers whether the first-run wizard has been completed.
 */
public class SetupHelper {

	private static final String PREFS = "setup.conf";
	private static final String KEY_COMPLETE = "key.setup_complete";

	public static boolean isComplete(Context context) {
		// Defaults to false while the key has never been written.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_COMPLETE, false);
	}

	public static void markComplete(Context context) {
		// apply updates memory at once and writes to disk in the background.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_COMPLETE, true).apply();
	}
}
