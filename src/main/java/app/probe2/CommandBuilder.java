/*
 * Holds probe command fields and packs them into a 16- or 24-byte checksummed packet. Every setter
 * raises the dirty flag. Each builder returns null while the flag is clear; otherwise it clears
 * the flag and builds a new array. After one change, only the first builder called returns a
 * packet.
 */
package app.probe2;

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
		byte[] packet=new byte[16];
		packet[0]=(byte)0x5F;
		packet[1]=(byte)0xF5;
		packet[2]=0;
		packet[3]=(byte)0;
		packet[4]=channelA;
		packet[5]=channelB;
		// (byte)0xFF widens to int -1, so the & keeps every bit, and the cast keeps the low 8
		// bits: frequency 300 gives 44.
		packet[6]=(byte)(frequency&(byte)0xFF);
		packet[7]=gainValue;
		packet[8]=depthValue;
		packet[9]=zoomValue;
		packet[10]=focusValue;
		packet[11]=modeValue;
		packet[12]=powerValue;
		packet[13]=(byte)(0);
		packet[14]=(byte)(0);
		packet[15]=(byte)(0);
		int sum=0;
		int i=0;
		// packet[15] is still 0 in this sum. The & with -1 changes nothing, so sum is a signed
		// sum, and only its low 8 bits reach the checksum. With all fields 0, 95 + (-11) = 84,
		// which stores 172 (0xAC).
		for (i=0;i<=15;i++){
			sum+=packet[i]&(byte)0xff;
		}
		// Checksum byte makes the packet's byte sum zero
		packet[15]=(byte)((0-(sum&(byte)0xff))&(byte)0xff);
		return packet;
	}

	public byte[] buildLongPacket(){
		if (!dirty){
			return null;
		}
		dirty=false;
		byte[] packet=new byte[24];
		packet[0]=(byte)0x55;
		packet[1]=(byte)0xAA;
		packet[2]=(byte)0xFF;
		packet[3]=(byte)0;
		packet[4]=(byte)24;
		packet[5]=(byte)(0);
		packet[6]=(byte)16;
		packet[7]=(byte)(0);
		packet[8]=(byte)(frequency&(byte)0xFF);
		packet[9]=depthValue;
		packet[10]=modeValue;
		packet[11]=focusValue;
		packet[12]=(byte)(0);
		packet[13]=(byte)(0);
		packet[14]=(byte)(0);
		packet[15]=(byte)(0);
		packet[16]=(byte)(0);
		packet[17]=(byte)(0);
		packet[18]=(byte)(0);
		packet[19]=(byte)(0);
		packet[20]=(byte)(0);
		packet[21]=(byte)(0);
		packet[22]=(byte)(0);
		packet[23]=(byte)0;
		int sum=0;
		// Offset 5 is still 0 here, and sum adds signed bytes. With all fields 0, 85 - 86 - 1 + 24
		// + 16 = 38, so offset 5 gets 218 (0xDA) and the 24 bytes sum to 0 mod 256.
		for (int i=0;i<24;i++){
			sum+=packet[i];
		}
		// Checksum is stored at offset 5
		packet[5]=(byte)((0-sum)&(byte)0xff);
		return packet;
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
