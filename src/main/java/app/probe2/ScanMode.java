/*
 * Base for a probe's scan state. It holds depth, mode, frame size, the owning ProbeBase and the
 * listener that carries its data, and leaves I/O, gain, zoom and focus to subclasses. start and
 * stop drive the listener only when it is an AbstractChannel.
 */
package app.probe2;

import java.io.Serializable;

import org.json.JSONObject;

import app.channel.ChannelStore;

public abstract class ScanMode implements Serializable{
	protected int depth=64;
	protected int mode;
	public FrameBuffer frameSize;
	public ProbeBase settings;
	public ProbeListener connection;
	
	/**
	 * Does nothing while no connection is set.
	 */
	public void setOutputEnabled(boolean _active){
		if (connection!=null){
			connection.setEnabled(_active);
		}
	}
	
	/**
	 * Starts the link that feeds this state: its connection when that is a socket link, else a
	 * SocketLink2 to the probe made now.
	 */
	public void start(){
		if (connection==null){
			connection=new SocketLink2(this);
		}
		if (connection instanceof AbstractChannel){
			((AbstractChannel)connection).onStart();
		}
	}

	/**
	 * Has no effect unless connection is an AbstractChannel.
	 */
	public void stop(){
		if (connection instanceof AbstractChannel){
			((AbstractChannel)connection).onStop();
		}
	}

	public void applySettings(JSONObject _in){
	
	}

	/**
	 * Null arrays count as empty. The result is null when the total length is 0, else a new array;
	 * for example, {1,2} and null give {1,2}.
	 */
	protected static byte[] concatBytes(byte[] _first,byte[] _two){
		int _numCount=0;
		if (_first!=null){
			_numCount+=_first.length;
		}
		if (_two!=null){
			_numCount+=_two.length;
		}
		if (_numCount<=0){
			return null;
		}
		byte[] _out=new byte[_numCount];
		int _planeOffset=0;
		if (_first!=null){
			System.arraycopy(_first,0,_out,_planeOffset,_first.length);
			_planeOffset+=_first.length;
		}
		if (_two!=null){
			System.arraycopy(_two,0,_out,_planeOffset,_two.length);
		}
		return _out;
	}

	public int getDepth(){
		return depth;
	}

	public int getMode(){
		return mode;
	}

	public boolean supportsDual(){
		return false;
	}

	public abstract int getFrameCount();

	public abstract int getLineCount();

	public byte[] readFrame(int _lineIdx){
	        return null;
	}

	public abstract void open();

	public abstract void sendCommand(byte[] _in);

	public abstract void writeData(byte[] _in);

	// Clamps the depth index to the probe's line count.
	public void setDepth(int _pairIdx){
	        // Needs settings set first. With 128 lines, -5 becomes 0 and 200 becomes 127.
	        if (_pairIdx<0){
	                _pairIdx=0;
	        }else if (_pairIdx>=settings.scanParams.lineCount){
	                _pairIdx=settings.scanParams.lineCount-1;
	        }
	        depth=_pairIdx;
	}

	public void setMode(int _modeId){
	        // Setting the current mode again does nothing; leaving mode 1 for any other mode
	        // resets the shared ChannelStore first.
	        if (mode!=_modeId){
	                if (mode==1){
	                        ChannelStore.getInstance().reset();
	                }
	                mode=_modeId;
	        }
	}

	public abstract void setGain(int _gain);

	public abstract void setZoom(int _zoom);

	public abstract void setFocus(int _focus);

	public abstract void prepare();

	public abstract void close();

	public void refresh(){
	}

	public abstract boolean isConnected();

    public void release() {
    }
}
