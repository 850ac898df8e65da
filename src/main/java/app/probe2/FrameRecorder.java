/*
 * Drives a probe head over USB: buildPaFrame turns gain, rate, status, region, footer and the
 * smoothed level table into a 512-byte request returned through readFrame, and onData turns each
 * data response into a DataSet, or RawData in mode 1, for the observer. onControl reads control
 * responses and keeps the running and paused flags in step with the device, alongside setRunning,
 * toggleRunning and the detach listener. buildPaFrame keeps the phase and harmonic code it sent in
 * currentPhase and currentCode, moving the older values to lastPhase and previousCode, which
 * onData uses when decoding.
 */
package app.probe2;

import java.util.Arrays;
import java.util.Date;

import app.data.DataSet;
import app.data.Packet;
import app.data.RawData;
import imaging.Device;
import app.usb.UsbAccess;

/**
 * Turns control settings into 512-byte request frames for the USB worker and turns the worker's
 * responses into data sets for the observer. The block counts used in buildPaFrame and onData must
 * agree.
 */
public class FrameRecorder
    extends DeviceState implements probe.ChannelControl
{
    /**
     * Response size in 512-byte blocks: modes 0 and 1 expect primaryBlocks only, other modes
     * primaryBlocks + secondaryBlocks; buildPaFrame gives the worker this count and onData splits
     * responses with the same values.
     */
    protected int primaryBlocks = 128;
    protected int secondaryBlocks = 32;
    protected boolean reversed;
    protected int refIndex;
    /**
     * Phase of the latest request and of the one before; onData's compound step reads lastPhase.
     */
    protected int lastPhase = 0;
    protected int currentPhase = 0;
    private byte previousCode = 0;
    private byte currentCode = 0;
    /**
     * Set on the plain half of the harmonic alternation; onData then, when a combiner exists,
     * decodes the frame with previousCode and emits nothing for it.
     */
    private boolean flipped = false;
    protected int channelIndex = 0;
    protected UsbLink worker = null;
    boolean running = false;
    protected int rate = 2;
    /**
     * Kept within 30..105 by the gain setters and mapped to 0..127 in the request.
     */
    protected int gain = 80;
    protected byte[] smoothedLevels = new byte[128];
    /**
     * Set when the device sent a stop command, so the next start command only clears it instead of
     * restarting.
     */
    protected boolean paused = false;
    final int bufferSize = 0x200;
    protected FrameListener listener;

    @Override
    public void setPaused(boolean b) {
        super.setPaused(b);
        this.paused = b;
    }

    /** The cardiac preset scans aligned: the aligned peak table and the aligned frame period. */
    @Override
    public void setCardiacMode(boolean cardiac) {
        this.align = cardiac;
    }

    /**
     * Registers with the UsbAccess singleton so a detach stops the worker; the listener removes
     * itself on detach.
     */
    public FrameRecorder() {
        this.listener = new FrameListener();
        UsbAccess.getInstance(null).addListener(this.listener);
    }

    @Override
    public byte[] buildPaFrame(int packetIndex) {
        int currentMode = this.getMode();
        UsbLink link;
        int blockCount;
        // Only modes 0 and 1 omit the secondary blocks; the worker receives the total before each
        // request, so a mode change applies from the next frame.
        if (currentMode != 0 && currentMode != 1) {
            link = this.worker;
            blockCount = this.primaryBlocks + this.secondaryBlocks;
        } else {
            link = this.worker;
            blockCount = this.primaryBlocks;
        }
        link.setBlockCount(blockCount);
        // The head's frame mode for this mode and alignment becomes the worker's poll interval;
        // settings must be a ProbeHeadUnit.
        int frameMode = ((ProbeHeadUnit) this.settings).getFrameMode(currentMode, this.isAlign());
        this.worker.setPollInterval(frameMode);

        byte[] fr = new byte[this.bufferSize];
        fr[0] = 0x55;
        fr[1] = -86;
        boolean running = this.isRunning();

        // Running flag
        fr[2] = (byte) (running ? 0x01 : 0);

        // Rate index
        int refLevel = getRate();
        fr[3] = (byte) (refLevel & 0xff);

        // Gain, mapped from 30..105 to 0..127
        int gain = getGain();
        int min = Math.max(Math.min(gain, 105),30);
        // Clamped to 30..105, then shifted, scaled and rounded: gain 80 gives 50 / 75 * 127 + 0.5
        // = 85.17, sent as 85; 30 gives 0 and 105 gives 127.
        fr[4] = (byte) (Math.max(Math.min((int)((min - 0x1e) / 75.0F * 127.0F + 0.5F),0x7f),0) & 0xff);

        fr[5] = 0;
        fr[6] = 0;
        fr[7] = 0;

        // Header start
        fr[0x08] = 0x55;
        fr[0x09] = -86;

        fr[0x0a] = this.status.getFocus();
        fr[0x0b] = 0;
        fr[0x0c] = (byte) (this.status.getDynamicRange() & 0xff);
        fr[0x0d] = this.status.getFrequency();
        fr[0x0e] = this.status.getCompound();
        fr[0x0f] = this.status.getEnhance();
        fr[0x10] = this.status.getPersistence();
        fr[0x11] = this.status.getContrast();
        fr[0x12] = this.status.getSpeckle();

        // Bytes 0x13 and 0x14 are chosen by mode: mode 7 without isSupportedUnset sends 0, mode 0
        // with the harmonic value's high bit set alternates by packet, and every other case uses a
        // compound source or 0.
        if (this.getMode() == 7 && !((ProbeHeadUnit) this.settings).isSupportedUnset()) {
            fr[0x13] = 0;
            this.lastPhase = 0;
        } else if (this.getMode() == 0 && (this.status.getHarmonic() & 0x80) != 0) {
            // Alternate between plain and harmonic frames
            int phase = (packetIndex % 2);
            // The old phase and code are saved before being overwritten because onData works with
            // the previous request's values; even packets send 0 and set flipped, odd packets send
            // 7 and the code from encodeLevel.
            this.lastPhase = this.currentPhase;
            if (phase == 0) {
                fr[0x13] = 0;
                this.currentPhase = 0;
                this.flipped = true;
                fr[0x14] = 0;
            } else {
                fr[0x13] = 7;
                this.currentPhase = 7;
                this.flipped = false;
                byte ref = this.status.getHarmonic();
                this.previousCode = this.currentCode;
                fr[0x14] = this.currentCode = this.encodeLevel(ref);
            }
        } else {
            byte source = 0;
            if (this.status.getCompound() != 0) {
                // Compound scanning cycles through three phases by packet index, so packet 7 uses
                // phase 1; the unit supplies the source byte and the signal filter the phase
                // onData later reads as lastPhase.
                int phase = (packetIndex % 3);
                ProbeHeadUnit unit = this.getDevice();
                source = unit.selectSource(phase);
                fr[0x14] = 0;
                this.lastPhase = this.currentPhase;
                this.currentPhase = this.getSignalFilter().getSlot(phase);
            } else {
                fr[0x14] = 0;
                source = 0;
                this.lastPhase = 0;
            }
            fr[0x13] = source;
            this.flipped = false;
        }

        fr[0x15] = 0;
        fr[0x16] = 0;
        fr[0x17] = 0;

        // 0 for modes 0 and 1, 2 for mode 7, 1 otherwise
        byte diff = (getMode() == 0)
            ||(getMode() == 1)?
            (byte)0x00:(getMode() != 7? (byte)0x01:(byte)0x02);
        fr[0x3c] = diff;
        fr[0x3d] = diff;
        fr[0x3e] = diff;
        fr[0x3f] = diff;

        // Region block
        fr[0x20] = 0x55;
        fr[0x21] = -86;

        // The region top is reduced by 4 with a floor of 0 and the bottom raised by 32 with a cap
        // of 255: top 10 and bottom 230 are sent as 6 and 255.
        int top = this.region.getTop() & 0xff;
        int bottom = this.region.getBottom();
        byte track = (byte)(top - 4 > 0? top - 4:0);
        int sector = bottom + 32 >= 255?255: bottom + 32;
        fr[0x22] = (byte) track;
        fr[0x23] = (byte) sector;

        fr[0x24] = this.region.getPrf();
        fr[0x25] = this.region.getWallFilter();
        fr[0x26] = this.region.getSteer();
        fr[0x27] = (byte) (this.region.getGain() + 30);

        // When reversed, left and right are mirrored about refIndex and swapped: with refIndex
        // 128, left 20 and right 100 are sent as 27 and 107.
        if (this.reversed) {
            int left = ((byte) this.refIndex & 0xff) - 1 - (this.region.getRight() & 0xff);
            int right = ((byte) this.refIndex & 0xff) - 1 - (this.region.getLeft() & 0xff);

            fr[0x28] = (byte) (left & 0xff);
            fr[0x29] = (byte) (right & 0xff);
        }
        else {
            fr[0x28] = this.region.getLeft();
            fr[0x29] = this.region.getRight();
        }

        fr[0x2a] = this.region.getPersistence();
        fr[0x2b] = this.region.getThreshold();

        // Footer block
        fr[0x40] = 0x55;
        fr[0x41] = -86;

        if (this.reversed)
            fr[0x42] = (byte)((byte) this.refIndex - 1 - footer.getLine());
        else
            fr[0x42] = footer.getLine();

        fr[0x43] = footer.getGateDepth();
        fr[0x44] = footer.getGateSize();
        fr[0x45] = footer.getPrf();
        fr[0x46] = footer.getWallFilter();

        fr[0x47] = footer.getSteer();
        fr[0x48] = (byte) (footer.getGain() + 30);
        fr[0x49] = footer.getBaseline();

        for (int i = 0; i < 128; i++) {
            fr[i + 128] = this.smoothedLevels[i];
        }

        return fr;
    }

    // Maps a flagged level to the index of the nearest step (only the first six steps are considered)
    private byte encodeLevel(byte level) {
        int[] steps = new int[] {
                0,
                7,
                12,
                16,
                20,
                25,
                30,
                35 };

        int best = 0;
        byte code;
        // Levels without the high bit encode as 0; otherwise the low seven bits are compared with
        // steps 0..5 and a tie keeps the lower index, so 0x8E, which is 14 and equally close to 12
        // and 16, encodes as 2.
        if ((level & 0x80) == 0) {
            code = 0;
        }
        else {
            level &= 0x7f;
            int bestDistance = level - steps[0];
            for (int i = 1; i < 6; i++){
                int step = steps[i];
                int distance = level - step;
                if (distance < 0) {
                    distance = -distance;
                }

                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = i;
                }

            }
            int masked = ((int) best) & 0xff;
            code = (byte) masked;
        }
        return code;
    }

    /**
     * The USB request goes alone (UsbLink writes it as one 512-byte block).
     */
    @Override
    public byte[] readFrame(int tick) {
        return buildPaFrame(tick);
    }

    @Override
    public void stop() {
        if (this.worker != null) {
            this.worker.stop();
        }
    }

    @Override
    public void start() {
        if (this.worker == null) {
            this.worker = new UsbLink(this);
            this.worker.start2();
        }
    }

    /**
     * The worker's streaming state follows when a worker exists, and onControl(null) only reports
     * the new state to the observer.
     */
    @Override
    public void setRunning(boolean b) {
        this.running = (boolean) b;
        UsbLink link = this.worker;
        if (link != null) {
            link.setStreaming(b);
        }
        this.onControl(null);
    }

    @Override
    public int getRate() {
        return this.rate;
    }

    @Override
    public int getGain() {
        return this.gain;
    }

    @Override
    public boolean isRunning() {
        return this.running;
    }

    @Override
    public boolean isCapturing() {
        return this.worker != null? this.worker.isConnected():false;
    }

    /**
     * After the base table is built, its eight curve points become 128 levels by linear steps and
     * smoothing, for bytes 128..255 of the request.
     */
    @Override
    public void buildLevelTable(int index, int bias) {
        super.buildLevelTable(index, bias);
        float[] temp = new float[128];
        int sum = 0;
        int tailIdx = 0;
        // Interpolate 18 levels between each pair of curve points
        while (tailIdx < 7){
            // Seven segments of 18 steps fill entries 0..125, each clamped to 0..255: points 0 and
            // 36 give 0, 2, 4 up to 34; entries 126 and 127 then take point 7.
            float level = this.grayMap.points[tailIdx];
            tailIdx++;
            float diff = this.grayMap.points[tailIdx] - level;
            diff /= 18f;
            for (int m = 0; m < 18; m++) {
                float val = m * diff + level;
                if(val > 255)
                    val = 255;
                else if(val < 0)
                    val = 0;
                temp[sum] = val;
                sum++;
            }
        }
        while (sum < 128){
            temp[sum] = this.grayMap.points[7];
            sum++;
        }
        float[] copy = new float[128];

        // Two passes of a three-point moving average
        int pass;
        for(pass = 0; pass < 2; ++pass) {
            int idx;
            for(idx = 0; idx < 128; ++idx) {
                copy[idx] = temp[idx];
            }

            // Only entries 1..126 are averaged, from a copy of the previous pass, so the two end
            // entries keep their values.
            for(idx = 1; idx < 127; ++idx) {
                int prev = idx - 1;
                temp[idx] = (copy[prev] + copy[idx] + copy[idx + 1]) / 3.0f;
            }
        }

        for (int i = 0; i < 128; i++) {
            smoothedLevels[i] = (byte)(((int) temp[i]) & 0xff);
        }
    }

    @Override
    public void increaseGain() {
        // Steps stop at the 30..105 limits, and setGain runs even when the value did not change,
        // so settings receives it again.
        if (this.gain < 105) {
            ++this.gain;
        }
        this.setGain(this.gain);
    }

    @Override
    public void decreaseGain() {
        int next;
        if (this.gain > 0x1e) {
            next = this.gain - 1;
            this.gain = next;
        }
        this.setGain(this.gain);
    }

    @Override
    public void setGain(int gain) {
        if (gain >= 30) {
            if (gain <= 105) {
                this.gain = gain;
            }
        }
        this.settings.applyGain(gain);
    }


    public void setReversed(boolean reversed, int index) {
        this.reversed = reversed;
        this.refIndex = index;
    }

    /**
     * Indexes outside divisors are ignored. This keeps the zoomTable and divisors lookups in onData
     * in range.
     */
    @Override
    public void setRate(int i) {
        if (i >= 0 && i <= this.settings.scanParams.divisors.length - 1) {
            this.rate = i;
            this.settings.applyRate(i);
        }
    }

    public void setBlockCounts(int primary, int secondary) {
        this.primaryBlocks = primary;
        this.secondaryBlocks = secondary;
    }

    @Override
    public void toggleRunning() {
        // The worker is called without a null check, so start must have created it first.
        boolean next = true ^ this.running;
        this.running = next;
        this.worker.setStreaming(next);
        this.onControl(null);
    }

    @Override
    public void onData(byte[] response) {
        byte[] rawBlocks = null;
        byte[] phaseBlocks;
        int level = 0;
        // Responses are ignored while stopped and when shorter than the primary part, e.g. under
        // 65536 bytes with 128 blocks.
        if (!this.running) {
            return;
        }

        int primaryLength = this.primaryBlocks * 0x200;
        if (0x200 * this.primaryBlocks > response.length) {
            return;
        }

        byte[] primaryBlocks = new byte[primaryLength];
        System.arraycopy(response, 0, primaryBlocks, 0, primaryLength);

        // Bytes beyond the primary part mean secondary blocks follow; the response must then hold
        // all secondaryBlocks * 512 of them, or arraycopy throws IndexOutOfBoundsException.
        if (response.length > 0 + primaryLength) {
            phaseBlocks = new byte[0x200 * this.secondaryBlocks];
            System.arraycopy(response, primaryLength, phaseBlocks, 0, phaseBlocks.length);
        }
        else {
            phaseBlocks = null;
        }

        if (phaseBlocks != null) {
            for (int block = 0; block < this.secondaryBlocks; block++) {
                Arrays.copyOfRange(phaseBlocks, 0x200 * block, 0x200 * (block + 1));
            }
        }

        if (this.filter != null) {
            primaryBlocks = this.filter.apply(primaryBlocks);
        }

        Packet packet = new Packet();
        packet.data = primaryBlocks;

        int item = this.getMode();
        // Mode 7 uses the combiner only when the head reports isSupportedUnset, matching the mode
        // 7 branch of buildPaFrame.
        boolean canCombine = item == 7? ((ProbeHeadUnit) this.settings).isSupportedUnset():true;

        if (canCombine && this.combiner != null) {
            // A frame from the plain half of a harmonic pair goes to decode with the table level
            // for previousCode and is not emitted; other frames get compound processing with
            // lastPhase when compounding is on.
            if (this.flipped) {
                float scaled = this.getTable().getLevel(this.previousCode);
                this.combiner.decode(primaryBlocks, (int) scaled, this.rate);
            }
            else {
                if (this.status.getCompound() != 0) {
                    int phase = this.lastPhase;
                    int rateIndex = this.getRate();
                    primaryBlocks = this.combiner.process(primaryBlocks, phase, rateIndex);
                    packet.compoundPhase = phase;
                }
                rawBlocks = primaryBlocks;
            }
            if (rawBlocks == null) {
                return;
            }
            primaryBlocks = rawBlocks;
        }

        DataSet previous = null;
        // Modes other than 0 and 1 need secondary blocks and build color (5), power (6) or
        // spectrum (7) sets from them, dropping the frame in any other mode; modes 0 and 1 drop
        // responses that carry secondary blocks.
        if (item != 0
                && item != 1) {
            if (phaseBlocks == null) {
                return;
            }

            if (5 == this.getMode()) {
                previous = this.buildColorSet(phaseBlocks, primaryBlocks);
            }
            else {
                if (6 == this.getMode()) {
                    previous = this.buildPowerSet(phaseBlocks, primaryBlocks);
                }
                else {
                    if (7 != this.getMode()) {
                        return;
                    }

                    previous = this.buildSpectrumSet(phaseBlocks);

                }
            }
        }
        else {
            if (phaseBlocks != null) {
                return;
            }

            DataSet created = new DataSet();
            // With flag bit 0x80 set and an active combiner, the packet level comes from the
            // combiner; otherwise it stays 0.
            if ((this.getFlags() & 0x80) != 0) {
                FrameCombiner comb = this.combiner;
                if (comb != null && comb.isActive()) {
                    level = this.combiner.getLevel();
                }
            }

            previous = created;
        }

        // DelegatingChannel.selectChannel assigns the owner field of its active head; when
        // getOwner yields null the settings head itself supplies the type and model codes.
        ProbeBase device = ((DeviceBase) this.settings).getOwner();

        if (device == null) {
            device = this.settings;
        }

        previous.collectTime = new Date();
        previous.deviceId = device.typeCode;
        previous.probeName = device.modelCode;

        previous.label = this.settings.getLabel();

        // the raw lines, laid out and placed as the head's table gives (describe)
        this.describe(packet, packet.data);
        packet.valid = true;
        packet.level = level;
        packet.serial = this.settings.getSerial();
        packet.model = this.settings.getModel();
        packet.offsetX = this.settings.scanParams.offsetX;
        packet.offsetY = this.settings.scanParams.offsetY;
        packet.spacing = this.settings.scanParams.spacing;
        packet.gain = this.getGain();
        packet.rateValue = this.settings.scanParams.zoomTable[this.getRate()];
        packet.rateStep = this.settings.scanParams.divisors[this.getRate()];
        packet.scale = this.settings.getScale(this.getRate());

        packet.seq = this.getSeq();
        packet.align = this.isAlign();
        packet.channelValue = this.getTable().settings.channelValues[this.getChannel()];
        packet.offset = this.getOffset();
        packet.phase = this.getPhase();
        packet.peakSettings = this.isAlign()? this.getTable().settings.alignedPeak:this.getTable().settings.defaultPeak;

        if (device.scanParams.lineCount > 0) {
            // An image is rendered and the set emitted only when lineCount * sampleCount equals
            // the primary data length, such as 128 lines of 512 samples for 65536 bytes; otherwise
            // nothing reaches the observer.
            if (device.scanParams.sampleCount > 0 && device.scanParams.lineCount * device.scanParams.sampleCount == primaryBlocks.length) {
                Device converter = Device.getInstance();
                converter.setOffset(packet.offset);
                converter.setIndex(this.getIndex());
                packet.image = converter.render(primaryBlocks, device.scanParams.lineCount, device.scanParams.sampleCount);
                previous.data.put("b_data", packet);
                // In mode 1 the observer gets RawData built from the set and getRaw, and only when
                // that is non-null; both paths also require running to still be set.
                if (this.mode == 1) {
                    RawData raw = RawData.withBmLine(previous, this.getRaw());
                    if (raw != null && this.observer != null && this.running) {
                        this.observer.onFrame(raw);
                    }
                }
                else {
                    if (this.observer != null && this.running) {
                        this.observer.onFrame(previous);
                    }
                }
            }
        }
    }

    @Override
    public void onControl(byte[] response) {
        byte command = 0;
        if (response != null) {
            // A command is read only from responses starting with 0x5A 0xA5; anything else leaves
            // command 0 and changes no flags.
            if (response[0] == 90 && response[1] == -91) {
                command = response[2];
            }

            // A start command while stopped only clears a pending pause when one is set, and
            // otherwise starts running; a stop command while running marks paused and stops.
            if (command == 1 && !this.running) {
                if (this.paused) {
                    this.paused = false;
                }
                else {
                    this.setRunning(true);
                }
            }
            else if (command == 2 && this.running) {
                this.paused = true;
                this.setRunning(false);
            }
        }

        if (this.observer != null) {
            this.observer.onRunningChanged(this.running);
        }
    }

    public ProbeHeadUnit getDevice() {
        return (ProbeHeadUnit) this.settings;
    }

    class FrameListener implements UsbAccess.Listener{
        protected FrameListener() {
        }

        /**
         * Detach stops the worker, unregisters this listener and clears paused, so after
         * reattaching the next start command starts running.
         */
        @Override
        public void onDetached() {
            FrameRecorder.this.stop();
            UsbAccess.getInstance(null).removeListener(FrameRecorder.this.listener);
            FrameRecorder.this.setPaused(false);
        }

        @Override
        public void onAttached() {
        }
    }

}
