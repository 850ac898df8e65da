package app.probe2;

import app.channel.ChannelStore;
import app.settings.RecordViewer;

/**
 * A probe whose levels, counts and tables come from another probe (DelegatingProbe's delegate); the UI
 * locks its back button while one is connected. Its members are those DelegatingProbe forwards.
 */
public abstract class ProbeDevice extends ProbeBase {
    public ProbeDevice(String modelCode) {
        super(modelCode);
    }

    public abstract int getDelay(int _zoneIdx);
    public abstract int getOffsetAt(int _slot);
    public abstract int getCapacity();
    public abstract int getStride(int _lane);
    public abstract int getPhase();
    public abstract float getMeasure();
    public abstract int getIndex();
    public abstract int getTone();
    public abstract int getPitch();
    public abstract int getSize();
    public abstract int getSlotValue(int _slotIdx);
    public abstract int getSustain();
    public abstract int getRelease();
    public abstract int getAttack();
    public abstract int getDecay();
    public abstract int getHold();
    public abstract ChannelStore getTable();
    public abstract FrameBuffer getClock();
    public abstract int getBuffered();
    public abstract int getRepeat();
    public abstract void setPan(int _pan);
    public abstract FrameCombiner getSink();
    public abstract RecordViewer getSource();
    public abstract void setMuted(boolean _offset);
    public abstract boolean isSeeking();
    public abstract int getCursor();
    public abstract void setCursor(int _lx);
    public abstract int getRemaining();
    public abstract void setVolume(int _lineIdx);
    public abstract void setRemaining(int _fps);
    public abstract int getFrameCount();
    public abstract void setFrameCount(int _gain);
    public abstract int getChunk();
    public abstract void setChunk(int _cnt);
    public abstract int getSlot();
    public abstract void setSlot(int _bottomRow);
    public abstract float getRatio(int _morph,int _curveId);
    public abstract float getNoise();
    public abstract int getLevel();
    public abstract void setHeadOffset(int _fx);
    public abstract void setTailOffset(int _fx);
    public abstract float getStartLevel();
    public abstract float getGainAt(int _sampleIdx);
    public abstract int getOffset();
    public abstract void setOffset(int _contentAreaPad);
    public abstract float getScaledLevel(int _favoritesColor);
    public abstract int getIndexValue(int _delayPixels);
    public abstract void setIndexValue(int _value);
    public abstract float getPeakLevel();
    public abstract void setPeakLevel(int _focusDepthPx);
    public abstract boolean isEnabled();
    public abstract int getMinLevel();
    public abstract void setMinLevel(int _minDepthPx);
    public abstract int getCount();
    public abstract float getLevelAt(int _periodDiv);
    public abstract void setLevelAt(int _yPx);
    public abstract int getSpan();
    public abstract void setSpan(int _xPx);
    public abstract void setHeight(int _leftSplit);
    public abstract boolean isLocked();
    public abstract int getLength();
    public abstract int getLimit();
    public abstract int getStep();
    public abstract int getTotal();
    public abstract int getBase();
    public abstract int getRange();
    public abstract int getSpeed();
    public abstract int getTarget();
    public abstract int getScale();
    public abstract int getMargin();
    public abstract void setLimit(int _value);
    public abstract void setStep(int _value);
    public abstract void setScale(int _value);
    public abstract void setTarget(int _value);
    public abstract void setPaused(boolean _value);
    public abstract int getValueFor(byte _key);
}
