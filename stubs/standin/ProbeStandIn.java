// Stand-in for a Wi-Fi probe (a device): plays one on this machine for the tests and the start; see the class comment.
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a Wi-Fi probe (a device, not rebuilt) on this machine, as app.probe2's links talk to
 * it: it listens on 127.0.0.1:5001 (link), 5002 (image stream) and 5003 (commands and status). On 5002
 * it reads the app's pings and streams frames of `lines` 525-byte packets (5A A5 FF 00 5A A5 FF 00,
 * type 0, block index, 512 samples, 3 trailer bytes) at frame pace; each frame is computed from the
 * last commands: a ramp that moves down one step a frame, its brightness following the gain. On 5003
 * it reads the command frames (5A A5 state packets, 58 85 / 5F F5 16-byte frames, 55 AA FF 00 long
 * frames, 57 75 channel selects; the gain is the first one a batch carries), checks their checksums (bytes summing to 0 mod 256) and answers
 * each good one with an AB BA status frame; a frame with a bad checksum gets no answer. A 5A A5 packet
 * carries the zoom level in bits 0-1 of byte 2 and, in bit 7, a run request (ProbeSettings), and the
 * gain in byte 3 (CommandBase); ProbeSettings' packets carry flags there, 0 unless a reset is asked, so
 * a 0 leaves the gain. The status tells what the probe was last sent: running, the frame count, the depth
 * level and mode of the zoom level, harmonic imaging (byte 10 of a 5F F5 frame); no command sets a pitch.
 * Start it in a test with {@code new ProbeStandIn(128).start()} (close() stops it), or from the
 * command line: {@code java -cp target/classes standin.ProbeStandIn [lines]}.
 * <p>
 * Given a model name instead ({@code new ProbeStandIn("SH-2R A-1234")}, or that name on the command line), it
 * plays an app.probe Wi-Fi probe on the same ports: it beacons the name every 500 ms to UDP 127.0.0.1:52012
 * (55 AA FF 00, code 0x80, name at 32), reads the heartbeat and setting packets on 5003 (5A A5 live/mode/zoom
 * and gain, 5F F5 compound and biopsy enhance, 58 85 colour mode and gain, 59 95 PW gain, A5 5A magnetic read
 * switch and calibration request) and answers each read with a 525-byte status reply (and a calibration
 * request with a type-0x11 reply holding its sensor's calibration), and once live streams frames on 5002 at
 * frame pace: a header chunk (byte 8 = FF: live, zoom, gain, the compound word cycling 0x80/0x90/0xA0, or the
 * biopsy word 0x40 with its steering index) and the data chunks (payload at 10) of an SH-2R frame, 256 lines
 * of 512 samples and a needle block in B (while the magnetic read is on: a straight needle's 16 sensor points,
 * x y z in quarter mm), 128 lines and 32 suffix lines in colour, power and PW.
 * Samples ramp with the frame number, their peak follows the gain, the image ends deeper the lower the zoom
 * index; colour cells' power follows the colour gain and PW lines follow the PW gain.
 */
public class ProbeStandIn implements Closeable {
    public static final int LINK_PORT = 5001, IMAGE_PORT = 5002, CONTROL_PORT = 5003;
    static final int FRAME_MS = 66;

    final int lines;
    /** The model name app.probe's probe beacons; null plays app.probe2's. */
    final String model;
    volatile boolean live, compound, needleRead, calibrationAsked, harmonic;
    volatile int biopsy;
    volatile int mode, zoom, colorMode, colorGain = 50, pwGain = 40;
    final List<ServerSocket> servers = new ArrayList<>();
    final List<Socket> clients = new ArrayList<>();
    volatile boolean running;
    volatile int gain = 64;
    volatile int frameCount;
    volatile int accepted, rejected;

    public ProbeStandIn(int lines) {
        this.lines = lines;
        this.model = null;
    }

    public ProbeStandIn(String model) {
        this.lines = 256;
        this.model = model;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        if (args.length > 0 && !args[0].matches("\\d+")) {
            ProbeStandIn probe = new ProbeStandIn(String.join(" ", args)).start();
            System.out.println("app.probe stand-in \"" + probe.model + "\": beacons on UDP 52012, 127.0.0.1:5002-5003; Ctrl-C stops it");
            Thread.currentThread().join();
        }
        ProbeStandIn probe = new ProbeStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 128).start();
        System.out.println("probe stand-in on 127.0.0.1:5001-5003, " + probe.lines + " lines; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public ProbeStandIn start() throws IOException {
        running = true;
        if (model != null) {
            listen(IMAGE_PORT, this::streamWifi);
            listen(CONTROL_PORT, this::serveWifiState);
            thread(this::beacon);
            return this;
        }
        listen(LINK_PORT, this::drain);
        listen(IMAGE_PORT, this::serveImages);
        listen(CONTROL_PORT, this::serveControl);
        return this;
    }

    /** Command frames answered and refused so far. */
    public int accepted() {
        return accepted;
    }

    public int rejected() {
        return rejected;
    }

    @Override
    public void close() {
        running = false;
        synchronized (clients) {
            for (ServerSocket s : servers) {
                closeQuietly(s);
            }
            for (Socket s : clients) {
                closeQuietly(s);
            }
        }
    }

    interface Session {
        void serve(Socket socket) throws IOException;
    }

    void listen(int port, Session session) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        synchronized (clients) {
            servers.add(server);
        }
        thread(() -> {
            while (running) {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (IOException e) {
                    return;
                }
                synchronized (clients) {
                    clients.add(socket);
                }
                thread(() -> {
                    try {
                        session.serve(socket);
                    } catch (IOException e) {
                        // the app closed the connection
                    } finally {
                        closeQuietly(socket);
                    }
                });
            }
        });
    }

    void drain(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        byte[] buffer = new byte[4096];
        while (running && in.read(buffer) >= 0) {
            // the link's and the pings' bytes are read and dropped
        }
    }

    void serveImages(Socket socket) throws IOException {
        thread(() -> {
            try {
                drain(socket);
            } catch (IOException e) {
                // closed
            }
        });
        OutputStream out = socket.getOutputStream();
        while (running) {
            long next = System.currentTimeMillis() + FRAME_MS;
            out.write(frame(frameCount++));
            out.flush();
            sleep(next - System.currentTimeMillis());
        }
    }

    /** The packets of frame number n: sample s of each line is ((s + n) % 64) / 64 of the gain's brightness. */
    byte[] frame(int n) {
        int peak = Math.min(254, (gain & 127) * 2);
        byte[] frame = new byte[lines * 525];
        for (int line = 0; line < lines; line++) {
            int at = line * 525;
            byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
            System.arraycopy(sync, 0, frame, at, 8);
            frame[at + 9] = (byte) line;
            for (int s = 0; s < 512; s++) {
                frame[at + 10 + s] = (byte) (peak * ((s + n) % 64) / 64);
            }
        }
        return frame;
    }

    void serveControl(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] stream = new byte[0];
        byte[] buffer = new byte[4096];
        int n;
        while (running && (n = in.read(buffer)) >= 0) {
            byte[] joined = new byte[stream.length + n];
            System.arraycopy(stream, 0, joined, 0, stream.length);
            System.arraycopy(buffer, 0, joined, stream.length, n);
            int used = 0;
            int size;
            gainTaken = false;
            while ((size = frameSize(joined, used)) > 0 && used + size <= joined.length) {
                if (command(joined, used, size)) {
                    accepted++;
                    out.write(status());
                    out.flush();
                } else {
                    rejected++;
                }
                used += size;
            }
            if (size == 0) {
                used = joined.length; // unknown bytes: dropped
            }
            stream = java.util.Arrays.copyOfRange(joined, used, joined.length);
        }
    }

    /** The size of the frame at d[at], 0 if its header is unknown, -1 if too little has come. */
    static int frameSize(byte[] d, int at) {
        int left = d.length - at;
        if (left < 2) {
            return -1;
        }
        int a = d[at] & 255, b = d[at + 1] & 255;
        if ((a == 0x5A && b == 0xA5) || (a == 0x57 && b == 0x75)) {
            return 4;
        }
        if ((a == 0x58 && b == 0x85) || (a == 0x5F && b == 0xF5)) {
            return 16;
        }
        if (a == 0x55 && b == 0xAA) {
            return left < 5 ? -1 : (d[at + 4] & 255) < 6 ? 0 : d[at + 4] & 255;
        }
        return 0;
    }

    /** Only the first gain of one tick's commands (the primary channel's) is taken. */
    boolean gainTaken;

    void takeGain(int value) {
        if (!gainTaken) {
            gain = value & 127;
            gainTaken = true;
        }
    }

    /** Checks a frame's checksum and takes its gain; false for a bad frame. */
    boolean command(byte[] d, int at, int size) {
        int a = d[at] & 255;
        if (size == 4) {
            if (a == 0x5A) {
                live = (d[at + 2] & 0x80) != 0;
                zoom = d[at + 2] & 3;
                if (d[at + 3] != 0) {
                    takeGain(d[at + 3]);
                }
            }
            return true;
        }
        int sum = 0;
        for (int i = 0; i < size; i++) {
            sum += d[at + i] & 255;
        }
        if ((sum & 255) != 0) {
            return false;
        }
        if (a == 0x58) {
            takeGain(d[at + 5]);
        } else if (a == 0x5F) {
            harmonic = d[at + 10] != 0;
        } else if (a == 0x55 && size >= 24 && d[at + 6] == 0x20) {
            takeGain(d[at + 9]);
        }
        return true;
    }

    /** AB BA status: running, frame count, depth level (0, 21, 42, 63) and mode of the zoom level, harmonic, pitch 0. */
    byte[] status() {
        return new byte[] {(byte) 0xAB, (byte) 0xBA, (byte) (live ? 0x80 : 0), (byte) frameCount, (byte) (21 * zoom),
                (byte) zoom, (byte) (harmonic ? 1 : 0), 0, 0, 0, 0, 0};
    }

    /** The beacon app.probe's WifiConnector reads: code 0x80, uuid at 16, name at 32, bytes 0..55 summing to 0. */
    public byte[] beaconPacket() {
        byte[] p = new byte[57];
        byte[] head = {0x55, (byte) 0xAA, (byte) 0xFF, 0};
        System.arraycopy(head, 0, p, 0, 4);
        p[7] = (byte) 0x80;
        byte[] uuid = "STANDIN-0001".getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(uuid, 0, p, 16, uuid.length);
        byte[] name = model.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, p, 32, Math.min(24, name.length));
        int sum = 0;
        for (int i = 0; i < 56; i++) {
            sum += p[i] & 255;
        }
        p[6] = (byte) -sum;
        return p;
    }

    void beacon() {
        try (java.net.DatagramSocket socket = new java.net.DatagramSocket()) {
            byte[] p = beaconPacket();
            while (running) {
                socket.send(new java.net.DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 52012));
                sleep(500);
            }
        } catch (IOException e) {
            // stopped
        }
    }

    /** Reads the app's packets on 5003 and answers each read with a status reply. */
    void serveWifiState(Socket socket) throws IOException {
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while (running && (n = in.read(buffer)) >= 0) {
            int at = 0;
            while (at + 4 <= n) {
                int a = buffer[at] & 255, b = buffer[at + 1] & 255;
                if (a == 0x5A && b == 0xA5) {
                    int flags = buffer[at + 2] & 255;
                    live = (flags & 0x80) != 0;
                    mode = (flags >> 2) & 3;
                    zoom = flags & 7;
                    gain = buffer[at + 3] & 127;
                    at += 4;
                } else if (a == 0x5C && b == 0xC5) {
                    at += 4;
                } else if (a == 0xA5 && b == 0x5A) {
                    if (buffer[at + 4] == 0x10 && at + 6 < n) {
                        needleRead = buffer[at + 6] == 1;
                    } else if (buffer[at + 4] == 0x11) {
                        calibrationAsked = true;
                    }
                    at += Math.max(6, ((buffer[at + 2] & 255) << 8) | (buffer[at + 3] & 255));
                } else if (at + 16 <= n) {
                    if (a == 0x5F) {
                        compound = buffer[at + 8] == 1;
                        biopsy = buffer[at + 5] & 255;
                    } else if (a == 0x58) {
                        colorMode = buffer[at + 8];
                        colorGain = buffer[at + 9] & 255;
                    } else if (a == 0x59) {
                        pwGain = buffer[at + 10] & 255;
                    }
                    at += 16;
                } else {
                    break;
                }
            }
            accepted++;
            byte[] reply = new byte[525];
            byte[] head = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x02, 0x0D};
            System.arraycopy(head, 0, reply, 0, head.length);
            reply[8] = (byte) (live ? 1 : 0);
            out.write(reply);
            if (calibrationAsked) {
                // the sensor's calibration: a 4-byte header (its length) and eight 32-bit offsets, 3 * i + 1 each
                calibrationAsked = false;
                byte[] calibration = reply.clone();
                calibration[7] = 0x11;
                calibration[8] = 36;
                calibration[9] = 32;
                for (int i = 0; i < 8; i++) {
                    calibration[13 + 4 * i] = (byte) (3 * i + 1);
                }
                out.write(calibration);
            }
            out.flush();
        }
    }

    void streamWifi(Socket socket) throws IOException {
        thread(() -> {
            try {
                drain(socket);
            } catch (IOException e) {
                // closed
            }
        });
        OutputStream out = socket.getOutputStream();
        // A run ends with two frames whose header says not live: app.probe's pipe learns the live state only
        // from headers and passes a frame on when the next one begins.
        int ending = 0;
        while (running) {
            long next = System.currentTimeMillis() + FRAME_MS;
            if (live) {
                ending = 2;
            }
            if (live || ending-- > 0) {
                out.write(wifiFrame(frameCount++));
                out.flush();
            }
            sleep(next - System.currentTimeMillis());
        }
    }

    /** Frame n as chunks: the header, then the image, suffix and needle blocks of the current mode. */
    byte[] wifiFrame(int n) {
        int mode = this.mode; // one mode for the whole frame, though a command changes it meanwhile
        boolean b = mode == 0;
        int imageLines = b ? 256 : 128, blocks = b ? 257 : 161;
        byte[] payload = new byte[blocks * 512];
        int peak = Math.min(254, gain * 2), extent = 512 - 48 * zoom;
        for (int line = 0; line < imageLines; line++) {
            for (int s = 0; s < extent; s++) {
                payload[line * 512 + s] = (byte) (peak * ((s + line / 8 + n) % 64) / 64);
            }
        }
        int suffix = imageLines * 512;
        for (int p = 0; b && needleRead && p < 16; p++) {
            // a needle from (-15, 2, 5) mm down to (0, 2, 35) mm, each coordinate little-endian in quarter mm
            int[] point = {4 * (p - 15), 8, 4 * (5 + 2 * p)};
            for (int c = 0; c < 3; c++) {
                for (int k = 0; k < 4; k++) {
                    payload[suffix + 12 * p + 4 * c + k] = (byte) (point[c] >> (8 * k));
                }
            }
        }
        if (mode == 2) {
            for (int i = 0; i < 32 * 512; i += 2) {
                payload[suffix + i] = (byte) ((i / 2 + n) % 128 - 64);
                payload[suffix + i + 1] = (byte) Math.min(255, colorGain * 2 + i % 40);
            }
        } else if (mode == 3) {
            java.util.Arrays.fill(payload, suffix, suffix + 32 * 512, (byte) 0xFF);
            java.util.Arrays.fill(payload, suffix, suffix + 512, (byte) n);
            for (int block = 0; block < 4; block++) {
                for (int i = 0; i < 128; i++) {
                    payload[suffix + 4096 + block * 128 + i] = (byte) Math.min(254, pwGain * 2 * i / 128);
                }
            }
        }
        byte[] frame = new byte[(blocks + 1) * 525];
        byte[] sync = {0x5A, (byte) 0xA5, (byte) 0xFF, 0, 0x5A, (byte) 0xA5, (byte) 0xFF, 0};
        for (int c = 0; c <= blocks; c++) {
            System.arraycopy(sync, 0, frame, c * 525, 8);
            frame[c * 525 + 9] = (byte) c;
        }
        frame[8] = (byte) 0xFF;
        frame[10] = (byte) (live ? 1 : 0);
        frame[12] = (byte) zoom;
        frame[13] = (byte) gain;
        frame[14] = (byte) ((biopsy & 0x80) != 0 ? (compound ? 0x80 : 0) | 0x40 | (biopsy & 0x0F) << 2
                : compound ? 0x80 + 0x10 * (n % 3) : 0);
        for (int c = 0; c < blocks; c++) {
            System.arraycopy(payload, c * 512, frame, (c + 1) * 525 + 10, 512);
        }
        return frame;
    }

    static void thread(Runnable r) {
        Thread t = new Thread(r, "probe-stand-in");
        t.setDaemon(true);
        t.start();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(Math.max(1, ms));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
