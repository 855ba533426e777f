package com.zalrirel.android.app.heater.appbase2;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** The framework's own TabHost.TabSpec (see RealTabHost). */
@Implements(TabHost.TabSpec.class)
public class RealTabSpec {
}
