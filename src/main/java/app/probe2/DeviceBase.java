package app.probe2;

import app.channel.ChannelStore;
import app.settings.RecordViewer;

/**
 * A probe head, or a device made of heads (DelegatingChannel), that builds DeviceState scan states.
 * A head's type is the model part of its name ("SX-1CA 5" is "SX-1CA") until a device sets its own
 * with setTypeCode. The values below are what a head keeps when set, else 0, false or null (no
 * head in the code gives its own); a device forwards them to its active head.
 */
public abstract class DeviceBase extends ProbeBase {

    /**
     * Whether scan modes 5 and 6, and 7, keep their feature when a device switches heads.
     */
    public static class FeatureFlags {
        public boolean modeFiveSixEnabled;
        public boolean modeSevenEnabled;
    }

    public ScanParams params;
    /** The device this head belongs to (DelegatingChannel.selectChannel sets it), or null. */
    protected DeviceBase owner;
    public final FeatureFlags featureFlags = new FeatureFlags();
    protected int headOffset, tailOffset, startLevel, peakLevel, minLevel, level, span, slotValue, offset;
    protected int indexValue, baseLevel, volume, pan, cursor, remaining, frameCount, chunk, slot, code;
    protected boolean muted, looping;

    public DeviceBase(String modelCode) {
        super(modelCode);
        params = scanParams;
        int space = modelCode.indexOf(" ");
        setTypeCode(space < 0 ? modelCode : modelCode.substring(0, space));
    }

    /**
     * Takes the scan tables a table probe holds in the given mode (WxpProbe: 0 its linear head, 1 its
     * convex head).
     */
    protected void useTable(ProbeBase table, int mode) {
        table.setMode(mode);
        scanParams = params = table.scanParams;
        tableParams = table.tableParams;
    }

    /**
     * A copy of this device on the same heads; devices with heads of their own override it.
     */
    public DeviceBase duplicate() {
        return this;
    }

    /**
     * A DeviceState over a frame buffer of lineCount blocks, with this head's processing chain and its
     * depth at the middle line.
     */
    @Override
    public ScanMode buildSnapshot() {
        DeviceState state = new DeviceState();
        state.frameSize = createImageProcessor();
        state.filter = createFrameFilter();
        state.combiner = createOutputStage();
        state.enhancer = getParameters();
        state.settings = this;
        state.setIndex(getDefaultRange());
        state.setDepth(scanParams.lineCount / 2);
        return state;
    }

    public FrameBuffer createImageProcessor() {
        return new FrameBuffer(scanParams.lineCount, 0);
    }

    public ChainFilter createFrameFilter() {
        return null;
    }

    public FrameCombiner createOutputStage() {
        return null;
    }

    public Object getParameters() {
        return null;
    }

    public int getDefaultRange() {
        return 0;
    }

    /**
     * A flipped head is mounted the other way round: its depths are sent mirrored against
     * getFlipLimit.
     */
    public boolean isFlipped() {
        return false;
    }

    public int getFlipLimit() {
        return scanParams.lineCount;
    }

    public DeviceBase getOwner() { return owner; }
    public void setHeadOffset(int i) { headOffset = i; }
    public void setTailOffset(int i) { tailOffset = i; }
    public int getStartLevel() { return startLevel; }
    public void setStartLevel(int i) { startLevel = i; }
    public float getPeakLevel() { return peakLevel; }
    public void setPeakLevel(int i) { peakLevel = i; }
    public boolean isEnabled() { return false; }
    public int getMinLevel() { return minLevel; }
    public void setMinLevel(int i) { minLevel = i; }
    public int getCount() { return 0; }
    public float getLevelAt(int i) { return level; }
    public void setLevelAt(int i) { level = i; }
    public int getSpan() { return span; }
    public void setSpan(int i) { span = i; }
    public void setHeight(int i) { scanParams.sampleCount = i; }
    public boolean isLocked() { return false; }
    public int getSlotValue(int i) { return slotValue; }
    public void setSlotValue(int i) { slotValue = i; }
    public int getOffset() { return offset; }
    public void setOffset(int i) { offset = i; }
    public float getScaledLevel(int i) { return 0; }
    public int getIndexValue(int i) { return indexValue; }
    public void setIndexValue(int i) { indexValue = i; }
    public float getMeasure() { return 0; }
    public int getBaseLevel() { return baseLevel; }
    public void setBaseLevel(int i) { baseLevel = i; }
    public int getTotal() { return 0; }
    public int getOrder() { return 0; }
    public float getRatio() { return 0; }
    public int getIndex() { return 0; }
    public int getBias() { return 0; }
    public float getBlend(int i, int i1) { return 0; }
    public float getGainAt(int i) { return 0; }
    public float getNoise() { return 0; }
    public int getDelay(int i) { return 0; }
    public int getDepth() { return 0; }
    public int getOffsetAt(int i) { return 0; }
    public int getCapacity() { return 0; }
    public int getStride(int i) { return 0; }
    public int getPhase() { return 0; }
    public ChannelStore getTable() { return ChannelStore.getInstance(); }
    public void setMuted(boolean b) { muted = b; }
    public void setVolume(int i) { volume = i; }
    public boolean isActive() { return false; }
    public void setPan(int i) { pan = i; }
    public void setLooping(boolean b) { looping = b; }
    public int getRepeat() { return 0; }
    public int getHold() { return 0; }
    public int getDecay() { return 0; }
    public int getAttack() { return 0; }
    public int getRelease() { return 0; }
    public int getSustain() { return 0; }
    public int getTone() { return 0; }
    public int getPitch() { return 0; }
    public int getFilter() { return 0; }
    public int getResonance() { return 0; }
    public RecordViewer getSource() { return null; }
    public int getLatency() { return 0; }
    public FrameCombiner getSink() { return null; }
    public int getBuffered() { return 0; }
    public FrameBuffer getClock() { return null; }
    public int getMarker() { return 0; }
    public boolean isSeeking() { return false; }
    public int getCursor() { return cursor; }
    public void setCursor(int i) { cursor = i; }
    public int getRemaining() { return remaining; }
    public void setRemaining(int i) { remaining = i; }
    public int getFrameCount() { return frameCount; }
    public void setFrameCount(int i) { frameCount = i; }
    public int getChunk() { return chunk; }
    public void setChunk(int i) { chunk = i; }
    public int getSlot() { return slot; }
    public void setSlot(int i) { slot = i; }
    public int getCode(byte b) { return code; }
    public void setCode(int i) { code = i; }
}
