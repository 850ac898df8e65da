/*
 * Splits one incoming frame into two channel blocks, runs each block through its own FrameCombiner
 * and joins the two outputs back into one frame. configure must run first, because it creates both
 * sub-combiners with the block sizes and the shared filter settings. processSigned then gives the
 * first sizeA * depth2 bytes to channel A and the next sizeB * depth2 bytes to channel B.
 */
package app.probe2;

/**
 * Decoder for Dual Probe Frame. Combines two channel stream in to one frame.
 */
public class DualChannelFilter extends FrameCombiner
{
    FrameCombiner filterA;
    FrameCombiner filterB;

    int sizeA;
    int sizeB;
    int depth2;


    @Override
    public byte[] processSigned(byte[] frame, int offset, int rt_off)
    {
        byte[] frameA = new byte[sizeA * depth2];
        byte[] frameB = new byte[sizeB * depth2];

        byte[] bytesA = new byte[sizeA * depth2];
        byte[] bytesB = new byte[sizeB * depth2];

        System.arraycopy(frame, 0, bytesA, 0, sizeA * depth2);
        System.arraycopy(frame, sizeA * depth2, bytesB, 0, sizeB * depth2);

        frameA = filterA.processSigned(bytesA, offset, rt_off);
        frameB = filterB.processSigned(bytesB, offset, rt_off);

        // If either channel yields no frame, the whole frame is dropped and null is returned.
        if (frameA != null && frameB != null)
        {
            byte[] result = new byte[frameA.length + frameB.length];
            System.arraycopy(frameA, 0, result, 0, frameA.length);
            System.arraycopy(frameB, 0, result, frameA.length, frameB.length);
            // The two 512-byte runs at 128*188 = 24064 and 128*192 = 24576 are adjacent, so bytes
            // 24064 to 25087 of the joined frame are cleared, which needs a result of at least
            // 25088 bytes.
            for (int i = 0; i < 512; i++)
            {
                result[i + 128 * 188] = 0;
                result[i + 128 * 192] = 0;
            }
            return result;
        } else
        {
            return null;
        }
    }

    public void configure(int sizeA, int sizeB, int depth, float variance, float amplitude, float[] lookupTable)
    {
        this.depth2 = depth;
        this.sizeA = sizeA;
        this.sizeB = sizeB;
        filterA = new FrameCombiner();
        filterA.configureFilters(this.sizeA, depth2, variance, amplitude, lookupTable);
        filterB = new FrameCombiner();
        filterB.configureFilters(this.sizeB, depth2, variance, amplitude, lookupTable);
    }

}
