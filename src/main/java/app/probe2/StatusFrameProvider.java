/*
 * Scan state for a two-channel probe that adds channel switching on top of DeviceState. setChannel
 * queues five channel select packets, which buildPacket and readFrame append to what the base
 * class produces, in either the long 12-byte or the short 4-byte format. Incoming 512-byte frames
 * and 5A A5 headers report the device's mode. When that mode changes, applyMode switches the
 * DelegatingChannel held in settings and swaps in the pipeline and command builders from the new
 * channel's snapshot. Per-channel command frames are offered only on every fifth count.
 */
package app.probe2;

/**
 * Sends channel select packets, checks for probe change, encodes multiple commands.
 */
public class StatusFrameProvider extends DeviceState
{

    int channel;
    int pendingCount;

    /**
     * Only channel 0 or 1 is accepted; anything else is ignored. Each accepted call, even for the
     * same channel, restarts the count of five packets.
     */
    public void setChannel(int chan)
    {
        if (chan >= 0 && chan <= 1)
        {
            pendingCount = 5;
            this.channel = chan;
        }
    }

    @Override
    public byte[] encodeFirstChannel(int count)
    {
        // Counts not divisible by 5 give null. Otherwise the flip state follows the active
        // channel, and the builder still returns null when none of its values changed since its
        // last build.
        if (count % 5 != 0) return null;

        if (hasStatusSource())
        {
            int limit = ((DelegatingChannel)settings).active.getFlipLimit();
            primaryCommands.setFlipState(true, limit);
        }
        else
        {
            primaryCommands.setFlipState(false, 0);
        }
        if (usesLongFrames())
            return primaryCommands.buildLongFrame();
        else
            return primaryCommands.buildShortFrame();
    }

    @Override
    public byte[] encodeSecondChannel(int count)
    {
        if (count % 5 != 0) return null;

        if (hasStatusSource())
        {
            int limit = ((DelegatingChannel)settings).active.getFlipLimit();
            secondaryCommands.setFlipState(true, limit);
        }
        else
        {
            secondaryCommands.setFlipState(false, 0);
        }
        if (usesLongFrames())
            return secondaryCommands.buildLongFrame();
        else
            return secondaryCommands.buildShortFrame();
    }


    private byte[] buildFrame(int count)
    {
        if (usesLongFrames())
        {
            return buildDeviceFrame(count);
        }
        else
        {
            return buildStatusFrame(count);
        }
    }

    /**
     * settings must be a DelegatingChannel.
     */
    private boolean hasStatusSource()
    {
        return ((DelegatingChannel)settings).active.isFlipped();
    }

    /**
     * Builds the 12 byte channel select packet in the long frame format.
     *
     * @param offset frame counter
     * @return packet, or null if nothing is pending
     */
    private byte[] buildDeviceFrame(int offset)
    {
        if (pendingCount <= 0) return null;
        pendingCount--;

        byte[] sendFrame = {85, -86, -1, 0, 12, 0, 1, 0, 1, 0, 0, 0};

        // Only the low two bits of the channel are sent. Byte 5 is the checksum: for channel 1 the
        // bytes sum to 13, so byte 5 becomes (-13) & 0xFF = 243 and all 12 bytes total 0 modulo
        // 256.
        sendFrame[9] = (byte) (channel & 0x03);
        sendFrame[5] = 0;
        int sum = 0;
        for (int i = 0; i < 12; i++)
            sum += sendFrame[i];
        int val = (0 - sum) & 0xFF;
        sendFrame[5] = (byte) val;

        return sendFrame;
    }

    /**
     * The short format has no checksum; byte 2 holds the low two bits of the channel.
     */
    private byte[] buildStatusFrame(int offset)
    {
        if (pendingCount <= 0) return null;
        pendingCount--;

        byte[] sendFrame = {87, 117, 0, 0};
        sendFrame[2] = (byte) (channel & 0x03);

        return sendFrame;
    }


    @Override
    public byte[] buildPacket(int offset)
    {
        return ScanMode.concatBytes(super.buildPacket(offset), buildFrame(offset));
    }

    @Override
    public byte[] readFrame(int offset)
    {
        // The result is the base frame followed by any channel select packet. When both are
        // absent, it is an empty array rather than null.
        byte[] frame = super.readFrame(offset);
        int size = 0;
        if (frame != null) size = frame.length;
        byte[] ctrl = buildFrame(offset);
        if (ctrl != null) size += ctrl.length;
        byte[] result = new byte[size];
        if (frame != null) System.arraycopy(frame, 0, result, 0, frame.length);
        if (ctrl != null) System.arraycopy(ctrl, 0, result, size - ctrl.length, ctrl.length);

        return result;
    }

    @Override
    public void handleFrame(byte[] targetFrame)
    {
        // Only 512-byte frames carry the mode, read unsigned from byte 8. The listener is told
        // only when the mode differs from the last one seen, and the base handler runs in every
        // case.
        if (targetFrame.length == 512)
        {
            int oldMode = currentMode;
            currentMode = targetFrame[8] & 0xFF;
            if (oldMode != currentMode)
            {
                applyMode(currentMode);
                if (listener != null)
                    listener.onModeChanged(currentMode);
            }
        }

        super.handleFrame(targetFrame);
    }


    @Override
    public void handleHeader(byte[] newHeader)
    {
        if (newHeader.length >= 4)
        {
            // Probe response header 5A A5
            if (newHeader[0] == 90)
            {
                if (newHeader[1] == -91)
                {
                    int oldMode = currentMode;
                    // Mode is 1 when bit 0x40 of byte 2 is set and 0 otherwise.
                    currentMode = (newHeader[2]&0x40)==0 ? 0 : 1;
                    if (oldMode != currentMode)
                    {
                        applyMode(currentMode);
                        if (listener != null)
                            listener.onModeChanged(currentMode);
                    }
                }
            }
        }

        super.handleHeader(newHeader);
    }

    /**
     * Last mode reported by the device; it starts at 0.
     */
    protected int currentMode;

    protected synchronized void applyMode(int value)
    {
        currentMode = value;

        StatusFrameProvider ds = this;

        DelegatingChannel dp = (DelegatingChannel) ds.settings;
        dp.selectChannel(currentMode);

        // A fresh snapshot of the newly selected channel supplies the processing pipeline, index,
        // control block and command builders that replace this object's own.
        DeviceState nds = (DeviceState) dp.buildSnapshot();

        nds.setActive(true);
        ds.frameSize = nds.frameSize;
        ds.enhancer = nds.enhancer;
        ds.filter = nds.filter;
        ds.combiner = nds.combiner;
        ds.setIndex(nds.getIndex());
        ds.controlBlock = nds.controlBlock;

        // The primary builder's zoomB is carried over from the old builder into the new one; all
        // other values come from the snapshot.
        byte val2 = ds.primaryCommands.getZoomB();
        ds.primaryCommands = nds.primaryCommands;
        ds.primaryCommands.setZoomB(val2);
        ds.secondaryCommands = nds.secondaryCommands;

        // All three builders are marked dirty so that the next encode calls send complete frames
        // for the new channel.
        ds.controlBlock.setDirty(true);
        ds.primaryCommands.setDirty(true);
        ds.secondaryCommands.setDirty(true);

        DeviceBase cp = (DeviceBase) ds.settings;
        // These checks read the inherited mode field, not currentMode. They switch the feature off
        // on the snapshot nds when the probe's flag for that mode is not set.
        if (mode == 5 || mode == 6)
        {
            if (!cp.featureFlags.modeFiveSixEnabled)
                nds.setFeatureEnabled(false);
        }
        else if (mode == 7)
        {
            if (!cp.featureFlags.modeSevenEnabled)
                nds.setFeatureEnabled(false);
        }
    }

}
