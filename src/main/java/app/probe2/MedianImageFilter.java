/*
 * Runs a small cross-shaped median filter over part of a frame, then clears pixels that were not
 * significant in at least three of the last five frames. The signed and integer paths keep
 * separate histories. Row indices are mirrored through flipIndex (lineCount - 1 - value) wherever
 * the scan window, offsets and flipped values pass to or from the base class. The level is capped
 * at 2 for display modes 2 and 3 and for probe types 2 and 3. History persists across calls, so
 * frames must arrive in display order.
 */
package app.probe2;

/**
 * Median image filter for noise reduction
 */
public class MedianImageFilter extends ImageProcessorBase
{

    /**
     * Each history slot holds a 128 x 128 mask with 0 or 1 per pixel; slot historySize - 1 is the
     * newest.
     */
    protected final int historySize = 5;
    protected byte[][] historyA = new byte[historySize][128*128];
    protected byte[][] historyB = new byte[historySize][128*128];


    @Override
    public int getFlippedOffset()
    {
        return flipIndex(super.getFlippedOffset());
    }

    /**
     * Reads neighbours from curFrame, an untouched copy, and writes results into tmp, so filtered
     * pixels never feed later medians. Only rows 0 to 15 and every second column from startCol to
     * endCol are filtered, and the write index uses sampleCount as the row stride.
     */
    @Override
    protected byte[] medianFilter(byte[] frame, int offset, int startCol, int endCol)
    {
        byte[] tmp = new byte[frame.length];
        System.arraycopy(frame,0,tmp,0,frame.length);

        byte[] curFrame = new byte[frame.length];
        int w = probe.scanParams.sampleCount;
        System.arraycopy(tmp,0,curFrame,0,frame.length);

        int i, ic, j, rt, k, rtemp;
        int count;
        int median;
        byte[] buffer = new byte[7*7];

        // Source rows use a fixed stride of 512; horizontal neighbours are taken from the next row
        for (rt = 0; rt < 16; rt++)
        {
            for (ic = startCol; ic <= endCol; ic += 2)
            {
                // Collects the centre and up to four neighbours (above, below, and two columns to
                // the left and right on the next row) and counts the negative ones among them. The
                // row above is used only when its index is greater than 0, so row 0 never serves
                // as a neighbour from above.
                j = 0; count = 0;
                buffer[j++] = curFrame[rt*512+ic];
                if (buffer[j-1] < 0) count++;
                i = rt-1;
                if (i > 0)
                {
                    buffer[j++] = curFrame[i*512+ic];
                    if (buffer[j-1] < 0) count++;
                }
                i = rt+1;
                if (i <= 127)
                {
                    buffer[j++] = curFrame[i*512+ic];
                    if (buffer[j-1] < 0) count++;
                }
                i = ic-2;
                if (i >= startCol)
                {
                    buffer[j++] = curFrame[(rt+1)*512+i];
                    if (buffer[j-1] < 0) count++;
                }
                i = ic+2;
                if (i <= endCol)
                {
                    buffer[j++] = curFrame[(rt+1)*512+i];
                    if (buffer[j-1] < 0) count++;
                }
                // Bubble sort of the j collected values in ascending order, which puts all
                // negative values first.
                for (i = 0; i < j-1; i++)
                {
                    for (k = 0; k < j-1-i; k++)
                    {
                        if (buffer[k] > buffer[k+1])
                        {
                            rtemp = buffer[k];
                            buffer[k] = buffer[k+1];
                            buffer[k+1] = (byte)rtemp;
                        }
                    }
                }

                // The median is taken within whichever sign group is larger, with ties going to
                // the negatives. For -5, -3, 2, 4, 6, count is 2 and j is 5, so the result is
                // buffer[2 + 3/2] = buffer[3] = 4, the middle non-negative value.
                if (count >= j - count)
                    median = buffer[count/2];
                else
                    median = buffer[count+(j-count)/2];
                tmp[rt*w+ic] = (byte)median;
            }
        }

        return smoothWithHistory(tmp);
    }

    /**
     * Uses the same neighbourhood and sort as medianFilter but does not split by sign: the median
     * is buffer[j/2], which is index 2 for five values and the upper middle for four. Results go
     * through the separate historyB mask.
     */
    @Override
    protected byte[] medianFilterInt(byte[] frame, int offset, int startCol, int endCol)
    {
        byte[] tmp = new byte[frame.length];
        System.arraycopy(frame,0,tmp,0,frame.length);

        byte[] curFrame = new byte[frame.length];
        int w = probe.scanParams.sampleCount;
        System.arraycopy(tmp,0,curFrame,0,frame.length);

        int i, ic, j, rt, k, rtemp;
        int median;
        int[] buffer = new int[7*7];

        // Source rows use a fixed stride of 512; horizontal neighbours are taken from the next row
        for (rt = 0; rt < 16; rt++)
        {
            for (ic = startCol; ic <= endCol; ic += 2)
            {
                j = 0;
                buffer[j++] = curFrame[rt*512+ic];
                i = rt-1;
                if (i > 0)
                {
                    buffer[j++] = curFrame[i*512+ic];
                }
                i = rt+1;
                if (i <= 127)
                {
                    buffer[j++] = curFrame[i*512+ic];
                }
                i = ic-2;
                if (i >= startCol)
                {
                    buffer[j++] = curFrame[(rt+1)*512+i];
                }
                i = ic+2;
                if (i <= endCol)
                {
                    buffer[j++] = curFrame[(rt+1)*512+i];
                }
                for (i = 0; i < j-1; i++)
                {
                    for (k = 0; k < j-1-i; k++)
                    {
                        if (buffer[k] > buffer[k+1])
                        {
                            rtemp = buffer[k];
                            buffer[k] = buffer[k+1];
                            buffer[k+1] = rtemp;
                        }
                    }
                }

                median = buffer[j/2];
                tmp[rt*w+ic] = (byte)(median&0xFF);
            }
        }

        return smoothWithHistoryAlt(tmp);
    }

    @Override
    public void setScanWindow(int start, int end)
    {
        // Mirroring reverses the order, so the mirrored end becomes the lower bound, and both
        // bounds are rounded down to even. The window is applied only when it spans 32 to 64 rows;
        // otherwise the call is ignored. With lineCount 128, start 20 and end 70 become 107 and
        // 57, rounded to 106 and 56, giving height 51, which is accepted.
        int h0 = flipIndex(end);
        int h1 = flipIndex(start);
        h0 = (h0/2)*2;
        h1 = (h1/2)*2;
        int height = h1-h0+1;
        if (height < 32) return;
        if (height > 64) return;
        super.setScanWindow(h0, h1);
    }

    /**
     * Both reset methods ignore the row and always pass 0 to the base class.
     */
    @Override
    public void resetStart(int row)
    {
        super.resetStart(0);
    }

    @Override
    public void setFlippedOffset(int offset)
    {
        super.setFlippedOffset(flipIndex(offset));
    }

    @Override
    public void resetEnd(int row)
    {
        super.resetEnd(0);
    }

    /**
     * Clears pixels that were significant in fewer than three of the last five frames.
     *
     * @param aFrame outgoing frame
     *
     * @return filtered frame
     */
    protected byte[] smoothWithHistory(byte[] aFrame)
    {
        // Shifts the history one slot towards index 0, dropping the oldest mask, to free the
        // newest slot for this frame.
        int i;
        for (i = 0; i < historySize - 1; i++)
        {
            System.arraycopy(historyA[i + 1], 0, historyA[i], 0, 128 * 128);
        }

        // A pixel counts as significant when its signed value lies outside the range -1 to 1.
        for (i = 0; i < 128*128; i++)
        {
            if (aFrame[i] < 2 && aFrame[i] > -2) historyA[historySize - 1][i] = 0; else historyA[historySize - 1][i] = 1;
        }
        int cnt;
        int j;
        int y;
        for (y = 0; y < 128*128; y++)
        {
            cnt = 0;
            for (j = 0; j < historySize; j++)
            {
                cnt += historyA[j][y];
            }
            // A pixel is cleared when fewer than 3 of the 5 masks mark it. The masks start at
            // zero, so the first two frames after construction are cleared entirely. aFrame is
            // changed in place and must hold at least 128 * 128 bytes.
            if (cnt < historySize - 2)
            {
                aFrame[y] = 0;
            }
        }

        return aFrame;
    }

    protected int flipIndex(int value)
    {
        return probe.scanParams.lineCount - 1 - value;
    }

    /**
     * Same as smoothWithHistory but works on historyB, so the two filter paths do not disturb each
     * other's history.
     */
    protected byte[] smoothWithHistoryAlt(byte[] aFrame)
    {
        int i;
        for (i = 0; i < historySize - 1; i++)
        {
            System.arraycopy(historyB[i + 1], 0, historyB[i], 0, 128 * 128);
        }

        for (i = 0; i < 128*128; i++)
        {
            if (aFrame[i] < 2 && aFrame[i] > -2) historyB[historySize - 1][i] = 0; else historyB[historySize - 1][i] = 1;
        }

        int cnt;
        int j;
        int y;
        for (y = 0; y < 128*128; y++)
        {
            cnt = 0;
            for (j = 0; j < historySize; j++)
            {
                cnt += historyB[j][y];
            }
            if (cnt < historySize - 2)
            {
                aFrame[y] = 0;
            }
        }

        return aFrame;
    }


    /**
     * Mirroring reverses order, so the flipped minimum is the mirror of the base maximum and the
     * flipped maximum is the mirror of the base minimum.
     */
    @Override
    public int getFlippedMin()
    {
        return flipIndex(super.getFlippedMax());
    }

    @Override
    public int getFlippedMax()
    {
        return flipIndex(super.getFlippedMin());
    }

    @Override
    public int[] getFlippedValues()
    {
        // Each value is mirrored and written at the reversed position, so a list that ascends in
        // base coordinates still ascends after mirroring.
        int[] result = super.getFlippedValues();
        int[] tmp = new int[result.length];

        for (int i = 0; i < result.length; i++)
            tmp[result.length-1-i] = flipIndex(result[i]);

        return tmp;
    }


    @Override
    public void setLevel(int i)
    {
        super.setLevel(i);

        // In display modes 2 and 3, a level above 2 is pulled back to 2 through limitLevel after
        // the base class has stored it.
        if (displayMode == 2 || displayMode == 3)
        {
            if (getLevel() > 2)
            {
                limitLevel(2);
            }
        }

    }

    /**
     * Sets the level, capped at 2 for probe types 2 and 3.
     */
    @Override
    public void limitLevel(int maxVal)
    {
        if (probeType == 2 || probeType == 3)
        {
            if (maxVal > 2)
            {
                maxVal = 2;
            }
        }
        super.limitLevel(maxVal);
    }



}
