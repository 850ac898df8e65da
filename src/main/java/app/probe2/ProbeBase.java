package app.probe2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A table-driven probe: its model code, type code, scan tables and the per-exam presets it holds, the
 * capabilities the UI asks about, and the scan state (buildSnapshot) a link feeds.
 */
public abstract class ProbeBase {

    /**
     * Told of each probe's presets as the probe sets them.
     */
    public interface PresetCallback {
        void onSettingChanged(String type, JSONObject presets);
    }

    private static PresetCallback callback;

    public String modelCode;
    public String typeCode;
    public ScanParams scanParams = new ScanParams();
    public ScanParams2 tableParams = new ScanParams2();
    /** Per-exam presets, e.g. {"thyroid":{"gain":80,"zoom":3}}. */
    public JSONObject settings;
    public int mode;
    /** The serial number of an attached probe, where its link reads one. */
    public String serial;

    public ProbeBase(String modelCode) {
        this.modelCode = modelCode;
    }

    public static void registerCallback(PresetCallback presetCallback) {
        callback = presetCallback;
    }

    /**
     * Field of view, in radians, of a flat array of the given width on the 100000 radius that the
     * linear tables give as minDepth.
     */
    public static float computeAngle(float width) {
        return width / 100000.0f;
    }

    public void setTypeCode(String code) {
        this.typeCode = code;
    }

    public String getLabel() {
        return typeCode;
    }

    /**
     * The type the presets are kept under.
     */
    public String getType() {
        return getLabel();
    }

    /**
     * Reads the single-quoted JSON of the exam presets. A stray quote before a closing brace
     * ("'zoom':2,'}") is dropped first. The registered callback hears the presets.
     */
    public void setPresets(String json) {
        try {
            settings = new JSONObject(json.replace(",'}", "}"));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        if (callback != null) {
            callback.onSettingChanged(getType(), settings);
        }
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * A ProbeSettings over a frame buffer of lineCount blocks, its depth at the middle line.
     */
    public ScanMode buildSnapshot() {
        ProbeSettings state = new ProbeSettings();
        state.frameSize = new FrameBuffer(scanParams.lineCount, 0);
        state.settings = this;
        state.setDepth(scanParams.lineCount / 2);
        return state;
    }

    public String getSerial() {
        return serial;
    }

    public String getModel() {
        return modelCode;
    }

    /**
     * Told of the gain a scan state sets; a probe whose tables follow the gain overrides it.
     */
    public void applyGain(int gain) {
    }

    /**
     * Told of the zoom level a scan state sets; a probe whose tables follow it overrides it.
     */
    public void applyRate(int zoom) {
    }

    /**
     * Millimetres per sample at zoom level i: that level's depth over the samples of a line.
     */
    public float getScale(int i) {
        return (float) scanParams.zoomTable[i] / scanParams.sampleCount;
    }

    public int getWidth() {
        return scanParams.lineCount;
    }

    public int getHeight() {
        return scanParams.sampleCount;
    }

    public float getValue1() {
        return tableParams.lowerBound;
    }

    public float getValue2() {
        return tableParams.upperBound;
    }

    public boolean supportsFreeze() { return false; }
    public boolean supportsZoomArea() { return false; }
    public boolean supportsTissue() { return false; }
    public boolean supportsMMode() { return false; }
    public boolean supportsSteer() { return false; }
    public boolean supportsDualMode() { return false; }
    public boolean supportsDoppler() { return false; }
    public boolean supportsElastography() { return false; }
    public boolean supportsDualChannel() { return false; }
    public boolean supportsBatch() { return false; }
    public boolean isSupported() { return false; }
    public boolean isStreaming() { return false; }
    public boolean hasExtendedMode() { return false; }
    public boolean usesDataLink() { return false; }
    public boolean isDualHead() { return false; }
    public boolean isDual() { return false; }
    public boolean hasExtraChannel() { return false; }
    public boolean hasSecondaryChannel() { return false; }
    public boolean isReady() { return false; }
    public boolean isAttached() { return false; }
}
