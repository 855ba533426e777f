/*
 * Hosts the settings screen: once its layout is inflated, a settings menu fragment is placed in
 * the layout's content container.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalrirel.android.app.base.app.BaseFragment2;

public class SettingFragment extends BaseFragment2{

    private void showSettingMenu(){
        // The child fragment manager nests the menu inside this fragment, so the menu is kept and
        // removed along with it.
        getChildFragmentManager().beginTransaction().replace(R.id.setting_content_container, new SettingMenuFragment(), "FragmentSettingMenu").commit();
    }

    @Override
    protected String getLogTag() {
        return "FragmentSetting";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);
        showSettingMenu();
        return rootView;
    }
}
