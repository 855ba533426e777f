/*
 * Shows a power screen for connected heaters: a seek bar with one thumb per heater, a list with
 * one row per heater, and a master switch. The fragment forwards every device event and removal to
 * two controllers. PowerDeviceController gives each heater a small numeric id by device name and
 * keeps the bar and the list in step through a shared SelectionListener, so picking a thumb
 * selects its row and the reverse. MasterSwitchController sorts heaters into powered and unpowered
 * lists and turns them all off or on. Both are built on the first start, then reset and refilled
 * from current device state on each later start.
 */
package com.zalrirel.android.app.heater.appbase2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalrirel.android.app.base.app.ComponentManager;
import com.zalrirel.android.app.base.app.ManagedFragment;
import com.zalrirel.android.app.heater.appbase2.widget.BaseSeekBar;
import com.zalrirel.android.app.heater.service.Heater2Device;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.heater.Heater;
import com.zalrirel.android.bluetooth.device.AbstractDevice;
import com.zalrirel.android.device.AbstractW31xDevice;
import com.zalrirel.android.util.AndroidUtils;
import com.zalrirel.android.util.Logger2;

import java.util.ArrayList;
import java.util.List;

public class PowerFragment extends ManagedFragment {

    /**
     * Null until the first onStart builds it; onEvent and onDeviceRemoved use both controllers, so
     * events are expected only after that.
     */
    private PowerDeviceController deviceController;
    private MasterSwitchController masterSwitchController;

    @Override
    protected String getLogTag() {
        return "FragmentPower";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_power, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Controllers look up views in this fragment's view, so they are built in onStart after the
        // views exist; on later starts they are kept and only their selections and bars are
        // cleared.
        if(deviceController == null) {
            deviceController = new PowerDeviceController(getActivity(), getView(), getFragmentManager());
            masterSwitchController = new MasterSwitchController(getView());
            masterSwitchController.setController(deviceController);
        }else {
            deviceController.clearSelection();
            masterSwitchController.reset();
        }
        // Events are only heard while started, so the bars and rows are refilled from the current
        // state of every device.
        for (EngineHost engineHost : componentManager.getDevices().values()) {
            onEvent(engineHost, 10000, engineHost.getState());
        }
    }

    /**
     * Nothing happens on add; a heater appears only once an event 10000 with state 3 reaches the
     * controllers.
     */
    @Override
    public void onDeviceAdded(final EngineHost engineHost) {
    }

    @Override
    public void onEvent(final EngineHost engineHost, int eventType, Object data) {
        // Both controllers see each event; neither reads the other's lists here, so their order
        // does not change the result.
        deviceController.onEvent(engineHost, eventType, data);
        masterSwitchController.onEvent(engineHost, eventType, data);
    }

    @Override
    public void onDeviceRemoved(final EngineHost engineHost) {
        deviceController.onDeviceRemoved(engineHost);
        masterSwitchController.onDeviceRemoved(engineHost);
    }

    /**
     * Drives the master switch image from two lists of heaters and, on click, sets power on every
     * heater in the list that decides the current state. A heater is in at most one list: each
     * update removes it from one before adding it to the other.
     */
    private static class MasterSwitchController
            implements View.OnClickListener, ComponentManager.ComponentListener{
        private static final String TAG = "MasterSwitchController";

        /**
         * IDLE means neither list holds a heater; it shows the same image as OFF, but a click in
         * IDLE does nothing.
         */
        private static final int ON = 0;
        private static final int OFF = 1;
        private static final int IDLE = 2;

        private int state = IDLE;

        private PowerDeviceController deviceController;
        private ImageView switchImage;

        /**
         * Both are emptied by reset, and a heater is dropped from both when it is removed.
         */
        private List<Heater> offDevices = new ArrayList<Heater>();
        private List<Heater> onDevices = new ArrayList<Heater>();

        public MasterSwitchController(View root){
            switchImage =  (ImageView)root.findViewById(R.id.master_switch);
            switchImage.setOnClickListener(this);
        }

        /**
         * The state is stored first because onClick reads it to decide what to do; the image only
         * mirrors it.
         */
        private void setState(int newState){
            Logger2.debug(TAG, "setState(" + newState + ")");
            state = newState;
            switch (state){
                case ON:
                    switchImage.setImageResource(R.drawable.power_master_switch_on_ic);
                    break;
                case OFF:
                    switchImage.setImageResource(R.drawable.power_master_switch_off_ic);
                    break;
                case IDLE:
                    switchImage.setImageResource(R.drawable.power_master_switch_off_ic);
                    break;
                default:
                    break;
            }
        }

        /**
         * Called on later starts before the fragment replays each device's state, so the lists are
         * rebuilt from scratch.
         */
        public void reset(){
            onDevices.clear();
            offDevices.clear();
            setState(IDLE);
        }

        public void setController(PowerDeviceController controller){
            this.deviceController = controller;
        }

        @Override
        public void onDeviceAdded(EngineHost h) {}

        @Override
        public void onEvent(EngineHost h, int eventId, Object data) {
            Logger2.debug(TAG, "onHeaterUpdated(" + h + ", " + eventId + ", " + data + ")");
            // Every host passed in must be a Heater; the cast throws otherwise.
            Heater heater = (Heater)h;
            switch (eventId){
                case 10000:
                    // Every report drops the heater from both lists; state 3 marks it as usable and
                    // puts it back in the one its power says, once.
                    onDevices.remove(heater);
                    offDevices.remove(heater);
                    if(heater.getState() == 3) {
                        if (heater.getPower() > 0) {
                            onDevices.add(heater);
                        } else {
                            offDevices.add(heater);
                        }
                    }
                    break;
                case 10701:
                    // Unlike event 10000, this moves the heater by its power without checking its
                    // state, so a heater not yet in either list is added here too.
                    if(heater.getPower() == 0) {
                        if (onDevices.contains(heater))
                            onDevices.remove(heater);
                        if(!offDevices.contains(heater)) {
                            offDevices.add(heater);
                        }
                    } else {
                        if(offDevices.contains(heater))
                            offDevices.remove(heater);
                        if(!onDevices.contains(heater))
                            onDevices.add(heater);
                    }
                    break;
                default:
                    break;
            }
            updateState();
        }

        /**
         * ON wins over OFF: with one heater at power 40 and one at 0 the switch shows ON, and a
         * click sets only the first to 0.
         */
        private void updateState() {
            if(onDevices.size() > 0){
                setState(ON);
            } else if(offDevices.size() > 0){
                setState(OFF);
            } else {
                setState(IDLE);
            }
        }

        @Override
        public void onDeviceRemoved(EngineHost h) {
            // Removes by the host object itself, the same object stored as a Heater in onEvent.
            onDevices.remove(h);
            offDevices.remove(h);
            updateState();
        }

        @Override
        public void onClick(View v) {
            // Leaves select-all mode first, so the bar and the list drop their group selection
            // before power changes.
            if(deviceController != null){
                deviceController.exitSelectionMode();
            }
            // The lists are not changed here; heaters move between them only when later events
            // reach onEvent.
            switch (state){
                case ON:
                    for(Heater closeHeater : onDevices){
                        closeHeater.setPower(0);
                    }
                    break;
                case OFF:
                    for(Heater offHeater : offDevices){
                        // A click in OFF sets every unpowered heater to 100; IDLE falls to the
                        // default branch and does nothing.
                        offHeater.setPower(100);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Owns the numeric ids and the select-all mode shared by the seek bar and the device list.
     * Both are keyed by the same id from deviceIds, so a thumb and a row with the same id refer to
     * the same heater.
     */
    private static class PowerDeviceController
            implements View.OnClickListener, ComponentManager.ComponentListener {

        private SeekBarController seekBarController;
        private DeviceListView deviceList;
        private View selectAllView;

        /**
         * True while select-all is active; toggled by the select-all view and cleared by
         * exitSelectionMode.
         */
        private boolean selectionMode;
        /**
         * Maps each display id to a device name. Entries are never removed here, so a heater that
         * drops out and returns keeps its id: the first heater seen gets 1, the second 2, and if
         * heater 1 leaves and comes back it is shown as 1 again.
         */
        private SparseArray<String> deviceIds = new SparseArray<String>();
        /**
         * Only grows, so no two names share an id and 0 is never handed out.
         */
        private int nextId = 1;

        public PowerDeviceController(Activity activity, View root, FragmentManager fragmentManager){
            seekBarController = new SeekBarController(root);
            deviceList = new DeviceListView(activity, root, fragmentManager);
            // Each side listens to the other, so a thumb picked on the bar selects its row and a
            // row clicked in the list selects its thumb.
            seekBarController.setListener(deviceList);
            deviceList.setListener(seekBarController);

            selectAllView = root.findViewById(R.id.select_all);
            selectAllView.setOnClickListener(this);
        }

        /**
         * Linear search over the names; returns the position inside deviceIds, not the id, so
         * callers turn it into the id with keyAt. Returns -1 when the name was never seen.
         */
        private int indexOfDevice(String deviceId){
            int index = -1;
            for(int i=0; i<deviceIds.size(); i++){
                String id = deviceIds.valueAt(i);
                if(id.equals(deviceId)){
                    index = i;
                    break;
                }
            }
            return index;
        }

        /**
         * Takes the heater off the bar and out of the list but keeps its id in deviceIds; when the
         * list ends up empty, select-all mode is left as well.
         */
        private void refreshDevice(EngineHost engineHost) {
            int deviceIndex = indexOfDevice(engineHost.getDeviceName());
            if(deviceIndex >= 0){
                int deviceId = deviceIds.keyAt(deviceIndex);
                seekBarController.removeDevice(deviceId);
                deviceList.removeDevice(deviceId);
            }
            if(deviceList.devices.size() == 0 && selectionMode){
                exitSelectionMode();
            }
        }

        /**
         * Does nothing when not in select-all mode, so callers can use it before a single
         * selection without checking first.
         */
        public void exitSelectionMode(){
            if(selectionMode){
                seekBarController.deselectAll();
                deviceList.uncheckAll();
                selectionMode = !selectionMode;
            }
        }

        @Override
        public void onDeviceAdded(EngineHost h) {}

        @Override
        public void onEvent(EngineHost engineHost, int eventType, Object data) {
            Heater heater = (Heater)engineHost;
            switch (eventType){
                // A heater in state 3 gets its existing or a new id and is put on both the bar and
                // the list; any other state takes it off both. Repeated reports add nothing twice:
                // the bar skips ids it already has and the list replaces the entry.
                case 10000:{
                    if(heater.getState() == 3) {
                        int deviceIndex = indexOfDevice(heater.getDeviceName());
                        int id;
                        if(deviceIndex < 0) {
                            id = nextId++;
                            deviceIds.put(id, heater.getDeviceName());
                        } else {
                            id = deviceIds.keyAt(deviceIndex);
                        }
                        seekBarController.addDevice(id, heater);
                        deviceList.addDevice(id, heater);
                    } else {
                        refreshDevice(engineHost);
                    }
                }
                break;
                case 10701: {
                    // Only a known heater has its thumb moved to its current power; the list is
                    // redrawn so the row's power text follows.
                    int deviceIndex = indexOfDevice(heater.getDeviceName());
                    if(deviceIndex >= 0){
                        int id = deviceIds.keyAt(deviceIndex);
                        seekBarController.updateDevice(id);
                        deviceList.refresh();
                    }
                    break;
                }
                case 10003:{
                    int deviceIndex = indexOfDevice(heater.getDeviceName());
                    if(deviceIndex >= 0){
                        // Redraws all rows rather than one, since the adapter has no per-row
                        // update.
                        deviceList.refreshItems();
                    }
                    break;
                }
                case 10706:
                    // Unlike the cases above, this redraws the list for any heater, known or not.
                    deviceList.redraw();
                    break;
                default:
                    break;
            }
        }

        /**
         * Used on later starts: empties the bar and the list and leaves select-all mode, while
         * deviceIds and nextId stay, so replayed devices get their old ids back.
         */
        public void clearSelection(){
            exitSelectionMode();
            seekBarController.clearSeekBars();
            deviceList.clearAll();
        }

        @Override
        public void onDeviceRemoved(EngineHost engineHost) {
            refreshDevice(engineHost);
        }

        @Override
        public void onClick(View v) {
            // With no rows the click is ignored and the mode stays as it is.
            if(deviceList.devices.size() > 0){
                if(selectionMode){
                    seekBarController.deselectAll();
                    deviceList.uncheckAll();
                } else {
                    seekBarController.selectAll();
                    deviceList.checkAll();
                }
                selectionMode = !selectionMode;
            }
        }

        /**
         * Lets the bar and the list tell each other which id was picked without knowing each
         * other's type.
         */
        private interface SelectionListener{
            void onDeviceSelected(int id);
        }

        /**
         * Wraps the seek bar and keeps the heater for each thumb id, so a progress change can be
         * sent to the right heater.
         */
        private class SeekBarController
                implements BaseSeekBar.SeekBarListener, SelectionListener {

            private BaseSeekBar seekBar;
            private SparseArray<Heater> seekBarDevices = new SparseArray<Heater>();
            private SelectionListener listener;

            public SeekBarController(View root){
                seekBar = (BaseSeekBar)root.findViewById(R.id.seekbar);
                seekBar.setListener(this);
            }

            public void selectAll(){
                seekBar.selectAll();
            }

            public void removeDevice(int id){
                // Ids not on the bar are ignored, so removing a heater twice does nothing the
                // second time.
                if(seekBarDevices.indexOfKey(id) >= 0){
                    seekBar.removeThumb(id);
                    seekBarDevices.remove(id);
                }
            }

            @Override
            public void onProgressChanged(int id, int progress) {
                // -100 stands for all devices at once
                if (id != -100) {
                    seekBarDevices.get(id).setPower(progress);
                } else {
                    // A change from the group handle sets every heater on the bar to the same
                    // power, e.g. dragging it to 60 sets all of them to 60.
                    for (int i = 0; i < seekBarDevices.size(); i++) {
                        seekBarDevices.valueAt(i).setPower(progress);
                    }
                }
            }

            public void addDevice(int id, Heater heater) {
                // A heater already on the bar keeps its thumb; addThumb refuses a second one.
                if(seekBarDevices.indexOfKey(id) < 0){
                    seekBarDevices.put(id, heater);
                    seekBar.addThumb(id, heater.getPower());
                }
            }

            public void setListener(SelectionListener selectionListener){
                this.listener = selectionListener;
            }

            public void deselectAll(){
                seekBar.deselectAll();
            }

            /**
             * Ids with no thumb are ignored, so events for heaters not on the bar are skipped.
             */
            public void updateDevice(int id){
                Heater heater = seekBarDevices.get(id);
                if(heater != null){
                    seekBar.setThumbProgress(id, heater.getPower());
                }
            }

            /**
             * Thumbs and heaters are cleared together so the two stay in step.
             */
            public void clearSeekBars(){
                seekBar.clearThumbs();
                seekBarDevices.clear();
            }

            @Override
            public void onDeviceSelected(int id) {
                seekBar.selectThumb(id);
            }

            /**
             * Forwards the picked thumb to the list, which then checks only that row.
             */
            @Override
            public void onThumbSelected(int id) {
                if(listener != null){
                    listener.onDeviceSelected(id);
                }
            }
        }

        /**
         * Backs the multiple-choice ListView with a SparseArray keyed by display id; SparseArray
         * keeps its keys sorted, so rows appear in ascending id order and a row's position is its
         * key's index.
         */
        private class DeviceListView
                implements AdapterView.OnItemClickListener, SelectionListener {

            private ListView listView;
            private SelectionListener listener;

            private SparseArray<Heater> devices = new SparseArray<Heater>();
            private DeviceListAdapter adapter;

            private boolean supportSwing;
            private boolean supportBtSpeaker;

            private final FragmentManager fragmentManager;

            public DeviceListView(Activity activity, View root, FragmentManager fragmentManager){
                listView = (ListView)root.findViewById(R.id.power_list);
                listView.setEmptyView(root.findViewById(R.id.empty_view));
                adapter = new DeviceListAdapter(activity);
                listView.setAdapter(adapter);
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
                listView.setOnItemClickListener(this);
                supportSwing = activity.getResources().getBoolean(R.bool.support_swing_ui);
                supportBtSpeaker = activity.getResources().getBoolean(R.bool.support_bt_speaker_ui);
                this.fragmentManager = fragmentManager;
            }

            /**
             * Unchecks every checked row and checks just the given one, then scrolls the list to
             * it.
             */
            private void selectOnly(int index){
                SparseBooleanArray checked = listView.getCheckedItemPositions();
                for(int i=0; i<listView.getCount(); i++){
                    if(checked.get(i)){
                        listView.setItemChecked(i, false);
                    }
                }
                listView.setItemChecked(index, true);
                listView.setSelection(index);
            }

            public void refresh(){
                adapter.notifyDataSetChanged();
            }

            /**
             * Each checked state from the row's index on takes the next row's before removal,
             * since removing shifts the indices of later rows.
             */
            public void removeDevice(int id){
                if(devices.indexOfKey(id) >= 0){
                    int index = devices.indexOfKey(id);
                    // With rows checked false, true, false and the first removed, the loop sets
                    // them to true, false, false, and after removal the two remaining rows read
                    // true, false, so the former second row stays checked.
                    for(int i=index; i<devices.size(); i++){
                        listView.setItemChecked(i, listView.isItemChecked(i + 1));
                    }
                    devices.remove(id);
                    adapter.notifyDataSetChanged();
                }
            }

            public void addDevice(int id, Heater heater){
                // put replaces the heater for an id already present, so a repeated add does not
                // create a second row.
                devices.put(id, heater);
                adapter.notifyDataSetChanged();
            }

            public void setListener(SelectionListener selectionListener){
                this.listener = selectionListener;
            }

            public void refreshItems(){
                adapter.notifyDataSetChanged();
            }

            public void redraw(){
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onDeviceSelected(int id) {
                // Turns the id into a row position before checking that row.
                selectOnly(devices.indexOfKey(id));
            }

            public void checkAll(){
                for(int i=0; i<listView.getCount(); i++){
                    listView.setItemChecked(i, true);
                }
            }

            public void uncheckAll(){
                for(int i=0; i<listView.getCount(); i++){
                    listView.setItemChecked(i, false);
                }
            }

            /**
             * Unchecks before clearing, because the ListView holds checked states by position and
             * they would otherwise carry over to new rows.
             */
            public void clearAll(){
                uncheckAll();
                devices.clear();
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Leaves select-all mode first; otherwise the single row checked next would sit
                // beside the group selection on the bar.
                exitSelectionMode();
                selectOnly(position);
                if(listener != null){
                    // The item id is the display id from getItemId, so the bar selects the thumb
                    // of the same heater.
                    listener.onDeviceSelected((int) id);
                }
            }

            /**
             * Reads rows straight from devices; a position maps to a key and a heater through
             * keyAt and valueAt.
             */
            private class DeviceListAdapter extends BaseAdapter {

                private final Activity activity;
                private LayoutInflater inflater;

                public DeviceListAdapter(Activity activity){
                    this.activity = activity;
                    inflater = (LayoutInflater)activity.getSystemService(Context.
                            LAYOUT_INFLATER_SERVICE);
                }

                @Override
                public int getCount() {
                    return devices.size();
                }

                @Override
                public Object getItem(int position) {
                    return devices.valueAt(position);
                }

                @Override
                public long getItemId(int position) {
                    // Returns the display id, which onItemClick passes on as the selected id.
                    return devices.keyAt(position);
                }

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    final Heater heater = devices.valueAt(position);

                    View v = null;
                    boolean supportMusic = false;
                    boolean musicOn = false;
                    final Heater2Device.Heater2Gatt gatt;
                    // Only a Heater2Device has a connection to ask about music; for other heaters
                    // gatt stays null and supportMusic stays false, which hides the music button
                    // below.
                    if(heater instanceof Heater2Device){
                        gatt = ((Heater2Device)heater).getConnection();
                        supportMusic = gatt.hasMusic();

                        // Music is shown as on when the channel with index 1 that is a
                        // value-range request is enabled.
                        for(AbstractDevice.Channel channel : gatt.getChannelsCopy()){
                            if(channel instanceof AbstractW31xDevice.ValueRangeRequest){
                                switch (channel.getIndex()){
                                    case 1:
                                        musicOn = ((AbstractW31xDevice.ValueRangeRequest)channel).isEnabled();
                                        break;
                                    default:break;
                                }
                            }
                        }
                    } else {
                        gatt = null;
                    }
                    // The swing-and-music layout is used when the heater's swing can be shown or
                    // when the speaker UI is on; otherwise the plain layout.
                    if(supportSwing && heater.hasSwing()){
                        v = inflater.inflate(R.layout.list_item_power_with_swing_music, parent, false);
                    } else if(supportBtSpeaker){
                        v = inflater.inflate(R.layout.list_item_power_with_swing_music, parent, false);
                    } else {
                        v = inflater.inflate(R.layout.list_item_power, parent, false);
                    }

                    // A new view is inflated on each call, so the background is reset and then
                    // coloured only for a checked position.
                    v.setBackgroundColor(Color.TRANSPARENT);
                    if(listView.getCheckedItemPositions().get(position)){
                        v.setBackgroundColor(activity.getResources().getColor(R.color.power_device_list_selected_bg));
                    }
                    final int id = devices.keyAt(position);
                    TextView idView = (TextView)v.findViewById(R.id.display_id);
                    TextView nameView = (TextView)v.findViewById(R.id.name);
                    TextView powerView = (TextView)v.findViewById(R.id.power);

                    // The number shown is the display id from deviceIds, not the device name.
                    idView.setText(v.getContext().getString(R.string.int_value, id));
                    nameView.setText(heater.getName());
                    powerView.setText(v.getContext().getString(R.string.int_value, heater.getPower()));

                    ImageView musicButton = (ImageView)v.findViewById(R.id.btn_music);
                    if(supportSwing && heater.hasSwing()){
                        ImageView imageView = (ImageView)v.findViewById(R.id.swing);
                        imageView.setVisibility(View.VISIBLE);
                        LevelListDrawable lld = (LevelListDrawable)imageView.getDrawable();
                        // Level 0 for an unpowered heater, 2 while swinging, 1 when powered but
                        // not swinging.
                        if(heater.getPower() == 0){
                            lld.setLevel(0);
                        }else{
                            if(heater.isSwinging()) {
                                lld.setLevel(2);
                            } else {
                                lld.setLevel(1);
                            }
                        }
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Swing is toggled only on a powered heater; otherwise a toast
                                // asks to turn it on first.
                                if(heater.getPower() == 0){
                                    AndroidUtils.showToast(v.getContext(), R.string.power_heater_on_first);
                                } else {
                                    heater.setSwinging(!heater.isSwinging());
                                }
                            }
                        });
                    } else if(supportSwing && !heater.hasSwing()){
                        // INVISIBLE keeps the icon's space for a heater without swing when swing
                        // is supported; GONE below removes it when swing is not supported; the
                        // null checks let the row work when the inflated layout has no swing view.
                        ImageView imageView = (ImageView)v.findViewById(R.id.swing);
                        if(imageView != null) {
                            imageView.setVisibility(View.INVISIBLE);
                        }
                    }else if(!supportSwing){
                        ImageView imageView = (ImageView)v.findViewById(R.id.swing);
                        if(imageView != null) {
                            imageView.setVisibility(View.GONE);
                        }
                    }

                    // The music button is used only when the speaker UI is on, which is also when
                    // the music layout was inflated.
                    if(supportBtSpeaker) {
                        if (supportMusic) {
                            musicButton.setVisibility(View.VISIBLE);
                            musicButton.setImageResource(musicOn ?
                                    R.drawable.bt_speaker_switch_indicator_on_ic :
                                    R.drawable.bt_speaker_switch_indicator_off_ic);
                            musicButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MusicSettingDialog ds = new MusicSettingDialog();
                                    Bundle args = new Bundle();
                                    // The dialog's only argument is the device name, under the
                                    // address key.
                                    args.putString("key.device.address", heater.getDeviceName());
                                    ds.setArguments(args);
                                    ds.show(fragmentManager, "DialogMusicSetting");
                                }
                            });
                        } else {
                            musicButton.setVisibility(View.INVISIBLE);
                        }
                    }
                    return v;
                }
            }
        }
    }
}
