package app.probe2;

import java.util.ArrayList;

// FramedLink.java — WiFi channel over two AsyncSocketClient connections (ports
// 5002 and 5003), driven by a keep-alive thread that polls every 100 ms.
public class FramedLink extends AbstractChannel {
	protected ScanMode host;

	protected AsyncSocketClient primarySocket;
	protected AsyncSocketClient secondarySocket;
	protected int tick = 0;
	protected KeepAliveThread keepAlive = null;

	private byte[] probeBuffer = new byte[4];
	
	public FramedLink(ScanMode h) {
		host = h;
	}
	
	@Override
	public String getTag () {
		return "DF";
	}
	
	protected boolean linked = false;

	private Object lock = new Object();

	private FramedSender sender = null;

	@Override
	public synchronized boolean isLinked () {
		return linked;
	}

	@Override
	public void onConnect (ValueHolder socket) {
		// The link needs both sockets connected; a single connect leaves it down.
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

		// Host output changes only on a link change, and a sender is started only on the change to
		// linked.
		if (wasLinked != linked)
			host.setOutputEnabled (linked);

		if (!wasLinked && linked) {
			synchronized (lock) {
				if (sender == null) {
					sender = new FramedSender();
					sender.start();
				}
			}
		}
	}

	@Override
	public void onData (ValueHolder socket, byte data[], int dataCount) {
		// trim unused bytes
		if (dataCount > 0) {
			// The copy trims data to dataCount bytes. A count of zero or less queues nothing, but
			// the socket value is still reset.
			if (data.length > dataCount) {
				byte[] trimmed = new byte[dataCount];
				System.arraycopy (data, 0, trimmed, 0, dataCount);
				data = trimmed;
			}
		} else
			data = null;

		// Primary data is passed to sendCommand and secondary data to writeData through the
		// sender. Data that arrives with no sender is dropped.
		if (primarySocket != null && socket.value == primarySocket.value) {
			if (data != null && host != null) {
				FramedSender s = sender;
				if (s != null)
					s.enqueueData (data);
			}
			socket.setValue (0);
		} else if (secondarySocket != null && socket.value == secondarySocket.value) {
			// secondary socket: queue as reply
			if (data != null && host != null) {
				FramedSender s = sender;
				if (s != null)
					s.enqueueReply (data);
			}
			socket.setValue (5000);
		}
	}

	@Override
	public void onDisconnect (ValueHolder socket) {
		boolean wasLinked = linked;

		// Either socket disconnecting drops the link and cancels the sender, discarding its
		// queues.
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

	private class FramedSender extends Thread {

		protected ArrayList pending = new ArrayList();
		protected int pendingBytes = 0;
		protected ArrayList outbox = new ArrayList();

		private volatile boolean cancelled = false;

		protected void enqueueData (byte[] data) {
			boolean delay = false;

			synchronized (pending) {
				pending.add (data);
				pendingBytes += data.length;

				// Over 84000 pending bytes, the caller is slowed by 10 ms per add instead of
				// losing data.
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

				// One data item and one reply per pass keep replies moving while data backs up.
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

	/**
	 * Polls, then sleeps 100 ms, so the period is 100 ms plus the time a poll takes. requestStop
	 * clears running.
	 */
	protected class KeepAliveThread extends Thread {
		private volatile boolean running = true;

		public void requestStop () {
			running = false;
		}
		
		public boolean isRunning () {
			return running;
		}

		@Override
		public void run() {
			while (running) {
				poll();

				try { Thread.sleep (100); }
				catch (Exception e) { e.printStackTrace(); }
			}
		}
	}

	@Override
	public synchronized void onStart() {
		// A thread still running is kept, so repeated starts never add a second poller.
		if (keepAlive != null) {
			if (keepAlive.isRunning())
				return;
		}

		keepAlive = new KeepAliveThread();
		keepAlive.start();
	}

	@Override
	public synchronized void onStop() {
		// The thread is not joined; it exits at its next loop check.
		if (keepAlive != null)
			keepAlive.requestStop();
		keepAlive = null;
		closeSockets();
	}

	protected void connectSockets () {
		if (primarySocket == null) {
			primarySocket = new AsyncSocketClient (this);
			primarySocket.value = 2;
		}
		if (!primarySocket.isConnected())
			primarySocket.connect (System.getProperty ("probe.host", "192.168.1.1"), 5002, 990);

		if (secondarySocket == null) {
			secondarySocket = new AsyncSocketClient (this,
					AsyncSocketClient.BufferProfile.PROBE_STATE);
			secondarySocket.value = 3;
		}
		if (!secondarySocket.isConnected())
			secondarySocket.connect (System.getProperty ("probe.host", "192.168.1.1"), 5003, 990);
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
			// Unlinked, it retries the connect every tenth tick, about once a second.
			if (tick % 10 == 0) {
				connectSockets();
			}
			return;
		}
		
		// ping
		if (primarySocket != null)
			primarySocket.send (probeBuffer, 2000);

		// The frame for this tick is sent on the secondary socket; null sends nothing.
		if (host != null) {
			byte[] cmdData = host.readFrame (tick);

			if (cmdData != null) {
				if (secondarySocket != null)
					secondarySocket.send (cmdData, 2000);
			}
		}
	}
}
