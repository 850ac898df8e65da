package app.probe2;

import java.util.ArrayList;

/**
 * Keeps the last three frames for the selected filter index (0 to 3). One frame of each type 0, 1
 * and 2 is merged into a single output.
 */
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
  protected FilterSet[] filters = new FilterSet[4];
  protected boolean nativeMode = false;
  protected NativeFilterSet[] nativeFilters = new NativeFilterSet[4];
  
  protected byte[] combineFrames()
  {
    byte[] arrayOfByte = null;
    // Any type other than 1 or 2 counts as 0. If two frames share a type, the later one wins, and
    // the missing type makes the result null.
    if (frameTypes.size() != 3) {
      return null;
    }
    if ((selected < 0) || (selected >= 4)) {
      return arrayOfByte;
    }
    byte[] frame2 = null;
    byte[] frame1 = null;
    byte[] frame0 = null;
    for (int i = 0; i < 3; i++)
    {
      Byte localByte = (Byte)frameTypes.get(i);
      if (localByte.byteValue() == 2) {
        frame2 = (byte[])frames.get(i);
      } else if (localByte.byteValue() == 1) {
        frame1 = (byte[])frames.get(i);
      } else {
        frame0 = (byte[])frames.get(i);
      }
    }
    if ((frame2 == null) || (frame1 == null) || (frame0 == null)) {
      return arrayOfByte;
    }
    byte[] combined;
    if (!nativeMode)
    {
      FilterSet localFilterSet = filters[selected];
      // The argument order is frame type 2, then type 0, then type 1.
      combined = localFilterSet.combine(frame2, frame0, frame1);
      // Gain is applied only on the non-native path and only when inverted.
      if (inverted)
      {
        localFilterSet.setGain(gain, depth);
        combined = localFilterSet.applyGain(combined);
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
    // Frames must hold at least 2560 bytes for this check.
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
    // A fresh frame is cached. A repeated frame returns the cached frame when rotate is set, and
    // null otherwise.
    if (matches <= 0)
    {
      lastFrame = new byte[combined.length];
      System.arraycopy(combined, 0, lastFrame, 0, combined.length);
      return combined;
    }
    if (rotate) {
      arrayOfByte = lastFrame;
    }
    return arrayOfByte;
  }
  
  public void setInverted(boolean paramBoolean)
  {
    inverted = paramBoolean;
  }
  
  public void setFlags(boolean paramBoolean1, boolean paramBoolean2)
  {
    mirror = paramBoolean1;
    rotate = paramBoolean2;
    // Dropping the cached frame keeps an output made under the old flags from being returned.
    lastFrame = null;
  }
  
  public byte[] decode(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // As in process, changing the index here empties the frame window.
    if (paramInt2 != selected) {
      frameTypes.clear();
      frames.clear();
      selected = paramInt2;
    }
    level = paramInt1;
    return filters[selected].decode(paramArrayOfByte, paramInt1);
  }
  
  public byte[] process(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    if ((paramInt1 < 0) || (paramInt1 > 2) || (paramInt2 < 0) || (paramInt2 >= 4)) {
      return null;
    }
    // Switching the filter index empties the window, so frames for different indices never mix.
    if (paramInt2 != selected)
    {
      frameTypes.clear();
      frames.clear();
      selected = paramInt2;
    }
    Object localObject = new Byte((byte)(paramInt1 & 0xFF));
    frameTypes.add(localObject);
    frames.add(paramArrayOfByte);
    // The window stays at three frames; the oldest is dropped.
    if (frameTypes.size() > 3) {
      frameTypes.remove(0);
    }
    if (frames.size() > 3) {
      frames.remove(0);
    }
    paramArrayOfByte = null;
    if (frameTypes.size() >= 3) {
      paramArrayOfByte = combineFrames();
    }
    if (paramArrayOfByte != null)
    {
      // A copy is returned so callers cannot alter the cached lastFrame.
      localObject = new byte[paramArrayOfByte.length];
      System.arraycopy(paramArrayOfByte, 0, localObject, 0, paramArrayOfByte.length);
      return (byte[])localObject;
    }
    return null;
  }
  
  public byte[] processSigned(byte[] paramArrayOfByte, int paramInt1, int paramInt2)
  {
    // Maps the sign to a frame type: positive gives 2, negative gives 1, zero gives 0.
    if (paramInt1 > 0) {
      paramInt1 = 2;
    } else if (paramInt1 < 0) {
      paramInt1 = 1;
    } else {
      paramInt1 = 0;
    }
    return process(paramArrayOfByte, paramInt1, paramInt2);
  }
  
  /**
   * The frame type (0 to 2) that compound phase phase is kept under by process.
   */
  public int getSlot(int phase)
  {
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
  
  public void configureNative(int paramInt1, int paramInt2, double paramDouble1, double paramDouble2, double paramDouble3, float[] paramArrayOfFloat)
  {
    nativeMode = true;
    // Unlike configureFilters, this also empties the frame window.
    frameTypes.clear();
    frames.clear();
    width = paramInt1;
    height = paramInt2;
    // paramArrayOfFloat needs at least four entries, one per filter index.
    for (int i = 0; i < 4; i++) {
      nativeFilters[i] = new NativeFilterSet(paramInt1, paramInt2, paramDouble1, paramDouble2, paramDouble3, paramArrayOfFloat[i]);
    }
  }
  
  public void configureFilters(int paramInt1, int paramInt2, float paramFloat1, float paramFloat2, float[] paramArrayOfFloat)
  {
    nativeMode = false;
    width = paramInt1;
    height = paramInt2;
    for (int i = 0; i < 4; i++) {
      filters[i] = new FilterSet(width, height, paramFloat1, paramFloat2, paramArrayOfFloat[i]);
    }
  }
  
  public void resetFilters(int paramInt1, int paramInt2, float paramFloat1, float paramFloat2, float[] paramArrayOfFloat)
  {
    frameTypes.clear();
    frames.clear();
    width = paramInt1;
    height = paramInt2;
    for (int i = 0; i < 4; i++) {
      filters[i] = new FilterSet(paramInt1, paramInt2, paramFloat1, paramFloat2, paramArrayOfFloat[i]);
    }
  }
  
  public void setTransducer(ProbeBase paramProbeBase2)
  {
    frameTypes.clear();
    frames.clear();
    width = paramProbeBase2.getWidth();
    height = paramProbeBase2.getHeight();
    float f1 = paramProbeBase2.getValue1();
    float f2 = paramProbeBase2.getValue2();
    for (int i = 0; i < 4; i++) {
      filters[i] = new FilterSet(width, height, f1, f2, paramProbeBase2.scanParams.getGain(i));
    }
  }
  
  public boolean isInverted()
  {
    return inverted;
  }
  
  public void setGain(float paramFloat, int paramInt)
  {
    gain = paramFloat;
    depth = paramInt;
  }
}
