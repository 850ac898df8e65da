/*
 * Runs a probe link from a background thread. onStart launches a Poller that calls pollOnce about
 * every 100 ms, and onStop stops it and disconnects both sockets. openChannels connects a control
 * socket on port 5002 and a data socket on 5003 at the probe.host address, reusing existing
 * objects.
 */
package app.probe2;

public abstract class ProbeSession extends AbstractChannel{
	protected SocketStreamer dataSocket;
	protected SocketStreamer controlSocket;
	private byte[] buffer=new byte[4];
	protected int pending=0;
	protected ScanMode probe;
	protected boolean connected=false;
	protected Poller poller=null;
	private Object lock=new Object();
	protected class Poller extends Thread{
            /**
             * Volatile, so a requestStop from another thread is seen by the loop.
             */
            private volatile boolean running=true;
	@Override
	    public void run(){
                while (running){
                    pollOnce();
                    // An interrupted sleep is printed and the loop goes on; only requestStop ends
                    // it.
                    try{
                            sleep(100);
                    }catch (Exception _selectorIndices){
                            _selectorIndices.printStackTrace();
                    }
                }
	    }

            public void requestStop(){
                    running=false;
            }

            public boolean isRunning(){
                    return running;
            }
        }
	@Override
	public synchronized boolean isLinked(){
		return connected;
	}
	public ProbeSession(ScanMode settings){
		probe=settings;
	}

	@Override
	public String getTag(){
		return "DF";
	}

		@Override
		public synchronized void onStart(){
			// Starts a thread only when none exists or the last one was told to stop, so repeated
			// calls do not stack pollers.
			if (poller==null||(!poller.isRunning())){
				poller=new Poller();
				poller.start();
			}
		}

		@Override
		public synchronized void onStop(){
	       if (poller!=null){
	            // requestStop only clears the flag, and onStop does not wait, so the old thread
	            // may finish one more pollOnce.
	            poller.requestStop();
	        }
	        poller=null;
	        closeChannels();
		}

	protected void closeChannels(){
		if (controlSocket!=null){
			controlSocket.disconnect();
			controlSocket=null;
		}
		if (dataSocket!=null){
			dataSocket.disconnect();
			dataSocket=null;
		}
	}

	protected void openChannels(){
		if (controlSocket==null){
			controlSocket=new SocketStreamer(this);
			controlSocket.value=2;
		}
		if (!controlSocket.isConnected()){
			controlSocket.connect(System.getProperty("probe.host","192.168.1.1"),5002,990);
		}
		if (dataSocket==null){
			dataSocket=new SocketStreamer(this);
			dataSocket.value=3;
		}
		if (!dataSocket.isConnected()){
			dataSocket.connect(System.getProperty("probe.host","192.168.1.1"),5003,990);
		}
	}

	protected abstract void pollOnce();
	@Override
	public abstract void onConnect(ValueHolder _noteRows);
	@Override
	public abstract void onData(ValueHolder _noteRows,byte[] _field,int _stub);
	@Override
	public abstract void onDisconnect(ValueHolder _noteRows);
}
