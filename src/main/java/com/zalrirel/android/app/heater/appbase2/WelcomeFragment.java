/*
 * Gives the base welcome fragment a welcome delay of 3000 and its own log tag.
 */
package com.zalrirel.android.app.heater.appbase2;

public class WelcomeFragment extends com.zalrirel.android.app.base.app.WelcomeFragment {
    @Override protected long getWelcomeDelay() {
        return 3000;
    }

    @Override protected String getLogTag() {
        return "FragmentWelcome";
    }
}
