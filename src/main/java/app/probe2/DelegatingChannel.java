/*
 * Presents two DeviceBase heads, primary and secondary, as one device by forwarding almost every
 * getter and setter to whichever head selectChannel made active. selectChannel also makes the
 * wrapper that head's owner and copies the head's scanParams, settings and tableParams into the
 * wrapper, so code holding the wrapper sees the active side's parameters. useTable hands one table
 * to both heads and then repeats the selection to refresh those copied references. buildSnapshot
 * wraps the active head's snapshot in a StatusFrameProvider whose settings point back at the
 * wrapper.
 */
package app.probe2;

import app.channel.ChannelStore;
import app.settings.RecordViewer;

public abstract class DelegatingChannel
    extends DeviceBase
{
    /**
     * The two heads the wrapper switches between; useTable calls into both, so both must be set
     * before it runs.
     */
    protected DeviceBase primary;
    protected DeviceBase secondary;
    /**
     * Last index given to selectChannel: 0 chooses primary and any other value chooses secondary;
     * useTable replays it.
     */
    protected int selector;
    /**
     * Every forwarder except getLabel dereferences this without a check, so calling one before
     * selectChannel has found a non-null head throws NullPointerException.
     */
    public DeviceBase active;

    public DelegatingChannel(String hex) {
        super(hex);
    }

    /**
     * Each override from here on passes its arguments straight to active and returns its result
     * unchanged, so reads and writes land on the currently selected head; after selectChannel
     * switches heads, the same calls see the other head's values.
     */
    @Override
    public void setHeadOffset(int i) {
        this.active.setHeadOffset(i);
    }

    @Override
    public void setTailOffset(int i) {
        this.active.setTailOffset(i);
    }

    @Override
    public int getStartLevel() {
        return this.active.getStartLevel();
    }

    @Override
    public void setStartLevel(int i) {
        this.active.setStartLevel(i);
    }

    @Override
    public String getLabel() {
        // The base label is fetched first and used only when no head is active, which makes this
        // the one forwarder that works before selectChannel.
        String temp = super.getLabel();
        return this.active != null? this.active.getLabel():temp;
    }

    @Override
    public float getPeakLevel() {
        return this.active.getPeakLevel();
    }

    @Override
    public void setPeakLevel(int i) {
        this.active.setPeakLevel(i);
    }

    @Override
    public boolean isEnabled() {
        return this.active.isEnabled();
    }

    @Override
    public int getMinLevel() {
        return this.active.getMinLevel();
    }

    @Override
    public void setMinLevel(int i) {
        this.active.setMinLevel(i);
    }

    @Override
    public int getCount() {
        return this.active.getCount();
    }

    @Override
    public float getLevelAt(int i) {
        return this.active.getLevelAt(i);
    }

    @Override
    public void setLevelAt(int i) {
        this.active.setLevelAt(i);
    }

    @Override
    public int getSpan() {
        return this.active.getSpan();
    }

    @Override
    public void setSpan(int i) {
        this.active.setSpan(i);
    }

    @Override
    public int getWidth() {
        return this.active.getWidth();
    }

    @Override
    public int getHeight() {
        return this.active.getHeight();
    }

    @Override
    public void setHeight(int i) {
        this.active.setHeight(i);
    }

    @Override
    public boolean isLocked() {
        return this.active.isLocked();
    }

    @Override
    public int getSlotValue(int i) {
        return this.active.getSlotValue(i);
    }

    @Override
    public void setSlotValue(int i) {
        this.active.setSlotValue(i);
    }

    @Override
    public int getOffset() {
        return this.active.getOffset();
    }

    @Override
    public void setOffset(int i) {
        this.active.setOffset(i);
    }

    @Override
    public float getScaledLevel(int i) {
        return this.active.getScaledLevel(i);
    }

    @Override
    public int getIndexValue(int i) {
        return this.active.getIndexValue(i);
    }

    @Override
    public void setIndexValue(int i) {
        this.active.setIndexValue(i);
    }

    @Override
    public float getMeasure() {
        return this.active.getMeasure();
    }

    @Override
    public int getBaseLevel() {
        return this.active.getBaseLevel();
    }

    @Override
    public void setBaseLevel(int i) {
        this.active.setBaseLevel(i);
    }

    @Override
    public int getTotal() {
        return this.active.getTotal();
    }

    public void selectChannel(int i) {
        // Example: selectChannel(1) stores 1 and picks secondary; selectChannel(0) picks primary.
        this.selector = i;
        this.active = this.selector == 0? this.primary : this.secondary;
        DeviceBase ac = this.active;
        // When the chosen head is null, active becomes null and the previously copied scanParams,
        // settings and tableParams stay as they were.
        if(ac != null){
            // After this block the wrapper is the head's owner, and both objects share the same
            // scanParams, settings and tableParams references.
            ac.owner = this;
            this.scanParams = ac.scanParams;
            this.settings = ac.settings;
            this.tableParams = ac.tableParams;
        }
    }

    /**
     * A head made of two sides (PA off and on) is one array: both sides take the table.
     */
    @Override
    protected void useTable(ProbeBase table, int mode) {
        // Both heads receive the same table and mode, including the inactive one; the selection is
        // then replayed so the wrapper's copied parameter references are read again from the
        // active head after useTable has run on it.
        primary.useTable(table, mode);
        secondary.useTable(table, mode);
        selectChannel(selector);
    }

    @Override
    public int getOrder() {
        return this.active.getOrder();
    }

    @Override
    public float getRatio() {
        return this.active.getRatio();
    }

    @Override
    public int getIndex() {
        return this.active.getIndex();
    }

    @Override
    public int getBias() {
        return this.active.getBias();
    }

    @Override
    public float getBlend(int i, int i1) {
        return this.active.getBlend(i, i1);
    }

    @Override
    public float getGainAt(int i) {
        return this.active.getGainAt(i);
    }

    @Override
    public float getNoise() {
        return this.active.getNoise();
    }

    @Override
    public int getDelay(int i) {
        return this.active.getDelay(i);
    }

    @Override
    public int getDepth() {
        return this.active.getDepth();
    }

    @Override
    public int getOffsetAt(int i) {
        return this.active.getOffsetAt(i);
    }

    @Override
    public int getCapacity() {
        return this.active.getCapacity();
    }

    @Override
    public int getStride(int i) {
        return this.active.getStride(i);
    }

    @Override
    public int getPhase() {
        return this.active.getPhase();
    }

    @Override
    public ChannelStore getTable() {
        return this.active.getTable();
    }

    @Override
    public void setMuted(boolean b) {
        this.active.setMuted(b);
    }

    @Override
    public void setVolume(int i) {
        this.active.setVolume(i);
    }

    @Override
    public boolean isActive() {
        return this.active.isActive();
    }

    @Override
    public void setPan(int i) {
        this.active.setPan(i);
    }

    @Override
    public void setLooping(boolean b) {
        this.active.setLooping(b);
    }

    @Override
    public int getRepeat() {
        return this.active.getRepeat();
    }

    @Override
    public int getHold() {
        return this.active.getHold();
    }

    @Override
    public int getDecay() {
        return this.active.getDecay();
    }

    @Override
    public int getAttack() {
        return this.active.getAttack();
    }

    @Override
    public int getRelease() {
        return this.active.getRelease();
    }

    @Override
    public int getSustain() {
        return this.active.getSustain();
    }

    @Override
    public int getTone() {
        return this.active.getTone();
    }

    @Override
    public int getPitch() {
        return this.active.getPitch();
    }

    @Override
    public int getFilter() {
        return this.active.getFilter();
    }

    @Override
    public int getResonance() {
        return this.active.getResonance();
    }

    @Override
    public RecordViewer getSource() {
        return this.active.getSource();
    }

    @Override
    public ScanMode buildSnapshot() {
        // The provider, not the active head's own snapshot, is the result: it takes that
        // snapshot's frame size, filter, combiner, enhancer and index, but its settings are the
        // wrapper.
        StatusFrameProvider provider = new StatusFrameProvider();

        // The connection and filter chain exist only when the device supports elastography. Otherwise
        // the provider has no connection.
        boolean supported = this.supportsElastography();
        if (supported) {
            ProbeConnection conn = new ProbeConnection(provider);
            conn.addFilter(new ChainFilter());
            provider.setConnection(conn);
        }

        // The cast requires the active head's buildSnapshot to return a DeviceState, otherwise
        // ClassCastException is thrown.
        DeviceState snapshot = (DeviceState) this.active.buildSnapshot();
        provider.frameSize = snapshot.frameSize;
        provider.filter = snapshot.filter;
        provider.combiner = snapshot.combiner;
        provider.enhancer = snapshot.enhancer;
        provider.setIndex(snapshot.getIndex());
        // With the wrapper as settings, the provider's later settings calls pass through these
        // forwarders and so reach whichever head is selected at the time of each call.
        provider.settings = this;
        // Depth is half the active head's line count by integer division: 128 lines give 64, 127
        // give 63.
        provider.setDepth(this.active.scanParams.lineCount / 2);

        return provider;
    }

    @Override
    public int getLatency() {
        return this.active.getLatency();
    }

    @Override
    public FrameCombiner getSink() {
        return this.active.getSink();
    }

    @Override
    public int getBuffered() {
        return this.active.getBuffered();
    }

    @Override
    public FrameBuffer getClock() {
        return this.active.getClock();
    }

    @Override
    public int getMarker() {
        return this.active.getMarker();
    }

    @Override
    public boolean isSeeking() {
        return this.active.isSeeking();
    }

    @Override
    public int getCursor() {
        return this.active.getCursor();
    }

    @Override
    public void setCursor(int i) {
        this.active.setCursor(i);
    }

    @Override
    public int getRemaining() {
        return this.active.getRemaining();
    }

    @Override
    public void setRemaining(int i) {
        this.active.setRemaining(i);
    }

    @Override
    public int getFrameCount() {
        return this.active.getFrameCount();
    }

    @Override
    public void setFrameCount(int i) {
        this.active.setFrameCount(i);
    }

    @Override
    public int getChunk() {
        return this.active.getChunk();
    }

    @Override
    public void setChunk(int i) {
        this.active.setChunk(i);
    }

    @Override
    public int getSlot() {
        return this.active.getSlot();
    }

    @Override
    public void setSlot(int i) {
        this.active.setSlot(i);
    }

    @Override
    public int getCode(byte b) {
        return this.active.getCode(b);
    }

    @Override
    public void setCode(int i) {
        this.active.setCode(i);
    }
}
