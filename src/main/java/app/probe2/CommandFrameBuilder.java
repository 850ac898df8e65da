/*
 * Holds one set of command values (mode, two gains, two zooms, three depths, frame index and
 * channel index) and packs them into a 16-byte short frame or a 24-byte long frame. Every setter
 * stores its value and raises the dirty flag. Each build method returns null while the flag is
 * down and lowers it when it builds, so a value that is set once is sent once. setFlipState
 * chooses, before a build, whether depthB and depthC are sent as given or mirrored against
 * depthLimit. Both frames carry a one-byte checksum chosen so that all their bytes sum to zero
 * modulo 256.
 */
package app.probe2;

/**
 * Encodes multiple instances of commands for sending in one frame.
 * Used for short and long frames.
 */
public class CommandFrameBuilder
{


    private byte depthC;
    private byte depthB;
    private byte depthA;
    private byte channelIndex;
    private byte gainB;
    private byte zoomA;
    private byte zoomB;
    private byte gainA;
    private byte frameIndex;
    private byte mode;
    /**
     * Set by every value setter and by setDirty, and cleared by whichever build method runs, so
     * two builds in a row give a frame and then null.
     */
    private boolean dirty;
    boolean flip;
    int depthLimit;

    /**
     * Changes only how depths are encoded and leaves the dirty flag alone, so calling it on its
     * own produces no new frame.
     */
    public void setFlipState(boolean flip, int depth)
    {
        this.flip = flip;
        this.depthLimit = depth;
    }

    public byte getGainB()
    {
        return gainB;
    }

    public byte getDepthA()
    {
        return depthA;
    }

    public byte getDepthC()
    {
        return depthC;
    }

    public byte getDepthB()
    {
        return depthB;
    }

    public byte getZoomB()
    {
        return zoomB;
    }

    public byte getFrameIndex()
    {
        return frameIndex;
    }

    public byte getMode()
    {
        return mode;
    }

    public byte getZoomA()
    {
        return zoomA;
    }

    public byte getGainA()
    {
        return gainA;
    }


    public byte getChannelIndex()
    {
        return channelIndex;
    }

    public byte[] buildShortFrame()
    {
        if (!dirty) return null;
        dirty = false;
        byte[] sendArray = new byte[16];
        sendArray[0] = 88;
        sendArray[1] = -123;
        sendArray[2] = 0;
        sendArray[3] = 0;
        sendArray[4] = mode;
        sendArray[5] = gainA;
        sendArray[6] = gainB;
        sendArray[7] = zoomA;
        sendArray[8] = zoomB;
        sendArray[9] = depthA;
        sendArray[10] = frameIndex;
        sendArray[11] = channelIndex;

        // When flipped, each depth is mirrored as (depthLimit & 0xFF) - 1 - depth, and the two are
        // written in the opposite order: depthLimit 128 with depthC 10 puts 117 in byte 12, and
        // depthB 20 puts 107 in byte 13. Unflipped, byte 12 holds depthB and byte 13 holds depthC.
        if (flip)
        {
            int depthScaled = (depthLimit & 0xFF) - 1;
            depthScaled = depthScaled - (depthC & 0xFF);
            int depthScaled2 = (depthLimit & 0xFF) - 1;
            depthScaled2 = depthScaled2 - (depthB & 0xFF);

            sendArray[12] = (byte) (depthScaled & 0xFF);
            sendArray[13] = (byte) (depthScaled2 & 0xFF);
        } else
        {
            sendArray[12] = depthB;
            sendArray[13] = depthC;
        }

        sendArray[14] = 0;
        sendArray[15] = 0;

        // Byte 15 is still 0 when it is summed, so storing the negated sum there makes all 16
        // bytes add to 0 modulo 256; a sum of 300 gives (-300) & 0xFF = 212.
        int sum = 0;
        for (int k = 0; k <= 15; k++)
        {
            sum = sum + (sendArray[k] & 0xFF);
        }
        int i2 = (0 - sum & 0xFF) & 0xFF;
        sendArray[15] = (byte) i2;

        StringBuffer buf = new StringBuffer();
        for (int j = 0; j < 16; j++)
        {
            buf.append("  " + sendArray[j]);
        }

        return sendArray;
    }

    public byte[] buildLongFrame()
    {
        if (!dirty) return null;
        dirty = false;

        byte[] sendFrame = new byte[24];
        sendFrame[0] = 85;
        sendFrame[1] = -86;
        sendFrame[2] = -1;
        sendFrame[3] = 0;

        // Byte 4 is 24, the length of this frame.
        sendFrame[4] = 24;
        sendFrame[5] = 0;
        sendFrame[6] = 32;
        sendFrame[7] = 0;
        sendFrame[8] = mode;

        sendFrame[9] = gainA;
        sendFrame[10] = gainB;

        sendFrame[11] = zoomA;
        sendFrame[12] = zoomB;

        sendFrame[13] = depthA;

        sendFrame[14] = frameIndex;

        sendFrame[15] = channelIndex;

        if (flip)
        {
            int depthScaled = (depthLimit & 0xFF) - 1;
            depthScaled = depthScaled - (depthC & 0xFF);
            int depthScaled2 = (depthLimit & 0xFF) - 1;
            depthScaled2 = depthScaled2 - (depthB & 0xFF);

            sendFrame[16] = (byte) (depthScaled & 0xFF);
            sendFrame[17] = (byte) (depthScaled2 & 0xFF);
        } else
        {
            sendFrame[16] = depthB;
            sendFrame[17] = depthC;
        }

        sendFrame[18] = 0;
        sendFrame[19] = 0;
        sendFrame[20] = 0;
        sendFrame[21] = 0;
        sendFrame[22] = 0;
        sendFrame[23] = 0;

        // Byte 5 is the checksum slot and must be zero before summing. The bytes are added as
        // signed values, which gives the same result modulo 256 as unsigned ones, so after (-sum)
        // & 0xFF is stored the 24 bytes total 0 modulo 256.
        sendFrame[5] = 0;
        int sum = 0;
        for (int k = 0; k < 24; k++)
            sum += sendFrame[k];
        int val = (0 - sum) & 0xFF;
        sendFrame[5] = (byte) val;

        return sendFrame;
    }


    /**
     * Each setter below stores the raw byte and marks the builder dirty even when the value is
     * unchanged.
     */
    public void setGainB(byte gainB)
    {
        this.gainB = gainB;
        dirty = true;
    }

    public void setDepthA(byte depthA)
    {
        this.depthA = depthA;
        dirty = true;
    }

    public void setDepthC(byte depth)
    {
        this.depthC = depth;
        dirty = true;
    }

    public void setDepthB(byte depth)
    {
        this.depthB = depth;
        dirty = true;
    }


    public void setZoomB(byte zoomB)
    {
        this.zoomB = zoomB;
        dirty = true;
    }

    public void setFrameIndex(byte frameIndex)
    {
        this.frameIndex = frameIndex;
        dirty = true;
    }

    public void setMode(byte mode)
    {
        this.mode = mode;
        dirty = true;
    }

    public void setZoomA(byte zoomA)
    {
        this.zoomA = zoomA;
        dirty = true;
    }

    public void setGainA(byte gainA)
    {
        this.gainA = gainA;
        dirty = true;
    }


    public void setChannelIndex(byte channelIndex)
    {
        this.channelIndex = channelIndex;
        dirty = true;
    }


    /**
     * Lets a caller force the next build to send the current values without changing any of them,
     * or suppress that build.
     */
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }



}
