package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * Makes the data pipe of a USB model's session (Sl7cProbe names it; the other USB models' ResponseFactory is
 * this one). UsbDevice hands on what the probe sent in whole pieces, so nothing is reassembled: each
 * "socket_data" is one frame, the lines of one burst (the probe's AA 55 filler packets left out), and reaches
 * the listener as {"state": {}, "raw": frame}; the probe sends no state with its frames, so the state is empty
 * and the session's settings stand. A "socket_state" packet 5A A5 01 tells that the probe went live, 5A A5 02
 * that it froze: {"state": {"live": ...}}.
 */
public class UsbResponseFactory {

    public static ConfigHolder create() {
        return new ConfigHolder() {
            @Override
            void sendRaw(byte[] bytes, String tag) {
                if (!enabled || listener == null) {
                    return;
                }
                Map state = new HashMap();
                Map result = new HashMap();
                if ("socket_state".equals(tag)) {
                    if (bytes.length < 3 || bytes[0] != 0x5a || bytes[1] != (byte) 0xa5 || (bytes[2] != 1 && bytes[2] != 2)) {
                        return;
                    }
                    state.put("live", bytes[2] == 1);
                } else {
                    result.put("raw", bytes);
                }
                result.put("state", state);
                listener.onResult(result);
            }
        };
    }
}
