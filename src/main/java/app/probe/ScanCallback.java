package app.probe;

import java.util.Map;

/**
 * Callback surface a scan session drives: lifecycle, tag and gain control, raw data in and out.
 */
public interface ScanCallback {
  byte[] readData();
  boolean isReady();
  void setTag(int tag);
  void setGain(byte gain, byte gainIndex);
  int getStatus();
  void onResult(Map ret);
  void onData(byte[] rf0Data);
  void start();
  void sendData(byte[] rf0Data);
  void stop();
  void reset();
  void writeData(byte[] rf0Data);
  boolean isRunning();
}
