package app.probe2;

import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChannelStore;
import app.data.BModeData;
import app.data.DataSet;

/**
 * The scan state of a device, and the host its link feeds: sendCommand carries the image stream
 * (onData, handleFrame: frameSize reassembles it and each whole frame goes to the observer),
 * writeData carries status (onControl, handleHeader), readFrame returns the commands due at a tick
 * (the primary and secondary command frames and the control block, each sent once per change).
 * frameSize, filter, combiner, enhancer and index make the processing chain that a dual-head device
 * copies from its active head's state.
 */
public class DeviceState extends ScanMode {

    /**
     * Receives each whole frame and the running state.
     */
    public interface Observer {
        void onFrame(DataSet frame);

        void onRunningChanged(boolean running);
    }

    /** The B-mode settings of a USB request (bytes 0x0A..0x12). */
    public static class Status {
        public byte focus, frequency, compound, enhance, persistence, contrast, speckle, harmonic;
        public int dynamicRange;

        public byte getFocus() { return focus; }
        public int getDynamicRange() { return dynamicRange; }
        public byte getFrequency() { return frequency; }
        public byte getCompound() { return compound; }
        public byte getEnhance() { return enhance; }
        public byte getPersistence() { return persistence; }
        public byte getContrast() { return contrast; }
        public byte getSpeckle() { return speckle; }
        /** Bit 7 turns harmonic imaging on; the low bits are its level. */
        public byte getHarmonic() { return harmonic; }
    }

    /** The colour box of a USB request (bytes 0x22..0x2B): lines left..right, samples top..bottom. */
    public static class Region {
        public byte top, prf, wallFilter, steer, left, right, persistence, threshold;
        public int bottom, gain;

        public byte getTop() { return top; }
        public int getBottom() { return bottom; }
        public byte getPrf() { return prf; }
        public byte getWallFilter() { return wallFilter; }
        public byte getSteer() { return steer; }
        public int getGain() { return gain; }
        public byte getLeft() { return left; }
        public byte getRight() { return right; }
        public byte getPersistence() { return persistence; }
        public byte getThreshold() { return threshold; }
    }

    /** The PW gate of a USB request (bytes 0x42..0x49); its line is also the M-mode line. */
    public static class Footer {
        public byte line, gateDepth, gateSize, prf, wallFilter, steer, baseline;
        public int gain;

        public byte getLine() { return line; }
        public byte getGateDepth() { return gateDepth; }
        public byte getGateSize() { return gateSize; }
        public byte getPrf() { return prf; }
        public byte getWallFilter() { return wallFilter; }
        public byte getSteer() { return steer; }
        public int getGain() { return gain; }
        public byte getBaseline() { return baseline; }
    }

    /** Eight gray levels (0..255) at even steps of the echo level; buildLevelTable fills them. */
    public static class GrayMap {
        public float[] points = new float[8];
    }

    public final Status status = new Status();
    public final Region region = new Region();
    public final Footer footer = new Footer();
    public final GrayMap grayMap = new GrayMap();
    public boolean align;
    protected int channel;
    protected boolean running;
    /** Starts where FrameRecorder (the USB probe's state) starts: the first commands send it. */
    protected int gain = 80;
    protected int seq;
    public ChainFilter filter;
    public FrameCombiner combiner;
    public Object enhancer;
    protected int index;
    public ProbeListener listener;
    public Observer observer;
    public CommandFrameBuilder primaryCommands = new CommandFrameBuilder();
    public CommandFrameBuilder secondaryCommands = new CommandFrameBuilder();
    public CommandBuilder controlBlock = new CommandBuilder();
    protected boolean active;
    protected boolean featureEnabled = true;
    protected boolean linked;
    protected int frameCount;

    public DeviceState() {
        primaryCommands.setGainA((byte) gain);
    }

    public void setConnection(ProbeListener connection) {
        this.connection = connection;
    }

    @Override
    public void setOutputEnabled(boolean enabled) {
        super.setOutputEnabled(enabled);
        linked = enabled;
    }

    @Override
    public boolean isConnected() {
        return linked;
    }

    @Override
    public void sendCommand(byte[] data) {
        onData(data);
    }

    @Override
    public void writeData(byte[] data) {
        onControl(data);
    }

    public void onData(byte[] data) {
        handleFrame(data);
    }

    public void onControl(byte[] data) {
        handleHeader(data);
    }

    /**
     * Feeds the image stream to frameSize and hands on every frame it completes (b_data: describe).
     */
    public void handleFrame(byte[] data) {
        if (frameSize == null) {
            return;
        }
        int state = frameSize.feedData(data);
        while (state != 0) {
            if (state >= 2) {
                DataSet frame = new DataSet();
                byte[] image = frameSize.getActiveData();
                frame.data.put("b_data", describe(new BModeData(), filter != null ? filter.apply(image) : image));
                frameCount++;
                if (observer != null) {
                    observer.onFrame(frame);
                }
            }
            state = frameSize.feedData(new byte[0]);
        }
    }

    /**
     * Fills b with a frame's lines (data[line * samples + sample]) and what the probe's table gives at the
     * zoom level scanned: lines and samples, radius (minDepth, mm; 100000 flat) and angle (rate, radians),
     * the sampling clock scaleFactor / divisor (Hz), the depth (zoomTable, mm) and the gray map (lookupTable).
     */
    public BModeData describe(BModeData b, byte[] lines) {
        ScanParams table = settings.scanParams;
        int zoom = getRate();
        b.data = lines;
        b.width = table.lineCount;
        b.height = table.sampleCount;
        b.baseOffset = table.minDepth;
        b.baseSpan = table.rate;
        b.zoomStep = zoom;
        b.zoomWeight = table.zoomTable[zoom];
        b.zoomLevel = table.divisors[zoom] > 0 ? table.scaleFactor / table.divisors[zoom] : 0;
        b.scale = settings.getScale(zoom);
        b.gain = getGain();
        if (table.lookupTable != null) {
            b.grayMap = new int[table.lookupTable.length];
            for (int i = 0; i < b.grayMap.length; i++) {
                b.grayMap[i] = table.lookupTable[i] & 255;
            }
        }
        return b;
    }

    /**
     * Status from the probe; subclasses read the formats they know.
     */
    public void handleHeader(byte[] header) {
    }

    @Override
    public byte[] readFrame(int tick) {
        return commands(tick);
    }

    public byte[] buildPacket(int tick) {
        return commands(tick);
    }

    private byte[] commands(int tick) {
        byte[] out = concatBytes(buildPaFrame(tick), encodeSecondChannel(tick));
        return concatBytes(out, usesLongFrames() ? controlBlock.buildLongPacket() : controlBlock.buildShortPacket());
    }

    protected byte[] buildPaFrame(int tick) {
        return encodeFirstChannel(tick);
    }

    public byte[] encodeFirstChannel(int tick) {
        return usesLongFrames() ? primaryCommands.buildLongFrame() : primaryCommands.buildShortFrame();
    }

    public byte[] encodeSecondChannel(int tick) {
        return usesLongFrames() ? secondaryCommands.buildLongFrame() : secondaryCommands.buildShortFrame();
    }

    /**
     * The 24-byte 55 AA FF 00 forms go to a probe attached over USB, the short forms to the others.
     */
    public boolean usesLongFrames() {
        return settings != null && settings.isAttached();
    }

    @Override
    public void applySettings(JSONObject json) {
        applyPaConfig(json);
    }

    /**
     * Applies a preset's optional gain, zoom and focus.
     */
    public void applyPaConfig(JSONObject json) {
        try {
            if (!json.isNull("gain")) {
                setGain(json.getInt("gain"));
            }
            if (!json.isNull("zoom")) {
                setZoom(json.getInt("zoom"));
            }
            if (!json.isNull("focus")) {
                setFocus(json.getInt("focus"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDepth(int line) {
        super.setDepth(line);
        primaryCommands.setDepthA((byte) depth);
    }

    @Override
    public void setGain(int gain) {
        this.gain = gain;
        primaryCommands.setGainA((byte) gain);
    }

    public int getGain() {
        return gain;
    }

    public void increaseGain() {
        setGain(getGain() + 1);
    }

    public void decreaseGain() {
        setGain(getGain() - 1);
    }

    /**
     * The zoom level (0..3) a state with a zoom table scans at; this one keeps its zoom in the
     * command frames (setZoom) and reads it back from there.
     */
    public int getRate() {
        return primaryCommands.getZoomA() & 3;
    }

    public void setRate(int rate) {
        setZoom(rate);
    }

    /**
     * Fills the gray map from power curve number index (CurveTables.curveForIndex), raised by bias.
     */
    public void buildLevelTable(int index, int bias) {
        byte[] curve = CurveTables.getInstance().curveForIndex(index);
        for (int i = 0; i < grayMap.points.length; i++) {
            grayMap.points[i] = Math.max(0, Math.min(255, (curve[i * 255 / 7] & 255) + bias));
        }
    }

    /** Live (running) or frozen. */
    public void setRunning(boolean running) {
        this.running = running;
    }

    public boolean isRunning() {
        return running;
    }

    public void toggleRunning() {
        setRunning(!isRunning());
    }

    /** A state that a probe's own freeze button pauses keeps its flag; this one has none. */
    public void setPaused(boolean paused) {
    }

    public boolean isCapturing() {
        return isConnected();
    }

    /** The compounding filter, which keeps each compound phase's frames under their slot. */
    public FrameCombiner getSignalFilter() {
        return combiner;
    }

    public boolean isAlign() {
        return align;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /** Bit 7 set while harmonic imaging is on. */
    public int getFlags() {
        return status.getHarmonic();
    }

    /** Numbers the frames as they are built. */
    public int getSeq() {
        return seq++;
    }

    /** The M-mode line, the PW gate's line. */
    public int getRaw() {
        return footer.getLine() & 255;
    }

    public ChannelStore getTable() {
        return settings instanceof DeviceBase ? ((DeviceBase) settings).getTable() : ChannelStore.getInstance();
    }

    public int getOffset() {
        return settings instanceof DeviceBase ? ((DeviceBase) settings).getOffset() : 0;
    }

    public int getPhase() {
        return settings instanceof DeviceBase ? ((DeviceBase) settings).getPhase() : 0;
    }

    /** The colour frame (phase blocks) of a mode 5 response. */
    public DataSet buildColorSet(byte[] phase, byte[] image) {
        return phaseSet("color_data", phase);
    }

    public DataSet buildPowerSet(byte[] phase, byte[] image) {
        return phaseSet("power_data", phase);
    }

    public DataSet buildSpectrumSet(byte[] phase) {
        return phaseSet("pw_data", phase);
    }

    private DataSet phaseSet(String key, byte[] phase) {
        DataSet set = new DataSet();
        set.data.put(key, phase);
        return set;
    }

    @Override
    public void setZoom(int zoom) {
        primaryCommands.setZoomA((byte) zoom);
    }

    @Override
    public void setFocus(int focus) {
        controlBlock.setFocusValue((byte) focus);
    }

    public void setPrfHigh(int prf) {
        controlBlock.setFrequency(prf);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setFeatureEnabled(boolean enabled) {
        this.featureEnabled = enabled;
    }

    @Override
    public int getFrameCount() {
        return frameCount;
    }

    @Override
    public int getLineCount() {
        return settings.scanParams.lineCount;
    }

    /**
     * A new session sends its whole state with the first commands.
     */
    @Override
    public void open() {
        primaryCommands.setDirty(true);
        secondaryCommands.setDirty(true);
        controlBlock.setDirty(true);
    }

    @Override
    public void prepare() {
    }

    @Override
    public void close() {
        setOutputEnabled(false);
    }
}
