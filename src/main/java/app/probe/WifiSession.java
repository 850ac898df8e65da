package app.probe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Arrays;

/**
 * Listens for probe beacons on a UDP port and hands each datagram to its listener. listen sets the port,
 * startSession starts receiving (if not already), refreshState stops until the next start.
 */
class WifiSession {
    interface SessionListener {
        void onPacket(byte[] packet);
    }

    final SessionListener listener;
    int port;
    DatagramSocket socket;
    Thread receiver;

    WifiSession(SessionListener listener) {
        this.listener = listener;
    }

    static WifiSession create(SessionListener listener) {
        return new WifiSession(listener);
    }

    synchronized void listen(int port) {
        this.port = port;
    }

    synchronized void startSession() {
        if (socket != null) {
            return;
        }
        try {
            DatagramSocket s = new DatagramSocket(null);
            try {
                s.setReuseAddress(true);
                s.setBroadcast(true);
                s.bind(new InetSocketAddress(port));
            } catch (IOException e) {
                s.close();
                throw e;
            }
            socket = s;
        } catch (IOException e) {
            return;
        }
        final DatagramSocket s = socket;
        receiver = new Thread(() -> receive(s), "WifiSession-" + port);
        receiver.setDaemon(true);
        receiver.start();
    }

    void receive(DatagramSocket s) {
        byte[] buffer = new byte[2048];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                break;
            }
            listener.onPacket(Arrays.copyOf(packet.getData(), packet.getLength()));
        }
    }

    synchronized void refreshState() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
