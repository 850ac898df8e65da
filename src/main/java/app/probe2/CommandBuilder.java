package app.probe2;

/**
 * Each setter marks the builder dirty, and both packet types share that one flag. Either build
 * call clears it, so a second build without changes returns null.
 */
public class CommandBuilder{
	private boolean dirty;
	private byte channelA;
	private byte channelB;
	private byte zoomValue;
	private byte depthValue;
	private byte gainValue;
	private byte modeValue;
	private int frequency;
	private byte focusValue;
	private byte powerValue;
	public byte[] buildShortPacket(){
		if (!dirty){
			return null;
		}
		dirty=false;
		byte[] _linePlan=new byte[16];
		_linePlan[0]=(byte)0x5F;
		_linePlan[1]=(byte)0xF5;
		_linePlan[2]=0;
		_linePlan[3]=(byte)0;
		_linePlan[4]=channelA;
		_linePlan[5]=channelB;
		// (byte)0xFF is -1, so the mask keeps every bit and the cast sends only the low 8. For
		// example, 300 becomes 44.
		_linePlan[6]=(byte)(frequency&(byte)0xFF);
		_linePlan[7]=gainValue;
		_linePlan[8]=depthValue;
		_linePlan[9]=zoomValue;
		_linePlan[10]=focusValue;
		_linePlan[11]=modeValue;
		_linePlan[12]=powerValue;
		_linePlan[13]=(byte)(0);
		_linePlan[14]=(byte)(0);
		_linePlan[15]=(byte)(0);
		int _outGap=0;
		int _focusRange=0;
		// Bytes above 0x7F add as negatives, but the sum is still right modulo 256, which is all
		// the checksum needs. Slot 15 is still zero here. With only the header set, 0x5F+0xF5 =
		// 0x154, giving 0xAC.
		for (_focusRange=0;_focusRange<=15;_focusRange++){
			_outGap+=_linePlan[_focusRange]&(byte)0xff;
		}
		// Checksum byte makes the packet's byte sum zero
		_linePlan[15]=(byte)((0-(_outGap&(byte)0xff))&(byte)0xff);
		return _linePlan;
	}

	public byte[] buildLongPacket(){
		if (!dirty){
			return null;
		}
		dirty=false;
		byte[] _linePlan=new byte[24];
		_linePlan[0]=(byte)0x55;
		_linePlan[1]=(byte)0xAA;
		_linePlan[2]=(byte)0xFF;
		_linePlan[3]=(byte)0;
		_linePlan[4]=(byte)24;
		_linePlan[5]=(byte)(0);
		_linePlan[6]=(byte)16;
		_linePlan[7]=(byte)(0);
		_linePlan[8]=(byte)(frequency&(byte)0xFF);
		_linePlan[9]=depthValue;
		_linePlan[10]=modeValue;
		_linePlan[11]=focusValue;
		_linePlan[12]=(byte)(0);
		_linePlan[13]=(byte)(0);
		_linePlan[14]=(byte)(0);
		_linePlan[15]=(byte)(0);
		_linePlan[16]=(byte)(0);
		_linePlan[17]=(byte)(0);
		_linePlan[18]=(byte)(0);
		_linePlan[19]=(byte)(0);
		_linePlan[20]=(byte)(0);
		_linePlan[21]=(byte)(0);
		_linePlan[22]=(byte)(0);
		_linePlan[23]=(byte)0;
		int _outGap=0;
		// Summed while slot 5 is zero. With only the fixed bytes set, the sum is 38 and the
		// checksum 0xDA, so the unsigned total is 768, a multiple of 256.
		for (int _focusRange=0;_focusRange<24;_focusRange++){
			_outGap+=_linePlan[_focusRange];
		}
		// Checksum is stored at offset 5
		_linePlan[5]=(byte)((0-_outGap)&(byte)0xff);
		return _linePlan;
	}

	public byte getZoomValue(){
		return zoomValue;
	}

	public void setZoomValue(byte _zoomValue){
		this.zoomValue=_zoomValue;
		dirty=true;
	}

	public byte getChannelB(){
		return channelB;
	}

	public void setChannelB(byte _modeMask){
		this.channelB=_modeMask;
		dirty=true;
	}

	public byte getPowerValue(){
		return powerValue;
	}

	public byte getDepthValue(){
		return depthValue;
	}

	public void setDepthValue(byte _fixedLen){
		this.depthValue=_fixedLen;
		dirty=true;
	}

	public byte getModeValue(){
		return modeValue;
	}

	public void setModeValue(byte _footerBytes){
		this.modeValue=_footerBytes;
		dirty=true;
	}

	public byte getGainValue(){
		return gainValue;
	}

	public byte getChannelA(){
		return channelA;
	}

	public byte getFocusValue(){
		return focusValue;
	}

	public void setFocusValue(byte _endArray){
		this.focusValue=_endArray;
		dirty=true;
	}

	/**
	 * Setting this to true forces the next build to resend unchanged values.
	 */
	public void setDirty(boolean _magnitude00){
		this.dirty=_magnitude00;
	}

	public int getFrequency(){
		return frequency;
	}

	public void setFrequency(int _tempEnd){
		this.frequency=_tempEnd;
		dirty=true;
	}
}
