/*
 * Static helpers read and write one private SharedPreferences file holding a reduce-security flag,
 * a remember-password flag and one password string per device key. Writes use apply, which updates
 * the in-memory values at once and saves them to disk in the background.
 */
package com.zalrirel.android.lock.engine.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Security settings kept in SharedPreferences: the user's "reduce security level" choice and the
 * passwords remembered per device (keyed by the device address).
 */
public class DeviceSecurity {
    private static final String PREFS_NAME = "device_security";
    private static final String KEY_REDUCE_SECURITY_LEVEL = "key.reduce_security_level";
    private static final String KEY_REMEMBER_PASSWORD = "key.remember_password";
    /**
     * A device key X is stored as key.password.X, so one file can hold a separate password for
     * each device.
     */
    private static final String KEY_PASSWORD_PREFIX = "key.password.";

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns false until the flag has been written.
     */
    public static boolean isSecurityReduced(Context context) {
        return getPreferences(context).getBoolean(KEY_REDUCE_SECURITY_LEVEL, false);
    }

    public static void setSecurityReduced(Context context, boolean reduced) {
        getPreferences(context).edit().putBoolean(KEY_REDUCE_SECURITY_LEVEL, reduced).apply();
    }

    public static boolean isRememberPassword(Context context) {
        // Returns true while this key has never been written.
        return getPreferences(context).getBoolean(KEY_REMEMBER_PASSWORD, true);
    }

    /**
     * Returns null when no password is stored for the device.
     */
    public static String getPassword(Context context, String deviceKey) {
        return getPreferences(context).getString(KEY_PASSWORD_PREFIX + deviceKey, null);
    }

    public static void putPassword(Context context, String deviceKey, String password) {
        // Overwrites any earlier password for that key, and a null password removes the entry.
        getPreferences(context).edit().putString(KEY_PASSWORD_PREFIX + deviceKey, password).apply();
    }

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep its own reference or
     * the listener may stop being called.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPreferences(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
