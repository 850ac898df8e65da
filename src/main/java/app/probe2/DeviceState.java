package app.probe2;

import org.json.JSONException;
import org.json.JSONObject;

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
     * Feeds the image stream to frameSize and hands on every frame it completes.
     */
    public void handleFrame(byte[] data) {
        if (frameSize == null) {
            return;
        }
        int state = frameSize.feedData(data);
        while (state != 0) {
            if (state >= 2) {
                DataSet frame = new DataSet();
                frame.data.put("b_data", frameSize.getActiveData());
                frameCount++;
                if (observer != null) {
                    observer.onFrame(frame);
                }
            }
            state = frameSize.feedData(new byte[0]);
        }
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
        return concatBytes(out, usesLongFrames() ? controlBlock.buildShortPacket() : controlBlock.buildLongPacket());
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
        primaryCommands.setGainA((byte) gain);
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
