package app.probe2;

/**
 * A filter of a probe's frames: the probe it works for, its display mode and probe type, the scan
 * window it works in (rows start..end), an offset and a strength level. A subclass gives the filter
 * (medianFilter, medianFilterInt) and may mirror the window (the "flipped" values).
 */
public abstract class ImageProcessorBase
{
    protected ProbeBase probe;
    protected int displayMode;
    protected int probeType;
    protected int offset;
    protected int windowStart;
    protected int windowEnd;
    protected int level;

    protected abstract byte[] medianFilter(byte[] frame, int offset, int startCol, int endCol);

    protected abstract byte[] medianFilterInt(byte[] frame, int offset, int startCol, int endCol);

    public int getFlippedOffset()
    {
        return offset;
    }

    public void setFlippedOffset(int offset)
    {
        this.offset = offset;
    }

    public void setScanWindow(int start, int end)
    {
        windowStart = start;
        windowEnd = end;
    }

    public void resetStart(int row)
    {
        windowStart = row;
    }

    public void resetEnd(int row)
    {
        windowEnd = row;
    }

    public int getFlippedMin()
    {
        return windowStart;
    }

    public int getFlippedMax()
    {
        return windowEnd;
    }

    /**
     * The window's first and last row, ascending.
     */
    public int[] getFlippedValues()
    {
        return new int[] {windowStart, windowEnd};
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * Lowers the level to maxVal when it is above.
     */
    public void limitLevel(int maxVal)
    {
        if (level > maxVal)
        {
            level = maxVal;
        }
    }
}
