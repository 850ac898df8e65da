/*
 * Except setState and the abstract buildSnapshot, each method here passes its arguments unchanged
 * to a delegate ProbeDevice and returns that object's result. The delegate starts null, so a
 * subclass must assign it before any forwarded call, or that call throws NullPointerException.
 * Only state and enabled, written by setState, live in this object. Every other value is read from
 * and written to whichever delegate is current, so replacing the delegate also replaces what these
 * methods report.
 */
package app.probe2;

import app.channel.ChannelStore;
import app.settings.RecordViewer;

public abstract class DelegatingProbe extends ProbeDevice{
	/**
	 * Mode stored by setState; no forwarded method reads it.
	 */
	protected int state=0;
	/**
	 * Local flag from setState; isEnabled does not read it and returns the delegate's own flag
	 * instead.
	 */
	protected boolean enabled=false;
        /**
         * Target of every forwarder; null until a subclass assigns it.
         */
        protected ProbeDevice delegate=null;
	@Override
	public int getDelay(int _zoneIdx){
		return delegate.getDelay(_zoneIdx);
	}

	@Override
	public int getOffsetAt(int _slot){
		return delegate.getOffsetAt(_slot);
	}

	@Override
	public int getCapacity(){
		return delegate.getCapacity();
	}

	@Override
	public int getStride(int _lane){
		return delegate.getStride(_lane);
	}

	@Override
	public int getPhase(){
		return delegate.getPhase();
	}

	/**
	 * Float readings such as this one come straight from the delegate, with no scaling here.
	 */
	@Override
	public float getMeasure(){
		return delegate.getMeasure();
	}

	@Override
	public int getIndex(){
		return delegate.getIndex();
	}

	@Override
	public int getTone(){
		return delegate.getTone();
	}

	@Override
	public int getPitch(){
		return delegate.getPitch();
	}

		@Override
		public int getSize(){
			return delegate.getSize();
		}

	@Override
	public int getSlotValue(int _slotIdx){
		return delegate.getSlotValue(_slotIdx);
	}

    @Override
	public int getSustain(){
		return delegate.getSustain();
	}

	@Override
	public int getRelease(){
		return delegate.getRelease();
	}

	@Override
	public int getAttack(){
		return delegate.getAttack();
	}

	@Override
	public int getDecay(){
		return delegate.getDecay();
	}

	@Override
	public int getHold(){
		return delegate.getHold();
	}

	/**
	 * The ChannelStore comes from the delegate; this class keeps no store of its own.
	 */
	@Override
	public ChannelStore getTable(){
		return delegate.getTable();
	}

	@Override
	public FrameBuffer getClock(){
		return delegate.getClock();
	}

	@Override
	public int getBuffered(){
		return delegate.getBuffered();
	}

	@Override
	public int getRepeat(){
		return delegate.getRepeat();
	}

	/**
	 * Setters write into the current delegate only, so values set before the delegate is swapped
	 * stay with the old object.
	 */
	@Override
	public void setPan(int _pan){
		delegate.setPan(_pan);
	}

	/**
	 * Sink and source are the delegate's own objects; nothing is built here.
	 */
	@Override
	public FrameCombiner getSink(){
		return delegate.getSink();
	}

	@Override
	public RecordViewer getSource(){
		return delegate.getSource();
	}

	@Override
	public boolean hasSecondaryChannel(){
		return delegate.hasSecondaryChannel();
	}

	@Override
	public void setMuted(boolean _offset){
		delegate.setMuted(_offset);
	}

	@Override
	public boolean isSeeking(){
		return delegate.isSeeking();
	}

	@Override
	public int getCursor(){
		return delegate.getCursor();
	}

	@Override
	public void setCursor(int _lx){
		delegate.setCursor(_lx);
	}

	@Override
	public int getRemaining(){
		return delegate.getRemaining();
	}

	@Override
	public void setVolume(int _lineIdx){
		delegate.setVolume(_lineIdx);
	}

	/**
	 * setRemaining, setFrameCount and setChunk pass the int on with no bounds check.
	 */
	@Override
	public void setRemaining(int _fps){
		delegate.setRemaining(_fps);
	}

	@Override
	public int getFrameCount(){
		return delegate.getFrameCount();
	}

	@Override
	public void setFrameCount(int _gain){
		delegate.setFrameCount(_gain);
	}

	@Override
	public int getChunk(){
		return delegate.getChunk();
	}

	@Override
	public void setChunk(int _cnt){
		delegate.setChunk(_cnt);
	}

	@Override
	public int getSlot(){
		return delegate.getSlot();
	}
/**
 * Passes suffix to ProbeDevice and leaves delegate null.
 */
public DelegatingProbe(String suffix){
super(suffix);
        }

    @Override
	public void setSlot(int _bottomRow){
		delegate.setSlot(_bottomRow);
	}

	/**
	 * Both arguments pass through in the same order.
	 */
	@Override
	public float getRatio(int _morph,int _curveId){
		return delegate.getRatio(_morph,_curveId);
	}

	/**
	 * Changes only this object's fields; unlike the setters around it, nothing is pushed to the
	 * delegate.
	 */
	public void setState(int _mode,boolean _enabled){
		state=_mode;
		enabled=_enabled;
	}
    @Override
	public float getNoise(){
		return delegate.getNoise();
	}


    @Override
	public int getLevel(){
		return delegate.getLevel();
	}

	@Override
	public void setHeadOffset(int _fx){
		delegate.setHeadOffset(_fx);
	}

	@Override
	public void setTailOffset(int _fx){
		delegate.setTailOffset(_fx);
	}



	@Override
	public float getStartLevel(){
		return delegate.getStartLevel();
	}



	@Override
	public float getGainAt(int _sampleIdx){
		return delegate.getGainAt(_sampleIdx);
	}

	@Override
	public int getOffset(){
		return delegate.getOffset();
	}

	@Override
	public void setOffset(int _contentAreaPad){
		delegate.setOffset(_contentAreaPad);
	}

	@Override
	public float getScaledLevel(int _favoritesColor){
		return delegate.getScaledLevel(_favoritesColor);
	}

	@Override
	public int getIndexValue(int _delayPixels){
		return delegate.getIndexValue(_delayPixels);
	}

    @Override
	public void setIndexValue(int _value){
		delegate.setIndexValue(_value);
	}



	@Override
	public float getPeakLevel(){
		return delegate.getPeakLevel();
	}

	@Override
	public void setPeakLevel(int _focusDepthPx){
		delegate.setPeakLevel(_focusDepthPx);
	}

	/**
	 * Reports the delegate's flag, so setState(..., true) does not change this result.
	 */
	@Override
	public boolean isEnabled(){
		return delegate.isEnabled();
	}

	@Override
	public int getMinLevel(){
		return delegate.getMinLevel();
	}

	@Override
	public void setMinLevel(int _minDepthPx){
		delegate.setMinLevel(_minDepthPx);
	}

	@Override
	public int getCount(){
		return delegate.getCount();
	}

	@Override
	public float getLevelAt(int _periodDiv){
		return delegate.getLevelAt(_periodDiv);
	}

	@Override
	public void setLevelAt(int _yPx){
		delegate.setLevelAt(_yPx);
	}

	@Override
	public int getSpan(){
		return delegate.getSpan();
	}

	@Override
	public void setSpan(int _xPx){
		delegate.setSpan(_xPx);
	}

	@Override
	public int getWidth(){
		return delegate.getWidth();
	}

	@Override
	public int getHeight(){
		return delegate.getHeight();
	}

	@Override
	public void setHeight(int _leftSplit){
		delegate.setHeight(_leftSplit);
	}

	@Override
	public boolean isLocked(){
		return delegate.isLocked();
	}

	@Override
	public int getLength(){
		return delegate.getLength();
	}

	/**
	 * getLimit and setLimit meet in the delegate, so a value set here is seen through getLimit
	 * only while the same delegate is in place.
	 */
	@Override
	public int getLimit(){
		return delegate.getLimit();
	}

	@Override
	public int getStep(){
		return delegate.getStep();
	}

	@Override
	public int getTotal(){
		return delegate.getTotal();
	}

	@Override
	public int getBase(){
		return delegate.getBase();
	}

	@Override
	public int getRange(){
		return delegate.getRange();
	}

	@Override
	public int getSpeed(){
		return delegate.getSpeed();
	}

	@Override
	public int getTarget(){
		return delegate.getTarget();
	}

	@Override
	public int getScale(){
		return delegate.getScale();
	}

	@Override
	public int getMargin(){
		return delegate.getMargin();
	}

	@Override
	public void setLimit(int _value){
		delegate.setLimit(_value);
	}

	@Override
	public void setStep(int _value){
		delegate.setStep(_value);
	}

	@Override
	public void setScale(int _value){
		delegate.setScale(_value);
	}

	@Override
	public void setTarget(int _value){
		delegate.setTarget(_value);
	}

	@Override
	public void setPaused(boolean _value){
		delegate.setPaused(_value);
	}

	/**
	 * The key goes on as a signed byte; any mapping of it belongs to the delegate.
	 */
	@Override
	public int getValueFor(byte _key){
		return delegate.getValueFor(_key);
	}

    /**
     * Stays abstract because the forwarding here does not cover snapshot building, so each
     * concrete subclass must supply it.
     */
    @Override
    public abstract ScanMode buildSnapshot();
}
