package com.calnozo.wirelessusg;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import app.probe.BeamformerFrontEnd;
import app.probe.BoundedSetting;
import app.probe.ChainProcessor;
import app.probe.Channel;
import app.probe.ChannelSet;
import app.probe.CompressorStage;
import app.probe.GainConfig;
import app.probe.HarmonicStage;
import app.probe.LiveSwitch;
import app.probe.ModeSelectStage;
import app.probe.PowerRangeSetting;
import app.probe.PwDopplerParam;
import app.probe.RangeControl;
import app.probe.RangeSetting;
import app.probe.ScanItem;
import app.probe.Setting;
import app.probe.SteerChannel;
import app.probe.ToggleSetting2;
import app.probe.ValueList;
import app.probe.ZoomCurve;
import app.probe2.AppPreferences;
import app.probe2.DeviceState;
import app.probe2.ProbeBase;
import app.probe2.ScanMode;
import preset.PresetStore;
import probe.ProbeListener;

/**
 * The state of the scan as the UI sees it (AppState is the same class). Each image setting goes to the
 * probe that is connected: a Wi-Fi/app.probe session (setChannel(Channel)) through its setting of the
 * same key, a probe2 probe through the scan state ProbeListener holds. Getters read the probe's value
 * where it has one; without a probe the values are kept here, as are the settings that have no probe
 * side (display options, triplex, layout).
 */
public class AppSettings {

    /** The imaging mode the user picks. */
    public enum AppEvent {
        B, BM, Color, PDI, PW
    }

    /** The part of a triplex (colour box and PW) that is being acquired. */
    public enum ExamType {
        Color, PDI, PW
    }

    private static final String TAG = "AppSettings";

    /** Frames the cine keeps (100, 200, 500 or 1000; preference cine_loop_count). */
    public static int cineLoopCount = 100;
    /** Models app.probe2 drives (ProbeListener), by the name before the serial. */
    public static String[] primaryDevices = {"SX-1C", "SX-1CS", "SX-1CSS", "SX-2C", "SX-2CS", "SX-2CT", "SX-3C",
            "SX-4CS", "SX-5C", "SX-7T", "SX-8CT", "SX-8CX", "UX-1C", "UX-2D", "DW-X1", "WFP", "WLP", "WHP", "WMP", "WUP", "MX6",
            "MX9"};
    /** Models app.probe drives over Wi-Fi (ScanManager's routes), by the name before the serial. */
    public static String[] secondaryDevices = {"AS200", "EX-32", "SX-1CTS", "SL-6C", "SS-6C", "SL-7C", "SX-6C",
            "SH-1C", "SS-6H", "SH-2C", "SX-6CT", "SX-6CH", "WB-2", "SS-6CT", "SL-6P", "SL-5P", "SL-6H", "SL-7H",
            "DW-C1S", "DW-L1S", "DW-L2S", "SL-5HS", "E8200", "E8500", "XR-1C", "XR-2C", "SH-2P", "UL-1H", "UL-1HS",
            "SC-1C", "UX-8H", "XR-8C", "SH-3C", "SH-4C", "SL-3H", "UX-8HS", "UX-8L", "UX-2H", "UX-2L", "SH-2S",
            "UX-2CS", "SX-1CH", "SX-2CH", "SH-2R", "SX-6L", "RC-90", "SH-2CS", "US-2A", "UL-15", "SX-1PL", "UL-1E",
            "UW-1C"};

    private static Channel channel;
    private static boolean connected;
    private static String probeName = "";
    private static AppEvent mode = AppEvent.B;
    private static ExamType examType = ExamType.PW;
    private static boolean triplex;
    private static int gain = 60;
    private static int depth;
    private static int zoom;
    private static int focus;
    private static int dynamicRange = 70;
    private static boolean harmonic;
    private static int frequency;
    private static int persistence;
    private static int steerAngle;
    private static int colorGain;
    private static int colorPrf;
    private static int prf;
    private static int pwGain;
    private static int pwScale;
    private static int channelIndex;
    private static int wifiChannel;
    private static final int[] tgc = {127, 127, 127, 127, 127, 127, 127, 127};
    private static boolean prfAuto = true;
    private static boolean vesselFlow;
    private static boolean autoMeasure;
    private static boolean autoOptimize;
    private static boolean autoTrace;
    private static boolean colorInvert;
    private static boolean measureMagnify;
    private static boolean overlayShown;
    private static boolean sideBarShown;
    private static boolean needleEnabled;
    private static int needleState;
    private static int mapping;
    private static int layoutMode;
    private static boolean splitView;
    private static boolean singleView;
    private static boolean limited;
    private static int limitLevel;
    private static boolean actionEnabled;
    private static boolean angleLocked;
    private static boolean markEnabled;
    private static boolean compactMode;
    private static final List<ScanItem> sent = new ArrayList<>();

    private static Setting setting(Object key) {
        Channel c = channel;
        return c == null ? null : c.getSetting(key.toString());
    }

    private static ScanMode scanMode() {
        return ProbeListener.getInstance(null).getScanMode();
    }

    private static ProbeBase probe() {
        return ProbeListener.getInstance(null).getProbe();
    }

    /** Reads the settings kept between runs. */
    public static void load() {
        AppPreferences prefs = AppPreferences.getInstance(null);
        if (prefs != null) {
            cineLoopCount = prefs.getInt("cine_loop_count", cineLoopCount);
        }
    }

    /** Keeps the setting keys the probe reported while this run lasted. */
    public static void saveKeys(Set keys) {
        AppPreferences prefs = AppPreferences.getInstance(null);
        if (prefs != null) {
            StringBuilder text = new StringBuilder();
            for (Object key : keys) {
                text.append(text.length() > 0 ? "," : "").append(key);
            }
            prefs.putString("seen_keys", text.toString());
        }
    }

    /** Marks the settings of these keys pending again, so the session sends their values once more. */
    public static void sendPending(Set keys) {
        synchronized (sent) {
            sent.clear();
            for (Object key : keys) {
                Setting item = setting(key);
                if (item instanceof ScanItem) {
                    ((ScanItem) item).enable();
                    sent.add((ScanItem) item);
                }
            }
        }
    }

    /** Whether settings of the last sendPending are still waiting to go out. */
    public static boolean isSending() {
        synchronized (sent) {
            for (ScanItem item : sent) {
                if (item.isEnabled()) {
                    return true;
                }
            }
            sent.clear();
            return false;
        }
    }

    // ── connection and probe identity ──

    public static void setConnected(boolean on) {
        connected = on;
    }

    /** The app.probe session the settings go to. */
    public static void setChannel(Channel session) {
        channel = session;
    }

    public static boolean isProbeConnected() {
        ScanMode state = scanMode();
        return (connected && channel != null) || (state != null && state.isConnected());
    }

    /** No probe2 probe is attached: presets go to the app.probe session through these setters. */
    public static boolean isOffline() {
        return scanMode() == null;
    }

    /** The probe's full name: the session's label, or the probe2 probe's type; presets are kept under it. */
    public static String getDeviceName() {
        Channel c = channel;
        if (c != null && c.getInfo() != null) {
            return c.getInfo().getLabel();
        }
        ProbeBase p = probe();
        return p != null && p.getType() != null ? p.getType() : "";
    }

    /** The probe's name without its _PA part. */
    public static String getProbeName() {
        return probeName;
    }

    public static void setProbeName(String name) {
        probeName = name == null ? "" : name;
    }

    /** Heads (transducers) of the probe. */
    public static int getProbeCount() {
        Setting s = setting(Setting.SettingKey.TRANSDUCER);
        if (s instanceof BeamformerFrontEnd) {
            return ((BeamformerFrontEnd) s).getCount();
        }
        ProbeBase p = probe();
        return p == null ? 0 : p.isDualHead() ? 2 : 1;
    }

    /** Whether the probe runs on its built-in phased-array (PA) config. */
    public static boolean isPhasedArray() {
        Setting s = setting(Setting.SettingKey.BUILD_IN_PA);
        if (s instanceof ChainProcessor) {
            return ((ChainProcessor) s).isSelected();
        }
        ProbeBase p = probe();
        return p != null && p.getType() != null && p.getType().endsWith("_PAON");
    }

    public static boolean isBiopsySupported() {
        return setting(Setting.ImageFeature.BIOPSY_ENHANCE) != null;
    }

    public static boolean isSteeringEnabled() {
        return setting(Setting.ImageFeature.BIOPSY_ENHANCE) != null;
    }

    public static boolean isChannelEnabled() {
        return getProbeCount() > 1;
    }

    public static boolean isRangeAdjustable() {
        return isProbeConnected();
    }

    public static boolean isDepthAdjustable() {
        return isProbeConnected();
    }

    public static boolean isExtendedMode() {
        ProbeBase p = probe();
        return p != null && p.hasExtendedMode();
    }

    public static boolean isCompactMode() {
        return compactMode;
    }

    /** The probe's PW PRFs come in two sets of four (getPrfCount 8), the second one vessel flow's. */
    public static boolean isDualMode() {
        return getPrfCount() == 8;
    }

    /**
     * The probe config's depth limit (its channel config's threshold, which the HARMONIC item keeps as its
     * centre frequency with harmonic imaging off, MHz): above 4 for the linear arrays; 0 without one.
     */
    public static float getDepthLimit() {
        Setting s = setting(Setting.ImageFeature.HARMONIC);
        return s instanceof CompressorStage ? ((CompressorStage) s).valueAt(0) : 0;
    }

    /** The set of four the PW PRF is in: 1 while vessel flow runs on the second set, else 0. */
    public static int getCurrentLevel() {
        return getPrf() / 4;
    }

    public static boolean isLimited() {
        return limited;
    }

    public static int getLimitLevel() {
        return limitLevel;
    }

    /** A frame the probe's level does not allow was dropped. */
    public static void reportUnsupported() {
        Log.w(TAG, getProbeName() + " at level " + limitLevel + ": frame not shown");
    }

    /** A new scan: mode, triplex and kept values back to their defaults; the session stays. */
    public static void reset() {
        mode = AppEvent.B;
        examType = ExamType.PW;
        triplex = false;
        probeName = "";
        gain = 60;
        depth = 0;
        zoom = 0;
        focus = 0;
        dynamicRange = 70;
        harmonic = false;
        prfAuto = true;
        vesselFlow = false;
    }

    /** The bus is gone: as reset, and the session is dropped. */
    public static void reset(Context context) {
        reset();
        channel = null;
    }

    /** The current preset's values again, and a flat TGC. */
    public static void resetImage() {
        String name = getDeviceName();
        PresetStore presets = PresetStore.getInstance(null);
        applyPreset(presets.getModeConfig(name, presets.getDefaultMode(name)));
        for (int i = 0; i < tgc.length; i++) {
            setSeekValue(127, i);
        }
    }

    /** A preset's gain, zoom, focus, dynamic range (dr) and harmonic, each where the preset has it. */
    public static void applyPreset(JSONObject preset) {
        if (preset == null) {
            return;
        }
        if (preset.has("gain")) {
            setGain(preset.optInt("gain"));
        }
        if (preset.has("zoom")) {
            setZoom(preset.optInt("zoom"));
        }
        if (preset.has("focus")) {
            setFocus(preset.optInt("focus"));
        }
        if (preset.has("dr")) {
            setDynamicRange(preset.optInt("dr"));
        }
        if (preset.has("harmonic")) {
            setHarmonic(preset.optInt("harmonic") == 1);
        }
    }

    // ── run / freeze and modes ──

    public static void toggleFreeze() {
        Setting s = setting(Setting.SettingKey.LIVE);
        if (s instanceof LiveSwitch) {
            LiveSwitch live = (LiveSwitch) s;
            live.setDefaultState(!live.getDefaultState());
        }
        ProbeListener probes = ProbeListener.getInstance(null);
        if (probes.getScanMode() != null) {
            probes.setScanning(!probes.isScanning());
        }
    }

    public static AppEvent getMode() {
        return mode;
    }

    public static void setMode(AppEvent event) {
        mode = event;
        sendMode(event == AppEvent.B ? Setting.ScanMode.MODE_B : event == AppEvent.BM ? Setting.ScanMode.MODE_BM
                : event == AppEvent.Color ? Setting.ScanMode.MODE_BC : event == AppEvent.PDI ? Setting.ScanMode.MODE_BP
                : Setting.ScanMode.MODE_BD);
    }

    private static void sendMode(Setting.ScanMode scan) {
        Setting s = setting(Setting.SettingKey.MODE);
        if (s instanceof ModeSelectStage) {
            ((ModeSelectStage) s).setMode(scan.toString());
        }
        ScanMode state = scanMode();
        if (state != null) {
            // app.probe2's modes: 0 B, 1 M, 5 colour, 6 power, 7 PW
            state.setMode(scan == Setting.ScanMode.MODE_B ? 0 : scan == Setting.ScanMode.MODE_BM ? 1
                    : scan == Setting.ScanMode.MODE_BC ? 5 : scan == Setting.ScanMode.MODE_BP ? 6 : 7);
        }
    }

    public static ExamType getExamType() {
        return examType;
    }

    /** Acquires the given part of the triplex (AppState.selectMode is the same call). */
    public static void setExamType(ExamType type) {
        examType = type;
        sendMode(type == ExamType.Color ? Setting.ScanMode.MODE_BC : type == ExamType.PDI ? Setting.ScanMode.MODE_BP
                : Setting.ScanMode.MODE_BD);
    }

    public static void setTriplex(boolean on) {
        triplex = on;
    }

    /** The probe offers both colour and PW. */
    public static boolean isTriplexSupported() {
        Setting s = setting(Setting.SettingKey.MODE);
        if (!(s instanceof ModeSelectStage)) {
            return false;
        }
        List modes = Arrays.asList(((ModeSelectStage) s).getModes());
        return modes.contains(Setting.ScanMode.MODE_BC.toString()) && modes.contains(Setting.ScanMode.MODE_BD.toString());
    }

    /** A triplex is running. */
    public static boolean isExamActive() {
        return triplex;
    }

    /** The triplex has its colour box (it is entered from colour). */
    public static boolean isColorActive() {
        return triplex;
    }

    /** Run starts on colour and turns to PW after a moment, as a triplex does. */
    public static boolean isAutoPwEnabled() {
        return triplex;
    }

    public static boolean useCompositeView() {
        return triplex;
    }

    public static boolean useSingleView() {
        return singleView;
    }

    public static boolean isSplitView() {
        return splitView;
    }

    public static int getLayoutMode() {
        return layoutMode;
    }

    public static void setLayoutMode(int layout) {
        layoutMode = layout;
    }

    // ── B-mode image ──

    public static int getGain() {
        Setting s = setting(Setting.SettingKey.GAIN);
        if (s instanceof RangeControl) {
            return ((RangeControl) s).getCurrent();
        }
        ScanMode state = scanMode();
        return state instanceof DeviceState ? ((DeviceState) state).getGain() : gain;
    }

    public static void setGain(int value) {
        gain = value;
        Setting s = setting(Setting.SettingKey.GAIN);
        if (s instanceof RangeControl) {
            ((RangeControl) s).setCurrent(value);
        }
        ScanMode state = scanMode();
        if (state != null) {
            state.setGain(value);
        }
    }

    public static int getZoom() {
        Setting s = setting(Setting.SettingKey.ZOOM);
        return s instanceof ZoomCurve ? ((ZoomCurve) s).getDefaultIndex() : zoom;
    }

    public static void setZoom(int value) {
        zoom = value;
        Setting s = setting(Setting.SettingKey.ZOOM);
        if (s instanceof ZoomCurve) {
            ((ZoomCurve) s).setDefaultIndex(value);
        }
        ScanMode state = scanMode();
        if (state != null) {
            state.setZoom(value);
        }
    }

    /** An app.probe session's depth is its ZOOM curve's step (0 .. size - 1); a probe2 probe's its state's. */
    public static int getDepth() {
        Setting s = setting(Setting.SettingKey.ZOOM);
        if (s instanceof ZoomCurve) {
            return ((ZoomCurve) s).getDefaultIndex();
        }
        ScanMode state = scanMode();
        return state != null ? state.getDepth() : depth;
    }

    public static void setDepth(int value) {
        depth = value;
        Setting s = setting(Setting.SettingKey.ZOOM);
        if (s instanceof ZoomCurve) {
            ((ZoomCurve) s).setDefaultIndex(Math.max(0, Math.min(((ZoomCurve) s).size - 1, value)));
        }
        ScanMode state = scanMode();
        if (state != null) {
            state.setDepth(value);
        }
    }

    public static int getFocus() {
        Setting s = setting(Setting.ImageFeature.FOCUS);
        return s instanceof HarmonicStage ? ((HarmonicStage) s).getIndex() : focus;
    }

    public static void setFocus(int value) {
        focus = value;
        Setting s = setting(Setting.ImageFeature.FOCUS);
        if (s instanceof HarmonicStage) {
            ((HarmonicStage) s).setIndex(value);
        }
        ScanMode state = scanMode();
        if (state != null) {
            state.setFocus(value);
        }
    }

    public static int getDynamicRange() {
        Setting s = setting(Setting.ImageFeature.DYNAMIC_RANGE);
        return s instanceof BoundedSetting ? ((BoundedSetting) s).getPrimaryValue() : dynamicRange;
    }

    public static void setDynamicRange(int value) {
        dynamicRange = value;
        Setting s = setting(Setting.ImageFeature.DYNAMIC_RANGE);
        if (s instanceof BoundedSetting) {
            ((BoundedSetting) s).setPrimaryValue(value);
        }
        ScanMode state = scanMode();
        if (state instanceof app.probe2.BaseSettings) {
            ((app.probe2.BaseSettings) state).setDynamicRange(value);
        }
    }

    public static boolean isHarmonic() {
        Setting s = setting(Setting.ImageFeature.HARMONIC);
        if (s instanceof CompressorStage) {
            return ((CompressorStage) s).isActive();
        }
        ScanMode state = scanMode();
        return state instanceof app.probe2.BaseSettings ? ((app.probe2.BaseSettings) state).isHarmonic() : harmonic;
    }

    public static void setHarmonic(boolean on) {
        harmonic = on;
        Setting s = setting(Setting.ImageFeature.HARMONIC);
        if (s instanceof CompressorStage) {
            ((CompressorStage) s).setActive(on);
        }
        ScanMode state = scanMode();
        if (state instanceof app.probe2.BaseSettings) {
            ((app.probe2.BaseSettings) state).setHarmonic(on);
        }
    }

    public static int getFrequency() {
        return frequency;
    }

    /** Only a probe2 probe has a frequency: its command block's (Wi-Fi) and its USB request's B-mode byte. */
    public static void setFrequency(int value) {
        frequency = value;
        ScanMode state = scanMode();
        if (state instanceof DeviceState) {
            ((DeviceState) state).controlBlock.setFrequency(value);
            ((DeviceState) state).status.frequency = (byte) value;
        }
    }

    public static int getPersistence() {
        return persistence;
    }

    /** Only a probe2 USB probe has a persistence: its request's B-mode byte. */
    public static void setPersistence(int value) {
        persistence = value;
        ScanMode state = scanMode();
        if (state instanceof DeviceState) {
            ((DeviceState) state).status.persistence = (byte) value;
        }
    }

    /** The TGC slider of band index (0..7), 0..255. */
    public static int getTgc(int index) {
        Setting s = setting(Setting.ImageFeature.VGAIN);
        return s instanceof SteerChannel ? ((SteerChannel) s).getData()[index] : tgc[index];
    }

    /** A TGC slider moved: band index gets value. */
    public static void setSeekValue(int value, int index) {
        tgc[index] = value;
        Setting s = setting(Setting.ImageFeature.VGAIN);
        if (s instanceof SteerChannel) {
            ((SteerChannel) s).setValue(value, index);
        }
    }

    /** Flips the image left to right and back. */
    public static void nextMapping() {
        mapping = (mapping + 1) % 2;
    }

    /** 1 while the image is flipped left to right (the views draw the B image mirrored). */
    public static int getMapping() {
        return mapping;
    }

    public static boolean isAutoOptimize() {
        return autoOptimize;
    }

    public static void setAutoOptimize(boolean on) {
        autoOptimize = on;
    }

    // ── colour and PW ──

    public static int getColorGain() {
        Setting s = setting(Setting.ColorParam.COLOR_POWER_GAIN);
        return s instanceof RangeSetting ? ((RangeSetting) s).getActiveValue() : colorGain;
    }

    public static void setColorGain(int value) {
        colorGain = value;
        Setting s = setting(Setting.ColorParam.COLOR_POWER_GAIN);
        if (s instanceof RangeSetting) {
            ((RangeSetting) s).setValue(value);
        }
    }

    public static int getColorPrf() {
        Setting s = setting(Setting.ColorParam.COLOR_POWER_PRF);
        return s instanceof PowerRangeSetting ? ((PowerRangeSetting) s).getValue7() : colorPrf;
    }

    public static void setColorPrf(int value) {
        colorPrf = value;
        Setting s = setting(Setting.ColorParam.COLOR_POWER_PRF);
        if (s instanceof PowerRangeSetting) {
            ((PowerRangeSetting) s).setValue(value);
        }
    }

    public static boolean isColorInvert() {
        return colorInvert;
    }

    public static void setColorInvert(boolean on) {
        colorInvert = on;
    }

    /** The PW PRF step. */
    public static int getPrf() {
        Setting s = setting(Setting.PwParam.PW_PRF);
        return s instanceof PwDopplerParam ? ((PwDopplerParam) s).getCurrentTag() : prf;
    }

    public static void setPrf(int value) {
        prf = value;
        Setting s = setting(Setting.PwParam.PW_PRF);
        if (s instanceof PwDopplerParam) {
            ((PwDopplerParam) s).setCurrentTag(value);
        }
        ScanMode state = scanMode();
        if (state instanceof DeviceState) {
            ((DeviceState) state).setPrfHigh(value);
        }
    }

    /** PW PRF steps the probe offers. */
    public static int getPrfCount() {
        Setting s = setting(Setting.PwParam.PW_PRF);
        return s instanceof PwDopplerParam ? ((PwDopplerParam) s).getMaxTag() - ((PwDopplerParam) s).getMinTag() + 1 : 0;
    }

    public static void setPrfAuto(boolean on) {
        prfAuto = on;
    }

    public static void setVesselFlow(boolean on) {
        vesselFlow = on;
    }

    public static boolean isVesselFlow() {
        return vesselFlow;
    }

    public static void setAutoMeasure(boolean on) {
        autoMeasure = on;
    }

    public static int getPwGain() {
        Setting s = setting(Setting.PwParam.PW_GAIN);
        return s instanceof GainConfig ? ((GainConfig) s).getGain() : pwGain;
    }

    public static void setPwGain(int value) {
        pwGain = value;
        Setting s = setting(Setting.PwParam.PW_GAIN);
        if (s instanceof GainConfig) {
            ((GainConfig) s).setValue(value);
        }
    }

    public static int getPwScale() {
        return pwScale;
    }

    public static void setPwScale(int value) {
        pwScale = value;
    }

    /** The PW steering angle. */
    public static int getSteerAngle() {
        Setting s = setting(Setting.PwParam.PW_STEER);
        return s instanceof ValueList ? ((ValueList) s).getValue2() : steerAngle;
    }

    public static void setSteerAngle(int value) {
        steerAngle = value;
        Setting s = setting(Setting.PwParam.PW_STEER);
        if (s instanceof ValueList) {
            ((ValueList) s).setValue(value);
        }
    }

    // ── heads, Wi-Fi channel, needle ──

    /** The head (transducer) in use. */
    public static int getChannel() {
        Setting s = setting(Setting.SettingKey.TRANSDUCER);
        if (s instanceof BeamformerFrontEnd) {
            return ((BeamformerFrontEnd) s).getSelectedIndex();
        }
        ScanMode state = scanMode();
        return state instanceof DeviceState ? ((DeviceState) state).getChannel() : channelIndex;
    }

    public static void setChannel(int index) {
        channelIndex = index;
        Setting s = setting(Setting.SettingKey.TRANSDUCER);
        if (s instanceof BeamformerFrontEnd) {
            ((BeamformerFrontEnd) s).applyLevel(index);
        }
        ScanMode state = scanMode();
        if (state instanceof DeviceState) {
            ((DeviceState) state).setChannel(index);
        }
    }

    public static int getWifiChannel() {
        Setting s = setting(Setting.ProbeKey.WIFI_CHANNEL);
        return s instanceof ChannelSet ? ((ChannelSet) s).getValue3() : wifiChannel;
    }

    public static void setWifiChannel(int value) {
        wifiChannel = value;
        Setting s = setting(Setting.ProbeKey.WIFI_CHANNEL);
        if (s instanceof ChannelSet) {
            ((ChannelSet) s).setValue(value);
        }
    }

    /** Whether the probe's Wi-Fi module has 5 GHz channels. */
    public static boolean isDualBand() {
        Setting s = setting(Setting.ProbeKey.WIFI_CHANNEL);
        return s instanceof ChannelSet && ((ChannelSet) s).isDualBand();
    }

    public static boolean hasChannel36() {
        Setting s = setting(Setting.ProbeKey.WIFI_CHANNEL);
        return s instanceof ChannelSet && ((ChannelSet) s).isExtendedBand();
    }

    public static boolean isNeedleEnabled() {
        return needleEnabled;
    }

    /** The magnetic needle: its reading is switched on the probe with it. */
    public static void setNeedleEnabled(boolean on) {
        needleEnabled = on;
        Setting s = setting(Setting.SettingKey.MAGNETIC_READ);
        if (s instanceof ToggleSetting2) {
            ((ToggleSetting2) s).setValue(on);
        }
    }

    public static int getNeedleState() {
        return needleState;
    }

    // ── display options ──

    public static boolean isMeasureMagnify() {
        return measureMagnify;
    }

    public static void setMeasureMagnify(boolean on) {
        measureMagnify = on;
    }

    public static boolean isAutoTrace() {
        return autoTrace;
    }

    public static void setAutoTrace(boolean on) {
        autoTrace = on;
    }

    public static boolean isOverlayShown() {
        return overlayShown;
    }

    public static void setOverlayShown(boolean on) {
        overlayShown = on;
    }

    /** The side bar with the live thumbnail. */
    public static boolean isSideBarShown() {
        return sideBarShown;
    }

    public static void setSideBarShown(boolean on) {
        sideBarShown = on;
    }

    public static boolean isActionEnabled() {
        return actionEnabled;
    }

    public static boolean isAngleLocked() {
        return angleLocked;
    }

    public static boolean isMarkEnabled() {
        return markEnabled;
    }
}
