package app.probe;

import java.util.Map;

/**
 * Callback surface a USB driver (UsbDevice) drives: what to send, the session's live and PA state,
 * transducer count and level, the link's start and end, and what the probe sent (frames as a map,
 * state packets as bytes). The codecs ProbeSession2, ScanController and ProbeCallbackHolder give it.
 */
public interface ScanCallback {
  byte[] readData();
  boolean isLive();
  void applyLevel(int level);
  void onPair(byte first, byte second);
  int getCount();
  void onResult(Map ret);
  void onData(byte[] rf0Data);
  void onConnected();
  void onPacket(byte[] rf0Data);
  void onDisconnected();
  void onIdle();
  void onSocketState(byte[] rf0Data);
  boolean hasBuiltInPa();
}
