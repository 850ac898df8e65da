/*
 * Runs one probe session. It owns the codec connection, a ConfigHolder for outgoing data and an
 * ItemRegistry of settings, and routes data between them. Results come in through onResult, which
 * first pushes device state (live, transducer, zoom, gain, calibration) into registry items and
 * then hands raw packets to the active config's FrameProcessor. Parameter bytes go out through the
 * holder in applyParams. The active config is picked from device's groups by the TRANSDUCER and
 * BUILD_IN_PA settings, so device and settingsManager must be set, as the probe models'
 * createSession does, before results arrive.
 */
package app.probe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UltrasoundDevice extends Channel implements ParamChangeListener, ConfigHolder.MapListener {


    public MessageCodec connection;
    public ConfigHolder dataPipe;
    public ItemRegistry settingsManager;

    /**
     * Time of the last registry refresh in getSetting; starting at 0 makes the first call refresh.
     */
    long lastPollTime = 0;


    public Map pendingValues = new HashMap();
    public BytesHelper display;
    /**
     * The model this session belongs to.
     */
    public BaseDevice device;

    public UltrasoundDevice(MessageCodec connection) {
        this.connection = connection;
        // The session becomes the codec's listener before open() is called.
        connection.setListener(this);
        connection.open();
    }


    @Override
    public void onSettingChanged(ScanItem k) {
        // A LIVE change is reported twice: first through onStateChanged with its ready state, then
        // in the generic list below like any other key. An item named LIVE must be a LiveSwitch or
        // the cast throws.
        if (k.getName().equals(Setting.SettingKey.LIVE.toString())) {
            LiveSwitch live = (LiveSwitch) k;
            boolean ready = live.isReady();

            if (listener != null) {

                listener.onStateChanged(ready);
            }

        }
        // Every changed key, LIVE included, goes to the listener as a one-element list.
        String name = k.getName();
        if (listener != null) {
            List<String> list = new ArrayList<String>();
            list.add(name);
            listener.onDevicesFound(list);
        }

    }


    /**
     * Sends each entry's bytes to the holder under its key. Keys must be Strings and values
     * byte[], or the casts throw. Entries with null bytes are skipped, and nothing is sent while
     * dataPipe is unset.
     */
    @Override
    public void applyParams(Map changes) {
        Set keys = changes.keySet();
        Iterator iter = keys.iterator();

        while (iter.hasNext()) {
            String key = (String) iter.next();
            byte[] data = (byte[]) changes.get(key);
            if (dataPipe != null && data != null) {

                dataPipe.sendRaw(data, key);

            }

        }

    }

    @Override
    public byte[] loadData(String key) {

        // Returns null when there is no active config or it has no profile. Otherwise the profile
        // must be a FrameProcessor, whose dopplerOverlay produces the bytes for key.
        ProbeConfig2 config = selectChannel();
        if (config == null) {
            return null;
        }


        if (config.profile != null)
            return ((FrameProcessor) config.profile).dopplerOverlay.fetchBytes(this, key);

        return null;
    }


    @Override
    public void onResult(Map map) {
        Map state = (Map) map.get("state");
        applyState(state);

        if (map.containsKey("raw")) {
            byte[] packet = (byte[]) map.get("raw");
            sendRawData(packet, state);
        }

    }


    /**
     * Refreshes only when more than 5 ms have passed. With the last refresh at t=1000, a call at
     * 1004 reads without refreshing and one at 1006 refreshes. Returns null until a registry is
     * set.
     */
    @Override
    public Setting getSetting(String key) {
        if (settingsManager == null) return null;
        // refresh the registry at most once every 5 ms
        long t = System.currentTimeMillis();
        if ((t - lastPollTime) > 5) {
            lastPollTime = t;
            settingsManager.refreshItems();
        }
        return settingsManager.getItem(key);
    }

    @Override
    public boolean isReady() {


        // The LIVE item must implement Readiness; if it is absent, the session reports not ready.
        Readiness sc = (Readiness) getSetting(Setting.SettingKey.LIVE.toString());
        if (sc != null) {
            return sc.isReady();
        }
        return false;
    }


    /**
     * The model this session runs, unless another label was set.
     */
    @Override
    public LabeledSource getInfo() {
        return info != null ? info : device;
    }

    @Override
    public boolean isConnected() {
        return connection.isConnected();
    }

    /**
     * Unlike getSetting, this and getIndexedSetting neither check settingsManager for null nor
     * refresh it.
     */
    public Map getBeamSettings(int index) {
        Map map = settingsManager.findItems(getSettingKeys(), index);
        return map;
    }


    /**
     * Each call builds a new array. A subclass can override this to change which keys
     * getBeamSettings collects.
     */
    protected String[] getSettingKeys() {
        String[] keys = {
                Setting.SettingKey.BUILD_IN_PA.toString(),
                Setting.SettingKey.MODE.toString(),
                Setting.SettingKey.LIVE.toString(),
                Setting.SettingKey.ZOOM.toString(),
                Setting.SettingKey.GAIN.toString(),
                Setting.ProbeKey.WIFI_CHANNEL.toString(),
                Setting.SettingKey.TRANSDUCER.toString(),
                Setting.ImageFeature.DYNAMIC_RANGE.toString(),
                Setting.ImageFeature.HARMONIC.toString(),
                Setting.ImageFeature.FOCUS.toString(),
                Setting.ImageFeature.COMPOUND.toString(),
                Setting.ImageFeature.VGAIN.toString(),
                Setting.SettingKey.MODE.toString(),
                Setting.ColorParam.COLOR_POWER_GAIN.toString(),
                Setting.ColorParam.COLOR_POWER_FOCUS.toString(),
                Setting.ColorParam.COLOR_POWER_PRF.toString(),
                Setting.ColorParam.COLOR_POWER_WF.toString(),
                Setting.ColorParam.COLOR_POWER_QUADRANGLE.toString(),
                Setting.PwParam.PW_VOLUME.toString(),
                Setting.PwParam.PW_STEER.toString(),
                Setting.PwParam.PW_GAIN.toString(),
                Setting.PwParam.PW_PRF.toString(),
                Setting.PwParam.PW_DYNAMIC_RANGE.toString(),
                Setting.PwParam.PW_FOCUS.toString(),
        };
        return keys;

    }


    public Setting getIndexedSetting(String key, int index) {
        return settingsManager.findItem(key, index);
    }


    /**
     * Returns the active group's default config. It returns the alternate instead when the group
     * has more than one config name and the BUILD_IN_PA item is selected. A names size above 1
     * already means group is non-null. Returns null when there is no device.
     */
    synchronized public ProbeConfig2 selectChannel() {
        Set names = new HashSet<>();
        ProbeNode group = getActiveGroup();
        if (group != null) names.addAll(group.getConfigNames());
        if (names.size() > 1) {
            // an enabled built-in PA selects the alternate config
            ChainProcessor pa = (ChainProcessor) getSetting(Setting.SettingKey.BUILD_IN_PA.toString());
            if (pa != null && pa.isSelected()) {
                return (ProbeConfig2) group.getAltConfig();
            }
        }
        if (group != null) return (ProbeConfig2) group.getDefaultConfig();
        return null;
    }


    public BaseDevice getProbe() {
        return device;
    }


    /**
     * Uses node 0 unless the device has several nodes. In that case the TRANSDUCER item, read as a
     * BeamformerFrontEnd, supplies the index: selected index 2 of 3 gives getNode(2).
     */
    public ProbeNode getActiveGroup() {
        if (getProbe() != null) {
            int index = 0;
            if (getProbe().getNodeCount() > 1) {
                BeamformerFrontEnd trans = (BeamformerFrontEnd) getSetting(Setting.SettingKey.TRANSDUCER.toString());
                if (trans != null) index = trans.getSelectedIndex();
            }

            return getProbe().getNode(index);
        }
        return null;
    }


    /**
     * Requires device to be set. For an index below the node count it uses that node and reads
     * BUILD_IN_PA at that same index rather than the current one. Any larger index falls back to
     * selectChannel, so with one node, index 1 returns selectChannel().
     */
    public ProbeConfig2 getChannelFor(int index) {
        if (index < getProbe().getNodeCount()) {
            ProbeNode group = getProbe().getNode(index);

            ChannelBase config;
            // pa is assigned inside the condition, and only when the group has more than one
            // config name.
            ChainProcessor pa;
            // an enabled built-in PA selects the alternate config
            if (group.getConfigNames().size() > 1
                    && (pa = (ChainProcessor) getIndexedSetting(Setting.SettingKey.BUILD_IN_PA.toString(), index)) != null
                    && pa.isSelected()) {
                config = group.getAltConfig();
            } else {
                config = group.getDefaultConfig();
            }
            return (ProbeConfig2) config;
        } else {
            return selectChannel();
        }

    }


    void sendRawData(byte[] data, Map state) {
        // Packets are dropped when there is no active config. Otherwise config.profile must be
        // set, as both buildChannel methods do.
        ProbeConfig2 config = selectChannel();
        if (config == null) return;
        config.profile.handleResponse(data, state, this);


    }



    /**
     * Each known key updates its registry item through that item's adaptor, skipping when the item
     * or adaptor is missing. Values are unboxed from Boolean or Integer, so a null or wrong-typed
     * value throws. settingsManager must be set whenever live, trans, zoom or gain is present. For
     * {"gain": 40}, the GAIN RangeControl's control gets setLevel(40).
     */
    void applyState(Map state) {
        if (state == null) return;
        if (state.containsKey("live")) {
            boolean live = (Boolean) state.get("live");

            LiveSwitch liveSwitch = (LiveSwitch) settingsManager.getItem(Setting.SettingKey.LIVE.toString());
            if (liveSwitch != null) {
                Toggleable sw = liveSwitch.asSwitch();
                if (sw != null) {
                    sw.setOn(live);
                }

            }
        }


        if (state.containsKey("trans")) {
            int trans = (Integer) state.get("trans");
            BeamformerFrontEnd transSuv = (BeamformerFrontEnd) settingsManager.getItem(Setting.SettingKey.TRANSDUCER.toString());

            if (transSuv != null) {
                IntCallback callback = transSuv.getRange();
                if (callback != null) {
                    callback.accept(trans);

                }

            }
        }

        if (state.containsKey("zoom")) {
            int zoom = (Integer) state.get("zoom");

            ZoomCurve sw = (ZoomCurve) settingsManager.getItem(Setting.SettingKey.ZOOM.toString());
            if (sw != null) {
                Selectable callback = sw.asSelectable();
                if (callback != null) {
                    callback.setIndex(zoom);

                }

            }
        }
        if (state.containsKey("gain")) {
            int gain = (Integer) state.get("gain");

            RangeControl range = (RangeControl) settingsManager.getItem(Setting.SettingKey.GAIN.toString());
            if (range != null) {
                RawData callback = range.asControl();
                if (callback != null) {
                    callback.setLevel(gain);

                }

            }
        }


        // Calibration bytes reach the listener nested as {"notice": {MAGNETIC_CALIBRATION:
        // bytes}}; no registry item is touched.
        byte[] calData = (byte[]) state.get("calibrationData");
        if (calData != null) {
            Map map = new HashMap();
            Map notice = new HashMap();
            map.put(Setting.SettingKey.MAGNETIC_CALIBRATION.toString(), calData);
            notice.put("notice", map);
            if (listener != null) {
                listener.onDataReceived(notice);
            }

        }


    }

    /**
     * Stores the registry first, then registers this session with it through applyChange.
     */
    public void setSettingsManager(ItemRegistry settingsManager) {
        this.settingsManager = settingsManager;
        settingsManager.applyChange(this);
    }

    /**
     * Makes this session the holder's listener.
     */
    public void setDataPipe(ConfigHolder holder) {
        dataPipe = holder;
        holder.listener = this;

    }
}
