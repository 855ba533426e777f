/*
 * Shows the settings menu as a list of icon-and-title rows and opens the screen each row stands
 * for by replacing the content of setting_content_container, with the menu pushed onto the back
 * stack under "FragmentSettingMenu" so back returns to it. The rows live in items, which
 * MenuAdapter reads directly and buildMenuItems refills in onStart and whenever the
 * reduce-security preference changes. Clicks are dispatched by each row's title resource rather
 * than its position, since optional rows shift positions. The adapter is set in onActivityCreated,
 * before onStart first needs it, and the preference listener is registered through DeviceSecurity
 * only between onStart and onStop.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.FeedbackMenuFragment;
import com.zalrirel.android.app.base.app.LoggingFragment;
import com.zalrirel.android.lock.engine.impl.DeviceSecurity;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class SettingMenuFragment extends LoggingFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the reduce-security key matters here, because it decides whether the recover row is
        // shown, so the list is rebuilt and redrawn; every other key is ignored.
        if ("key.reduce_security_level".equals(key)) {
            buildMenuItems();
            ((MenuAdapter)getListAdapter()).notifyDataSetChanged();
        }
    }

    /**
     * Rows in display order, shared by MenuAdapter, onListItemClick and the recover action;
     * cleared and refilled on every rebuild.
     */
    private List<MenuItem2> items = new ArrayList<>();
    /**
     * Kept so the recover action can remove the exact instance that was added: MenuItem2 does not
     * override equals, so List.remove matches by identity and a new MenuItem2 would not be found.
     * It is recreated on each rebuild whether or not it is shown.
     */
    private MenuItem2 recoverItem;

    /**
     * One row: a drawable for the icon and a string resource for the title, which also acts as the
     * row's identity in onListItemClick.
     */
    public static class MenuItem2 {
        public final int iconRes;
        public final int titleRes;

        public MenuItem2(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
        }
    }

    private class MenuAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        public MenuAdapter(Activity activity) {
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override public int getCount() {
            return items.size();
        }

        @Override public Object getItem(int i) {
            return items.get(i);
        }

        @Override public long getItemId(int i) {
            return i;
        }

        @Override public View getView(int i, View view, ViewGroup parent) {
            // Reuses a recycled row view when the list supplies one and inflates only otherwise;
            // either way, icon and text are rebound from items, so a reused view never keeps
            // another row's content.
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_setting_menu, parent, false);
            }
            ImageView iconView = (ImageView)view.findViewById(R.id.icon);
            TextView textView = (TextView)view.findViewById(R.id.text);
            MenuItem2 item = items.get(i);
            iconView.setImageResource(item.iconRes);
            textView.setText(item.titleRes);
            return view;
        }
    }

    private void showTiltDevice() {
        showChooseDevice(0);
    }

    private void showPasswordDevice() {
        showChooseDevice(1);
    }

    private void showRenameDevice() {
        showChooseDevice(2);
    }

    /**
     * The filter tells the chooser which setting the user came from: 0 for tilt, 1 for password, 2
     * for rename.
     */
    private void showChooseDevice(int filter) {
        ChooseDeviceFragment fragment = new ChooseDeviceFragment();
        Bundle args = new Bundle();
        args.putInt("key.filter", filter);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, fragment, "FragmentChooseDevice")
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    private void showIndicatorFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, new IndicatorFragment(), "FragmentIndicator")
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    private void showFirmwareFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, new FirmwareUpdateFragment(), "FragmentFirmwareUpdate")
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    private void showSignalFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, new SignalFragment(), "FragmentSignal")
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    private void showGuideFragment() {
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, new GuideFragment(), "FragmentGuide")
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    private void showAboutFragment() {
        // The about screen class name comes from resources
        String className = getString(R.string.about_path);
        Fragment fragment;
        try {
            // Instantiates the class named by about_path through its no-argument constructor. The
            // class must be a support Fragment or the cast fails, and any failure, including a
            // missing class, is rethrown unchecked. The class name also serves as the fragment
            // tag.
            fragment = (Fragment) Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, fragment, className)
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    private void showFeedbackMenu() {
        FeedbackMenuFragment fragment = new FeedbackMenuFragment();
        Bundle args = new Bundle();
        // Hands the feedback menu the id of the container it is shown in, under key.container.id.
        args.putInt("key.container.id", R.id.setting_content_container);
        fragment.setArguments(args);
        getFragmentManager().beginTransaction()
                .replace(R.id.setting_content_container, fragment, "FragmentFeedbackMenu")
                .addToBackStack("FragmentSettingMenu")
                .commit();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here, before onStart, because onStart and the preference callback cast
        // getListAdapter to MenuAdapter and call notifyDataSetChanged on it.
        setListAdapter(new MenuAdapter(getActivity()));
    }

    @Override protected String getLogTag() {
        return "FragmentSettingMenu";
    }

    /**
     * Order matters only for display, since clicks are matched by title. Two rows depend on
     * boolean resources and one on the device security flag. With neither resource set and
     * security not reduced, the list has 8 rows; with all three present it has 11, ending with
     * recover.
     */
    private void buildMenuItems() {
        items.clear();
        items.add(new MenuItem2(R.drawable.password_setting_ic, R.string.password));
        items.add(new MenuItem2(R.drawable.tilt_sensitivity_setting_ic, R.string.tilt_sensitivity));
        items.add(new MenuItem2(R.drawable.rename_setting_ic, R.string.name_change));
        items.add(new MenuItem2(R.drawable.indicator_setting_ic, R.string.indicator_led));
        if (getActivity().getResources().getBoolean(R.bool.support_troubleshoot_ui)) {
            items.add(new MenuItem2(R.drawable.guide_setting_ic, R.string.troubleshoot_guide));
        }
        items.add(new MenuItem2(R.drawable.signal_setting_ic, R.string.signal_strength));
        items.add(new MenuItem2(R.drawable.firmware_update_setting_ic, R.string.firmware_update));
        items.add(new MenuItem2(R.drawable.wizard_setting_ic, R.string.show_wizard_again));
        if (getActivity().getResources().getBoolean(R.bool.support_feedback_ui)) {
            items.add(new MenuItem2(R.drawable.feedback_setting_ic, R.string.feedback));
        }
        items.add(new MenuItem2(R.drawable.about_setting_ic, R.string.about));
        recoverItem = new MenuItem2(R.drawable.recover_security_level_setting_ic, R.string.recover_security_level);
        // The recover row is offered only while security is reduced, and it is always the last
        // row.
        if (DeviceSecurity.isSecurityReduced(getContext())) {
            items.add(recoverItem);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_setting_menu, container, false);
        TextView title = (TextView)view.findViewById(R.id.title);
        title.setText(R.string.settings);
        TextView appVersionText = (TextView)view.findViewById(R.id.app_version);
        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            appVersionText.setText(getString(R.string.app_version, info.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            Logger2.error("FragmentSettingMenu", e.getMessage(), e);
        }
        return view;
    }

    /**
     * Matches on titleRes because row positions move when the guide, feedback or recover rows are
     * absent; a title with no branch does nothing. The wizard branch casts the host activity to
     * ActivityMain, so this menu must be hosted by that activity.
     */
    @Override public void onListItemClick(ListView l, View v, int position, long id) {
        int titleRes = items.get(position).titleRes;
        if (titleRes == R.string.firmware_update) {
            showFirmwareFragment();
        } else if (titleRes == R.string.tilt_sensitivity) {
            showTiltDevice();
        } else if (titleRes == R.string.indicator_led) {
            showIndicatorFragment();
        } else if (titleRes == R.string.password) {
            showPasswordDevice();
        } else if (titleRes == R.string.name_change) {
            showRenameDevice();
        } else if (titleRes == R.string.signal_strength) {
            showSignalFragment();
        } else if (titleRes == R.string.troubleshoot_guide) {
            showGuideFragment();
        } else if (titleRes == R.string.show_wizard_again) {
            ((ActivityMain)getActivity()).showWizard();
        } else if (titleRes == R.string.about) {
            showAboutFragment();
        } else if (titleRes == R.string.recover_security_level) {
            // Clears the security flag and drops the recover row locally, redrawing at once and
            // confirming with a toast.
            DeviceSecurity.setSecurityReduced(getContext(), false);
            items.remove(recoverItem);
            ((MenuAdapter)getListAdapter()).notifyDataSetChanged();
            AndroidUtils.showToast(getContext(), R.string.recover_security_level_done);
        } else if (titleRes == R.string.feedback) {
            showFeedbackMenu();
        }

    }

    @Override public void onStart() {
        super.onStart();
        DeviceSecurity.registerListener(getContext(), this);
        // Rebuilt on each start because the listener is off while stopped, so a security change
        // made in that time would otherwise go unseen.
        buildMenuItems();
        ((MenuAdapter)getListAdapter()).notifyDataSetChanged();
    }

    @Override public void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so preference callbacks stop while the fragment
        // is not started.
        DeviceSecurity.unregisterListener(getContext(), this);
    }
}
