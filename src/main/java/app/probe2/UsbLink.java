package app.probe2;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import app.usb.UsbAccess;

// UsbLink.java — USB bulk link. A poll thread asks the host for frames, writes
// them to the bulk OUT endpoint (interface 0, endpoint 0) and reads blocks of
// 512 bytes back from the bulk IN endpoint (interface 0, endpoint 2). A queue
// thread hands the blocks read to the host.
public class UsbLink {
	
	ScanMode host;
	PollThread pollThread;
	DataQueueThread queueThread;

	public static Context appContext;
	public static void setAppContext (Context c) {
		appContext = c;
	}

	private UsbDeviceConnection connection;
	private UsbEndpoint outEndpoint;
	private UsbEndpoint inEndpoint;
 
	/**
	 * Guards blockCount, so readBlock sizes its result from one consistent value.
	 */
	private Object lock = new Object();

	// vendor control request codes
	final int cmdDisable = 0xC1;
	final int cmdEnable = 0xC2;
	final int cmdStatus = 0xC3;
	final int cmdRead = 0xC5;
	final int cmdWrite = 0xC6;
	final int cmdClear = 0xC7;

	private byte pendingCommand = 0;
	private volatile boolean commandPending = false;
	/**
	 * The poll thread picks this up on its next pass. It writes the command in a header block and
	 * then resets the device.
	 */
	public void queueCommand (byte command) {
		pendingCommand = command;
		commandPending = true;
	}

	/**
	 * Blocks per readBlock result; the default 128 gives 128 × 512 = 65536 bytes.
	 */
	private int blockCount = 128;

	private volatile boolean streaming = false;
	public void setStreaming (boolean enable) {
		streaming = enable;
	}

	/**
	 * wValue 1 enables and 0 disables, with a 100 ms timeout.
	 */
	protected void setDeviceEnabled (boolean enabled) {
		if (enabled)
			connection.controlTransfer (0, cmdEnable, 1, 0, null, 0, 100);
		else
			connection.controlTransfer (0, cmdEnable, 0, 0, null, 0, 100);
	}
	
	public boolean isConnected() {
        return UsbAccess.instance(null).getSession() != null;
    }
	
	/**
	 * Any non-zero status byte counts as on. The buffer starts at zero, so a transfer that fills
	 * nothing reads as off.
	 */
	protected boolean readStatus() {
		byte[] data = new byte[1];
		
		connection.controlTransfer (0x80, cmdStatus, 0, 0, data, 1, 100);
		
		return data[0] != 0;
	}
	
	/**
	 * Returns count data blocks of 512 bytes, or null on a short bulk read or when the attempts
	 * run out. Marker blocks are skipped and not counted. For example, count 128 needs at least
	 * four full 16384-byte reads.
	 */
	protected byte[] readBlock() {
		int count;
		byte[] result;
		
		synchronized (lock) {
			count = blockCount;
			result = new byte[512 * count];
		}

		// read buffer of 32 blocks of 512 bytes
		byte[] data = new byte[16384];
		byte[] buffer = data;
		int bufferSize = 16384;
	    int bytesRead = 0;
	    int retries = 0;
	    
	    while (bytesRead < count) {
	    	// retries counts every pass, not only failures, so the 22nd pass returns null.
	    	if (retries++ > 20) return null;
	    	
	    	// read 32 blocks
	        int actual = connection.bulkTransfer (inEndpoint, buffer, bufferSize, 100);
	        // A failed transfer is retried and uses up one attempt.
	        if (actual < 0) continue;
	        // A short read leaves bytesRead below count, so the method returns null.
	        if (actual != bufferSize) break;

	        // For each block of 512 bytes
	        for (int b = 0; b < 32; b++) {
	        	// blocks with the 0xAA 0x55 marker at every 64 bytes of the first half carry no data
	        	boolean broken = false;
	        	for (int k = 0; k < 256; k+=64) {
		        	// -86 is 0xAA as a signed Java byte.
		        	if (buffer[b * 512 + k] != -86 || buffer[b * 512 + k + 1] != 0x55) {
						broken = true;
						break;
					}
		        }
	        	
	        	// Only blocks marked at all four offsets (0, 64, 128 and 192) are skipped.
	        	if (!broken) continue;
	        	
	        	if (bytesRead < count) {
	        		System.arraycopy (buffer, 512 * b, result, 512 * bytesRead, 512);
	        	}
	        	
	            bytesRead++;

	            if (bytesRead >= count) {
	            	// additional read to drain any remaining buffered data
		            connection.bulkTransfer (inEndpoint, buffer, bufferSize, 100);
		            break;
		        }
	        }
	    }

	    if (bytesRead < count)
	    	return null;
	    
	    return result;
	}
	
	protected void resetDevice() {
		if (connection != null)
			connection.controlTransfer (0, cmdDisable, 0, 0, null, 0, 100);
	}

	public UsbLink(ScanMode h) {
		host = h;

		// take the connection and the endpoints from the current USB session, if any
		UsbAccess.UsbSession session = UsbAccess.instance(null).getSession();
		// Without a session, connection and both endpoints stay null.
		if (session == null) return;
		
		connection = session.connection;
		UsbInterface intf = session.device.getInterface (0);
		outEndpoint = intf.getEndpoint (0);
		outEndpoint.getDirection();
		inEndpoint = intf.getEndpoint (2);
		inEndpoint.getDirection();
	}

	/**
	 * Hands blocks read by the poll thread to the host in order. Blocks dequeued while streaming
	 * is off are discarded, not kept.
	 */
	private class DataQueueThread extends Thread {

		private volatile boolean running = false;

		private ArrayList queue = new ArrayList();
		private int queuedBytes = 0;

		private byte[] dequeue () {
			byte[] cmd = null;

			synchronized (queue) {
				int size = queue.size();
				if (size > 0) {
					cmd = (byte[])queue.get (0);
					queue.remove (0);
					queuedBytes -= cmd.length;
					// The clamp keeps the byte count from going negative.
					if (queuedBytes < 0)
						queuedBytes = 0;
				}
			}

			return cmd;
		}

		/**
		 * Setting running to true ends run() at its next loop check.
		 */
		public void requestStop () {
			running = true;
		}

		public boolean isFull () {
			synchronized (queue) {
				// The limit is 50 × 2048 = 102400 bytes. At 65536 bytes per read, a second queued
				// read makes the queue full.
				return queuedBytes > 50 * 2048;
			}
		}
		
		public void enqueue (byte[] data) {
			if (data == null) return;

			synchronized (queue) {
				queue.add (data);
				queuedBytes += data.length;
			}
		}

		@Override
		public void run() {
			super.run();

			while (!running) {

				byte[] data = dequeue();

				if (data == null) {
					try { Thread.sleep (5); }
					catch (Exception e) { e.printStackTrace(); }
					continue;
				}
				
				if (streaming)
					host.sendCommand (data);
			}
		}
	}
	
	private class PollThread extends Thread {

		private volatile boolean running = false;
		private volatile int interval = 100;

		private boolean lastStatus = false;
		
		/**
		 * Reports only changes to the host, as a 4-byte message: 90, 165, then 1 for off or 2 for
		 * on, with the last byte 0.
		 */
		private void pollStatus () {
			boolean status = readStatus();

			if (lastStatus && !status) {
				byte[] data = new byte[4];
				data[0] = 90;
				data[1] = (byte)165;
				data[2] = 1; // status went off
				host.writeData (data);
			}
			else if (!lastStatus && status) {
				byte[] data = new byte[4];
				data[0] = 90;
				data[1] = (byte)165;
				data[2] = 2; // status went on
				host.writeData (data);
			}

			lastStatus = status;
		}

		public void requestStop () {
			running = true;
		}
		
		public void setInterval (int i) {
			interval = i;
		}

		@Override
		public void run() {
			super.run();

			if (host != null)
				host.setOutputEnabled (true);

			int tick = 0;
			// Starting at 1 makes the first frame due at once.
			long heartbeat = 1;
			int retries = 0;

			// Because this starts as off, a status already on at start is reported as going on at
			// the first poll.
			lastStatus = false;

			while (!running) {

				pollStatus();

				try { Thread.sleep (5); }
				catch (Exception e) { e.printStackTrace(); }

				// The header goes first, then the device is disabled and re-enabled, with pauses
				// of 800, 800 and 100 ms between the steps.
				if (commandPending) {
					commandPending = false;
					writeHeader (pendingCommand);
					try { Thread.sleep (800); }
					catch (Exception e) { e.printStackTrace(); }
					resetDevice();
					try { Thread.sleep (800); }
					catch (Exception e) { e.printStackTrace(); }
					setDeviceEnabled (true);
					try { Thread.sleep (100); }
					catch (Exception e) { e.printStackTrace(); }
				}

				if (!streaming) continue;
				// No frame is requested while the queue is over its limit, so reads wait for the
				// host to catch up.
				if (queueThread == null || queueThread.isFull()) continue;

				long now = System.currentTimeMillis();

				if (now - heartbeat < interval) continue;

				// Lateness up to one interval is taken off heartbeat to keep the cadence. With
				// interval 100, heartbeat 1000 and now 1130, interrupt is 30 and heartbeat becomes
				// 1100, so the next frame is due at 1200. At now 1350, the 250 ms of lateness is
				// dropped and heartbeat becomes 1350.
				long interrupt = 0;
				if (heartbeat != 0) {
					interrupt = now - heartbeat - interval;
					if (interrupt > interval) interrupt = 0;
					heartbeat = System.currentTimeMillis() - interrupt;
				}
				else
					heartbeat = System.currentTimeMillis();

				tick += 1;
				byte[] cmdData = host.readFrame (tick);

				// one retry after a short pause
				boolean writeOK = writeBulk (cmdData) >= 0;
				if (!writeOK) {
					try { Thread.sleep (5); }
					catch (Exception e) { e.printStackTrace(); }
					writeOK = writeBulk (cmdData) >= 0;
				}

				if (!writeOK) continue;

				// A block is read only after a frame was written.
				byte[] rawData = readBlock();

				if (rawData != null) {
					retries = 0;
					if (queueThread != null)
						queueThread.enqueue (rawData);
				}
				else {
					// Twenty failed block reads in a row end the loop and turn host output off.
					if (++retries >= 20) break;
				}
			}

			if (host != null)
				host.setOutputEnabled (false);
		}
	}
	
	protected int writeBulk (byte[] data) {
		// Returns the bytes sent, or a negative value on failure; the timeout is 10 ms.
		int actual = connection.bulkTransfer (outEndpoint, data, data.length, 10);

		return actual;
	}
	
	protected int writeHeader (byte command) {
		// A 512-byte zero block with the command at byte 24.
		byte[] data = new byte[512];
		data[24] = command;
		int actual = connection.bulkTransfer (outEndpoint, data, data.length, 10);
		
		return actual;
	}

	/**
	 * Takes effect on the next readBlock; a read in progress keeps its count.
	 */
	protected void setBlockCount (int value) {
		synchronized (lock) {
			blockCount = value;
		}
	}
	protected void setPollInterval (int value) {
		// Clamped to 20–200 ms. With no poll thread, the value is not kept.
		if (value < 20) value = 20;
		else if (value > 200) value = 200;
		if (pollThread != null)
			pollThread.setInterval (value);
	}

	public void start2() {
		
		// The poll thread requests no frames until queueThread is set, so the queue thread is
		// started first.
		if (queueThread == null) {
			queueThread = new DataQueueThread();
			queueThread.start();
		}

		if (pollThread == null && connection != null) {
			// The device is disabled and then re-enabled before polling begins.
			resetDevice();
			setDeviceEnabled (true);
			pollThread = new PollThread();
			pollThread.start();
		}
	}
	
	public void stop() {
		if (pollThread != null) {
			// The stop is only requested, not waited for; each thread ends at its next loop check.
			pollThread.requestStop();
			pollThread = null;
			setDeviceEnabled (false);
		}

		if (queueThread != null) {
			queueThread.requestStop();
			queueThread = null;
		}
	}
	
}
