/*
 * Combines three consecutive frames of types 0, 1 and 2 into one output, using one of four filter
 * sets chosen by index. process keeps a sliding window of the latest three type and frame pairs,
 * and empties it whenever the index changes. Once the window is full, combineFrames takes one
 * frame per type and runs either the Java FilterSet, with optional gain, or the NativeFilterSet,
 * depending on the mode the configure methods set. An optional mirror check can return a cached
 * frame or null instead of the new result. The filter set for the selected index must be
 * configured before three frames arrive.
 */
package app.probe2;

import java.util.ArrayList;

public class FrameCombiner
{
  protected int width;
  protected int height;
  protected int selected;
  protected boolean inverted;
  protected float gain;
  protected int depth;
  protected int level;
  boolean mirror;
  boolean rotate;
  byte[] lastFrame;
  protected ArrayList frameTypes = new ArrayList();
  protected ArrayList frames = new ArrayList();
  /**
   * Four filter sets, one for each index 0 to 3; nativeMode decides which of the two arrays
   * combineFrames uses.
   */
  protected FilterSet[] filters = new FilterSet[4];
  protected boolean nativeMode = false;
  protected NativeFilterSet[] nativeFilters = new NativeFilterSet[4];
  
  protected byte[] combineFrames()
  {
    byte[] result = null;
    if (frameTypes.size() != 3) {
      return null;
    }
    if ((selected < 0) || (selected >= 4)) {
      return result;
    }
    byte[] frame2 = null;
    byte[] frame1 = null;
    byte[] frame0 = null;
    // One frame is taken per type. If two frames share a type, the later one wins and a slot stays
    // empty, e.g. types 2, 2, 1 leave no type-0 frame and yield null.
    for (int i = 0; i < 3; i++)
    {
      Byte type = (Byte)frameTypes.get(i);
      if (type.byteValue() == 2) {
        frame2 = (byte[])frames.get(i);
      } else if (type.byteValue() == 1) {
        frame1 = (byte[])frames.get(i);
      } else {
        frame0 = (byte[])frames.get(i);
      }
    }
    if ((frame2 == null) || (frame1 == null) || (frame0 == null)) {
      return result;
    }
    byte[] combined;
    if (!nativeMode)
    {
      FilterSet filterSet = filters[selected];
      combined = filterSet.combine(frame2, frame0, frame1);
      // Gain is applied only on the Java path, and only when inverted is set.
      if (inverted)
      {
        filterSet.setGain(gain, depth);
        combined = filterSet.applyGain(combined);
      }
    }
    else
    {
      combined = nativeFilters[selected].combine(frame2, frame0, frame1);
    }
    if (!mirror) {
      return combined;
    }
    if (combined == null) {
      return combined;
    }
    // frames holds the oldest frame first, so index 2 is the newest and index 1 the one before it;
    // both need at least 2560 bytes.
    byte[] latest = (byte[])frames.get(2);
    byte[] previous = (byte[])frames.get(1);
    // Count positive samples in 2058..2559 that equal the previous frame; any mismatch resets the count
    int matches = 0;
    for (int j = 2058; j < 2560; j++)
    {
      byte b = latest[j];
      if (b > 0)
      {
        if (b != previous[j])
        {
          matches = 0;
          break;
        }
        matches++;
      }
    }
    // Zero means no positive sample matched, or one differed: the result is cached as a copy and
    // returned. Otherwise the cached copy is returned when rotate is set, and null when it is not.
    if (matches <= 0)
    {
      lastFrame = new byte[combined.length];
      System.arraycopy(combined, 0, lastFrame, 0, combined.length);
      return combined;
    }
    if (rotate) {
      result = lastFrame;
    }
    return result;
  }
  
  public void setInverted(boolean inverted)
  {
    this.inverted = inverted;
  }
  
  public void setFlags(boolean mirror, boolean rotate)
  {
    this.mirror = mirror;
    this.rotate = rotate;
    // Dropping the cache makes a rotate hit return null until a new frame is cached.
    lastFrame = null;
  }
  
  public byte[] decode(byte[] frame, int level, int index)
  {
    // As in process, changing the index here empties the frame window.
    if (index != selected) {
      frameTypes.clear();
      frames.clear();
      selected = index;
    }
    this.level = level;
    // index must be 0 to 3, because it indexes the four-slot filters array.
    return filters[selected].decode(frame, level);
  }
  
  public byte[] process(byte[] frame, int type, int index)
  {
    // An out-of-range type or index returns null and leaves the window untouched.
    if ((type < 0) || (type > 2) || (index < 0) || (index >= 4)) {
      return null;
    }
    if (index != selected)
    {
      frameTypes.clear();
      frames.clear();
      selected = index;
    }
    Object item = new Byte((byte)(type & 0xFF));
    frameTypes.add(item);
    frames.add(frame);
    // The window keeps the three latest frames, so pushing a fourth drops the oldest.
    if (frameTypes.size() > 3) {
      frameTypes.remove(0);
    }
    if (frames.size() > 3) {
      frames.remove(0);
    }
    frame = null;
    if (frameTypes.size() >= 3) {
      frame = combineFrames();
    }
    if (frame != null)
    {
      // Callers get a fresh copy, not the filter's array or the cached array.
      item = new byte[frame.length];
      System.arraycopy(frame, 0, item, 0, frame.length);
      return (byte[])item;
    }
    return null;
  }
  
  public byte[] processSigned(byte[] frame, int type, int index)
  {
    // Maps the sign of type to a frame type: positive gives 2, negative 1, zero 0.
    if (type > 0) {
      type = 2;
    } else if (type < 0) {
      type = 1;
    } else {
      type = 0;
    }
    return process(frame, type, index);
  }
  
  /**
   * The frame type (0 to 2) that compound phase phase is kept under by process.
   */
  public int getSlot(int phase)
  {
    // E.g. phase 4 gives 1. A negative phase gives a negative result, which process would reject
    // as a type.
    return phase % 3;
  }

  /**
   * Whether a filter set is configured for the selected index.
   */
  public boolean isActive()
  {
    return nativeMode ? nativeFilters[selected] != null : filters[selected] != null;
  }

  public int getLevel()
  {
    return level;
  }
  
  public void configureNative(int width, int height, double variance, double amplitude, double weight, float[] levelGains)
  {
    nativeMode = true;
    frameTypes.clear();
    frames.clear();
    this.width = width;
    this.height = height;
    // levelGains needs at least four entries, one per filter index.
    for (int i = 0; i < 4; i++) {
      nativeFilters[i] = new NativeFilterSet(width, height, variance, amplitude, weight, levelGains[i]);
    }
  }
  
  public void configureFilters(int width, int height, float variance, float amplitude, float[] levelGains)
  {
    // Unlike the other setup methods, this one keeps the current frame window.
    nativeMode = false;
    this.width = width;
    this.height = height;
    for (int i = 0; i < 4; i++) {
      filters[i] = new FilterSet(width, height, variance, amplitude, levelGains[i]);
    }
  }
  
  public void resetFilters(int width, int height, float variance, float amplitude, float[] levelGains)
  {
    // Works like configureFilters, but empties the frame window and leaves nativeMode as it is.
    frameTypes.clear();
    frames.clear();
    this.width = width;
    this.height = height;
    for (int i = 0; i < 4; i++) {
      filters[i] = new FilterSet(width, height, variance, amplitude, levelGains[i]);
    }
  }
  
  public void setTransducer(ProbeBase probe)
  {
    frameTypes.clear();
    frames.clear();
    width = probe.getWidth();
    height = probe.getHeight();
    float variance = probe.getValue1();
    float amplitude = probe.getValue2();
    for (int i = 0; i < 4; i++) {
      // Per-index gains come from the probe's scan parameters; nativeMode is left unchanged.
      filters[i] = new FilterSet(width, height, variance, amplitude, probe.scanParams.getGain(i));
    }
  }
  
  public boolean isInverted()
  {
    return inverted;
  }
  
  public void setGain(float gain, int depth)
  {
    this.gain = gain;
    this.depth = depth;
  }
}
