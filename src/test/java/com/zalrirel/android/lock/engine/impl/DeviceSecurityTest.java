package com.zalrirel.android.lock.engine.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceSecurityTest {

    /** The setting screen listens for "key.reduce_security_level"; passwords are kept per device. */
    @Test
    public void reducedFlagNotifiesAndPasswordsArePerDevice() {
        Context context = RuntimeEnvironment.getApplication();
        List<String> keys = new ArrayList<>();
        SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> keys.add(key);
        DeviceSecurity.registerListener(context, listener);

        assertFalse(DeviceSecurity.isSecurityReduced(context));
        DeviceSecurity.setSecurityReduced(context, true);
        assertTrue(DeviceSecurity.isSecurityReduced(context));
        assertEquals("[key.reduce_security_level]", keys.toString());
        DeviceSecurity.unregisterListener(context, listener);

        DeviceSecurity.putPassword(context, "C0:11:22:33:44:01", "1234");
        assertEquals("1234", DeviceSecurity.getPassword(context, "C0:11:22:33:44:01"));
        assertNull(DeviceSecurity.getPassword(context, "C0:11:22:33:44:02"));
    }
}
