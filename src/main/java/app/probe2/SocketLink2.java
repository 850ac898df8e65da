package app.probe2;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

// SocketLink2.java — WiFi channel over two SocketLink connections (ports 5002
// and 5003), driven by a timer that polls every 100 ms.
public class SocketLink2 extends AbstractChannel implements ProbeListener {
	protected ScanMode host;

	protected SocketLink primarySocket;
	protected SocketLink secondarySocket;
	protected int tick = 0;

	private Timer timer;

	private byte[] probeBuffer = new byte[4];

	/** The probe's address (the probe.host setting); a ProbeConnection sets its own. */
	protected String address = System.getProperty ("probe.host", "192.168.1.1");
	
	public SocketLink2(ScanMode h) {
		host = h;
	}

	private void startTimer() {
		if (timer == null) {
			timer = new Timer();
			// The first poll runs at once, then every 100 ms on the timer thread.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					poll();
				}
			}, 0, 100);
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	
	@Override
	public String getTag () {
		return "DF";
	}
	
	protected boolean linked = false;

	private Object lock = new Object();

	private SocketSender sender = null;

	@Override
	public synchronized boolean isLinked () {
		return linked;
	}

	@Override
	public void onConnect (ValueHolder socket) {
		// The link comes up only when both sockets are connected; one connect alone leaves it
		// down.
		boolean wasLinked = linked;

		if (secondarySocket != null && secondarySocket.isConnected()
				&& primarySocket != null && primarySocket.isConnected())
			linked = true;

		if (linked) {
			if (primarySocket != null)
				primarySocket.setValue (0);
			if (secondarySocket != null)
				secondarySocket.setValue (5000);
		}

		// Host output follows only changes of link state, and the sender starts once per link.
		if (wasLinked != linked)
			host.setOutputEnabled (linked);

		if (!wasLinked && linked) {
			synchronized (lock) {
				if (sender == null) {
					sender = new SocketSender();
					sender.start();
				}
			}
		}
	}

	@Override
	public void onData (ValueHolder socket, byte data[], int dataCount) {
		// trim unused bytes
		if (dataCount > 0) {
			// The copy makes each queued array exactly dataCount bytes long. A count of zero or
			// less queues nothing but still resets the socket value.
			if (data.length > dataCount) {
				byte[] trimmed = new byte[dataCount];
				System.arraycopy (data, 0, trimmed, 0, dataCount);
				data = trimmed;
			}
		} else
			data = null;

		// Primary data goes to sendCommand and secondary data to writeData, both through the
		// sender thread. With no sender, the data is dropped.
		if (primarySocket != null && socket.value == primarySocket.value) {
			if (data != null && host != null) {
				SocketSender s = sender;
				if (s != null)
					s.enqueueData (data);
			}
			socket.setValue (0);
		} else if (secondarySocket != null && socket.value == secondarySocket.value) {
			// secondary socket: queue as reply
			if (data != null && host != null) {
				SocketSender s = sender;
				if (s != null)
					s.enqueueReply (data);
			}
			socket.setValue (5000);
		}
	}

	@Override
	public void onDisconnect (ValueHolder socket) {
		boolean wasLinked = linked;

		// Losing either socket drops the link and cancels the sender along with its queued data.
		linked = false;

		if (wasLinked)
			host.setOutputEnabled (false);

		if (!linked) {
			synchronized (lock) {
				if (sender != null) {
					sender.cancel();
					sender = null;
				}
			}
		}
	}

	private class SocketSender extends Thread {

		protected ArrayList pending = new ArrayList();
		protected int pendingBytes = 0;
		protected ArrayList outbox = new ArrayList();

		private volatile boolean cancelled = false;

		protected void enqueueData (byte[] data) {
			boolean delay = false;

			synchronized (pending) {
				pending.add (data);
				pendingBytes += data.length;

				// Above 84000 pending bytes, each add sleeps the caller 10 ms; nothing is dropped.
				if (pendingBytes > 84000) {
					delay = true;
				}
			}

			// throttle the caller while the queue is large
			if (delay) {
				try {Thread.sleep (10);} catch (Exception e) {e.printStackTrace();}
			}
		}

		protected void enqueueReply (byte[] data) {
			synchronized (outbox) {
				outbox.add (data);
			}
		}

		protected void cancel () {
			synchronized (pending) {
				pending.clear();
			}
			synchronized (outbox) {
				outbox.clear();
			}
			cancelled = true;
        }

		@Override
		public void run() {
			super.run();

			while (!cancelled) {

				// Each pass takes at most one item from each queue, so replies never wait behind
				// the whole data backlog.
				while (pending.size() > 0 || outbox.size() > 0) {

					byte[] data = null;
					byte[] reply = null;

					synchronized (pending) {
						int size = pending.size();
						if (size > 0) {
							data = (byte[])pending.get (0);
							pending.remove (0);
							pendingBytes -= data.length;
						}
					}

					if (data != null)
						host.sendCommand (data);

					synchronized (outbox) {
						if (outbox.size() > 0) {
							reply = (byte[])outbox.get (0);
							outbox.remove (0);
						}
					}

					if (reply != null)
						host.writeData (reply);
				}

				try {Thread.sleep (5);} catch (Exception e) {e.printStackTrace();}
			}
		}
    }

	@Override
	public synchronized void onStart() {
		// Stopping first leaves at most one timer running.
		stopTimer();
		startTimer();
	}

	@Override
	public synchronized void onStop() {
		// poll also locks this object, so a poll already running finishes before the sockets
		// close.
		stopTimer();
		closeSockets();
	}

	protected void connectSockets () {
		if (primarySocket == null) {
			primarySocket = new SocketLink (this);
			primarySocket.value = 2;
		}
		if (!primarySocket.isConnected())
			primarySocket.connect (address, 5002, 990);

		if (secondarySocket == null) {
			secondarySocket = new SocketLink (this);
			secondarySocket.value = 3;
		}
		if (!secondarySocket.isConnected())
			secondarySocket.connect (address, 5003, 990);
	}

	protected void closeSockets () {
		if (primarySocket != null) {
			primarySocket.disconnect();
			primarySocket = null;
		}
		if (secondarySocket != null) {
			secondarySocket.disconnect();
			secondarySocket = null;
		}
	}

	protected synchronized void poll() {
		tick += 1;

		if (!isLinked()) {
			// While unlinked, a connect is tried every tenth tick, about once a second.
			if (tick % 10 == 0) {
				connectSockets();
			}
			return;
		}
		
		// ping
		if (primarySocket != null)
			primarySocket.write (probeBuffer, 2000);

		// This tick's frame goes to the secondary socket; a null frame sends nothing.
		if (host != null) {
			byte[] cmdData = host.readFrame (tick);

			if (cmdData != null) {
				if (secondarySocket != null)
					secondarySocket.write (cmdData, 2000);
			}
		}
	}
}
