package app.probe;

import java.util.HashMap;
import java.util.Map;

import app.usb.UsbAccess;

/**
 * Message codec over a USB socket. attachSocket() must run before any method that touches the
 * socket, or they throw NullPointerException.
 */
public class ProbeSession2 extends MessageCodec
{
	public UsbDevice socket;
	public MessageCodec.ConnectListener connectListener;
	public MessageCodec.DataSink dataSink;
	public boolean connected = false;
	private boolean closed = false;
	public ProbeSession2.ResetCallback callback;

	/**
	 * disconnect() is the only path that unregisters this callback.
	 */
	public ProbeSession2() {
		this.callback = new ProbeSession2.ResetCallback();
		UsbAccess.forContext(null).register(this.callback);
	}

	@Override
	public void sendCommand(int command) {
		// The command value is ignored; every call resets the device.
		this.socket.resetDevice();
	}

	@Override
	public void disconnect() {
		this.socket.close();
		UsbAccess.forContext(null).unregister(this.callback);
		this.closed = true;
	}

	@Override
	public boolean isConnected() {
		return this.connected;
	}

	@Override
	public void reset() {
		this.socket.startThreads();
	}

	@Override
	public void setConnectListener(MessageCodec.ConnectListener listener) {
		this.connectListener = listener;
	}

	@Override
	public void setDataSink(MessageCodec.DataSink sink) {
		this.dataSink = sink;
	}

	public void attachSocket(UsbDevice socket) {
		this.socket = socket;
		// Callbacks that read settings return 0, false or null unless the data sink is an
		// UltrasoundDevice holding the expected setting types.
		socket.setListener(new ScanCallback() {
			@Override
			public void onFrame(byte[] data) {
			}

			@Override
			public int getCount() {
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
				// Forwards one state map per pending request, then clears the request. Later state
				// bytes are dropped until a new one is set. dataSink must be set here.
				if (socket.pendingState != null) {
					Map map = new HashMap<>();
					map.put("socket_state", data);
					ProbeSession2.this.dataSink.accept(map);
					socket.pendingState = null;
				}
			}

			@Override
			public void onDisconnected() {
				// The flag is cleared first, so isConnected() already reports false when listeners
				// are told.
				connected = false;
				ProbeSession2.this.shutdown();
			}

			@Override
			public byte[] buildRequest() {
				return dataSink != null ? dataSink.request("") : null;
			}

			@Override
			public void onConnected() {
				connected = true;
				if (connectListener != null) {
					connectListener.onConnected();
				}

			}

			@Override
			public void onStatus(byte first, byte second) {
			}

			@Override
			public boolean isClosing() {
				return false;
			}

			@Override
			public void onMap(Map map) {
				if (map != null && dataSink != null) {
					dataSink.accept(map);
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
					if (live instanceof ToggleSetting) {
						return ((ToggleSetting) live).isOn();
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

	/**
	 * connectListener must have been set; it is called without a null check.
	 */
	public void shutdown() {
		this.socket.close();
		this.connectListener.onDisconnected();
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
