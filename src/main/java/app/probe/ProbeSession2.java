/*
 * Adapts a UsbDevice socket to the MessageCodec interface. open starts the socket's threads and
 * setTimeout resets the device, while the socket's callbacks drive the connected flag and forward
 * results and socket-state bytes to the data sink. When the sink is an UltrasoundDevice, it also
 * answers the socket's questions about the transducer sequence and the live toggle. A
 * ResetCallback registered with UsbAccess at construction shuts the session down when USB access
 * closes, and shutdown runs its teardown at most once.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

import app.usb.UsbAccess;

public class ProbeSession2 extends MessageCodec
{
	public UsbDevice socket;
	public MessageCodec.Listener connectListener;
	public MessageCodec.Handler dataSink;
	public boolean connected = false;
	private boolean closed = false;
	public ProbeSession2.ResetCallback callback;

	/**
	 * close() and shutdown() unregister this callback.
	 */
	public ProbeSession2() {
		this.callback = new ProbeSession2.ResetCallback();
		UsbAccess.forContext(null).register(this.callback);
	}

	/**
	 * Connects: ScanManager sets the timeout once it listens. The value is ignored; every call resets
	 * the device, which then reports itself ready (onConnected).
	 */
	@Override
	public void setTimeout(int command) {
		this.socket.resetDevice();
	}

	@Override
	public void close() {
		this.socket.close();
		UsbAccess.forContext(null).unregister(this.callback);
		this.closed = true;
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public boolean isOpen() {
		return this.connected && !this.closed;
	}

	@Override
	public void open() {
		this.socket.startThreads();
	}

	@Override
	public void addListener(MessageCodec.Listener listener) {
		this.connectListener = listener;
	}

	@Override
	public void setListener(MessageCodec.Handler sink) {
		this.dataSink = sink;
	}

	/**
	 * This has to run before open, setTimeout, close or shutdown, which all dereference socket;
	 * the socket's listener is installed here.
	 */
	public void attachSocket(UsbDevice socket) {
		this.socket = socket;
		socket.setListener(new ScanCallback() {
			@Override
			public void onData(byte[] data) {
			}

			@Override
			public int getCount() {
				// Without an UltrasoundDevice sink whose TRANSDUCER setting is a
				// ControlledSequence, the count is 0.
				if (dataSink instanceof UltrasoundDevice) {
					Setting transducer = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.TRANSDUCER.toString());
					if (transducer instanceof ControlledSequence) {
						return ((ControlledSequence) transducer).getCount();
					}
				}

				return 0;
			}

			@Override
			public void onSocketState(byte[] data) {
				// State bytes are forwarded under the key socket_state only while the socket has a
				// pending cmdBuf; cmdBuf is then cleared, so further state bytes are dropped until
				// it is set again.
				if (socket.cmdBuf != null) {
					Map map = new HashMap<>();
					map.put("socket_state", data);
					ProbeSession2.this.dataSink.applyParams(map);
					socket.cmdBuf = null;
				}
			}

			@Override
			public void onDisconnected() {
				connected = false;
				ProbeSession2.this.shutdown();
			}

			@Override
			public byte[] readData() {
				// Returns null until a sink is set.
				return dataSink != null ? dataSink.loadData("") : null;
			}

			@Override
			public void onConnected() {
				connected = true;
				if (connectListener != null) {
					connectListener.start();
				}

			}

			@Override
			public void onPair(byte first, byte second) {
			}

			@Override
			public boolean hasBuiltInPa() {
				return false;
			}

			@Override
			public void onResult(Map map) {
				if (map != null && dataSink != null) {
					dataSink.applyParams(map);
				}

			}

			@Override
			public void applyLevel(int level) {
				if (dataSink instanceof UltrasoundDevice) {
					Setting transducer = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.TRANSDUCER.toString());
					if (transducer instanceof ControlledSequence) {
						((ControlledSequence) transducer).applyLevel(level);
					}
				}

			}

			@Override
			public boolean isLive() {
				Setting live;
				if (dataSink instanceof UltrasoundDevice) {
					live = ((UltrasoundDevice) dataSink).getSetting(Setting.SettingKey.LIVE.toString());
					// Reports false unless the LIVE setting is a ToggleSetting, and in that case
					// reports its readiness.
					if (live instanceof ToggleSetting) {
						return ((ToggleSetting) live).isReady();
					}
				}

				return false;
			}

			@Override
			public void onPacket(byte[] data) {
			}

			@Override
			public void onIdle() {
			}
		});
	}

	public void shutdown() {
		// The closed check and set happen under the lock, so concurrent calls from a disconnect
		// and a USB close tear down only once.
		synchronized (this) {
			if (this.closed)
				return;
			this.closed = true;
		}
		this.socket.close();
		UsbAccess.forContext(null).unregister(this.callback);
		this.connectListener.stop();
	}

	private class ResetCallback implements UsbAccess.ResetListener {
		private ResetCallback() {

		}

		@Override
		public void onReset() {
		}

		@Override
		public void onClosed() {
			ProbeSession2.this.shutdown();
		}
	}
}
