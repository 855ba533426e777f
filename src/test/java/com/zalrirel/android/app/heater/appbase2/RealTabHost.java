package com.zalrirel.android.app.heater.appbase2;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost run: Robolectric's ShadowTabHost keeps the indicators in the
 * host and never shows a tab's content, so the main screen's tab containers would stay GONE.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
}
