/*
 * Builds the main tabbed screen: a TabHost whose tabs show fixed containers from the inflated
 * layout, each of which is then filled with its own fragment. The tab arrays are read by a shared
 * index. A boolean resource decides whether the colour tab and its fragment are included at all.
 * The power tab is the one shown first.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.zalrirel.android.app.base.app.BaseFragment2;

public class MainFragment extends BaseFragment2 {

    /**
     * Tag, icon and container arrays are read by the same index, so an entry added or moved in one
     * must be matched in the other two; index 3 is the colour tab that setupTabs may skip.
     */
    private static final String[] tabTags = {
            "LIST", "POWER", "TIMER", "COLOUR", "SETTING"
    };

    private static final int tabIcons[] = {
            R.drawable.list_tab_indicator_ic,
            R.drawable.power_tab_indicator_ic,
            R.drawable.timer_tab_indicator_ic,
            R.drawable.led_tab_indicator_ic,
            R.drawable.setting_tab_indicator_ic
    };

    private static final int tabContainers[] = {
            R.id.tab_list_container,
            R.id.tab_power_container,
            R.id.tab_timer_container,
            R.id.tab_color_container,
            R.id.tab_setting_container
    };

    /**
     * Read from resources in onCreateView before setupTabs runs, since setupTabs uses it to decide
     * whether index 3 is added.
     */
    private boolean supportLedUi;

    private void showListFragment(){
        getFragmentManager().beginTransaction().replace(R.id.tab_list_container, new DeviceListFragment(), "FragmentList").commit();
    }

    private void setupTabs(View parent){
        TabHost tabHost = (TabHost)parent.findViewById(android.R.id.tabhost);
        tabHost.setup();
        // When index 3 is skipped, four tabs are added and the setting tab sits at position 3, not
        // 4; tags stay unique and are what select a tab.
        for(int i=0; i<tabIcons.length; i++){
            //if support ui for LED, adds the colour tab here
            if(i==3 && !supportLedUi){
                continue;
            }
            tabHost.addTab(tabHost.newTabSpec(tabTags[i])
                    .setIndicator(null, getResources().getDrawable(tabIcons[i]))
                    .setContent(tabContainers[i]));
        }
        // Selected by tag, so this picks the power tab whether or not the colour tab was added.
        tabHost.setCurrentTabByTag(tabTags[1]);
    }

    private void showPowerFragment(){
        getFragmentManager().beginTransaction().replace(R.id.tab_power_container, new PowerFragment(), "FragmentPower").commit();
    }

    private void showTimerFragment(){
        getFragmentManager().beginTransaction().replace(R.id.tab_timer_container, new TimerFragment(), "FragmentTimer").commit();
    }

    private void showLedListFragment(){
        getFragmentManager().beginTransaction().replace(R.id.tab_color_container, new LedListFragment(), "FragmentLedList").commit();
    }

    private void showSettingFragment(){
        getFragmentManager().beginTransaction().replace(R.id.tab_setting_container, new SettingFragment(), "FragmentSetting").commit();
    }

    @Override
    protected String getLogTag() {
        return "FragmentMain";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        supportLedUi = getResources().getBoolean(R.bool.support_led_ui);
        setupTabs(rootView);
        // The list, power, timer and setting fragments are created on each onCreateView; the
        // colour fragment only when its tab was added.
        showListFragment();
        showPowerFragment();
        showTimerFragment();
        if(supportLedUi) {
            showLedListFragment();
        }
        showSettingFragment();
        return rootView;
    }
}
