package app.probe;

/**
 * A session that takes ProbeCallbackHolder's raw data (writeData, writeRaw). No session implements it:
 * ProbeCallbackHolder is never made.
 */
interface StreamDevice {
    void writeData(byte[] data);

    void writeRaw(byte[] data);
}
