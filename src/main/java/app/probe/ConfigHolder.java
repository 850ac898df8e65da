package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * A session's data pipe (ProfileFactory.create()). The codec's bytes come in through sendRaw: the image
 * link's ("socket_data") through a FrameSplitter into frames, the state link's ("socket_state") through a
 * FrameParser into replies. Each frame reaches the listener as {"state": map, "raw": bytes}.
 * <p>
 * A frame is a header chunk (byte 8 = 0xFF) and data chunks of 525 bytes: 8 sync bytes, a chunk tag, the
 * block index, 512 payload bytes and 3 trailer bytes (app.probe2's chunks). raw is the data chunks' payloads
 * in order. The header's payload gives the state: [0] flags (0x01 live, 0x04 compound_invalid), [1] trans,
 * [2] zoom, [3] gain, [4] the status word (compound 0x80 with the steering code; decoded by tableSource
 * when set, else gainFunction gives the steer degree). A frame whose first chunk is no header carries no
 * state. A state reply (FrameParser: 5A A5 FF 00, length, type at [7]) of type 0x10 or 0x11 ([8] length,
 * then the bytes) gives calibrationData for the next frame.
 */
class ConfigHolder {
	public GainFunction gainFunction;
	public MapSource tableSource;
	public MapListener listener;
	/**
	 * A pipe switched off drops what comes in.
	 */
	public boolean enabled = true;
	/**
	 * One shared instance with public, mutable fields.
	 */
	public static final ConfigHolder instance = new ConfigHolder();
	static final int CHUNK = 525;
	static final int PAYLOAD = 10;
	FrameSplitter splitter;
	FrameParser parser;
	byte[] calibration;

	interface MapListener {
		void onResult(Map map);
	}

	void sendRaw(byte[] bytes, String tag) {
		if (!enabled) {
			return;
		}
		if ("socket_state".equals(tag)) {
			if (parser == null) {
				parser = new FrameParser();
				parser.setListener((data, length) -> onReply(data));
			}
			parser.feed(bytes);
		} else {
			if (splitter == null) {
				splitter = new FrameSplitter();
				splitter.listener = (data, length) -> onFrame(data);
			}
			splitter.feed(bytes);
		}
	}

	void onReply(byte[] reply) {
		int type = reply[7] & 0xff;
		if ((type == 0x10 || type == 0x11) && reply.length > 9) {
			int n = Math.min(reply[8] & 0xff, reply.length - 9);
			byte[] data = new byte[n];
			System.arraycopy(reply, 9, data, 0, n);
			calibration = data;
		}
	}

	void onFrame(byte[] packet) {
		int chunks = packet.length / CHUNK;
		Map result = new HashMap();
		int first = 0;
		if (chunks > 0 && (packet[8] & 0xff) == 0xff) {
			result.put("state", decodeState(packet));
			first = 1;
		}
		byte[] raw = new byte[(chunks - first) * 512];
		for (int i = first; i < chunks; i++) {
			System.arraycopy(packet, i * CHUNK + PAYLOAD, raw, (i - first) * 512, 512);
		}
		result.put("raw", raw);
		if (listener != null) {
			listener.onResult(result);
		}
	}

	Map decodeState(byte[] header) {
		int flags = header[PAYLOAD] & 0xff;
		int trans = header[PAYLOAD + 1] & 0xff;
		int zoom = header[PAYLOAD + 2] & 0xff;
		int word = header[PAYLOAD + 4] & 0xff;
		Map state = new HashMap();
		state.put("live", (flags & 0x01) != 0);
		state.put("trans", trans);
		state.put("zoom", zoom);
		state.put("gain", header[PAYLOAD + 3] & 0xff);
		if ((flags & 0x04) != 0) {
			state.put("compound_invalid", true);
		}
		if (tableSource != null) {
			state.putAll(tableSource.lookup(word, trans));
		} else if ((word & 0x80) != 0) {
			state.put("compound_enabled", true);
			state.put("compound_steer_degree", gainFunction != null ? gainFunction.gainAt(zoom, word) : 0f);
		}
		if (calibration != null) {
			state.put("calibrationData", calibration);
			calibration = null;
		}
		return state;
	}
}
