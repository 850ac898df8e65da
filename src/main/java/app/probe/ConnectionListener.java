package app.probe;

/**
 * Hears an AsyncSocket: connected, disconnected, and each read with the socket's mode and its length.
 */
interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onData(byte[] data, int mode, int length);
}
