/*
 * Drives a USB bulk device through two worker threads. The poll thread writes command buffers
 * obtained from the listener and reads back bursts of 512-byte packets. The queue thread hands
 * each burst to the listener as a map entry. The constructor looks up the connection and
 * endpoints, startThreads opens the device and starts both threads, and close stops them and drops
 * the connection. Each command written also resets the mode, buffer size and polling interval from
 * bytes inside it, and the notify and query helpers forward to the ScanCallback listener.
 */
package app.probe;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.usb.UsbAccess;

abstract public class UsbDevice {

    /**
     * Entry of modeMap; its name is the key used to find a ProfileTable in getModes().
     */
    public static class ModeInfo {
        public byte code;
        public String name;

        public ModeInfo(byte code, String name) {
            this.code = code;
            this.name = name;
        }
    }

    /**
     * ready, status, useAlt, mode and version are overwritten from every command buffer by
     * sendCommand.
     */
    public boolean ready;
    public int status;
    public boolean busy;
    public boolean useAlt;
    protected int mode;
    public int version;
    public UsbDeviceConnection connection;
    public UsbEndpoint outEndpoint;
    public UsbEndpoint inEndpoint;
    protected boolean stopped;
    public boolean pendingReset;
    public Map settings;
    ScanCallback listener;
    public byte[] cmdBuf;
    /**
     * Control-transfer request codes: cmdOpen, cmdControl and cmdStatus are used by sendInit,
     * sendControl and queryState.
     */
    final int cmdOpen = 0xc1;
    final int cmdControl = 0xc2;
    final int cmdStatus = 0xc3;
    final int cmdRead = 0xc5;
    final int cmdWrite = 0xc6;
    final int cmdClose = 0xc7;
    final int packetSize = 512;
    Map modeMap = new HashMap();
    int readTimeoutMs = 5000;
    int retryDelayMs = 1000;
    public byte sendByte = 0;
    /**
     * Minimum milliseconds between commands in PollThread; setInterval keeps it within 20..200.
     */
    protected int interval = 200;
    public byte[] lastCmd = new byte[512];
    /**
     * Static, so one lock is shared by every UsbDevice instance; it guards resizing of dataBuf.
     */
    static final Object LOCK = new Object();
    PollThread pollThread = null;
    DataQueueThread dataThread = null;
    byte[] rxBuf = new byte[512];
    /**
     * dataBuf holds packetCount packets of 512 bytes, 160 by default (81920 bytes), and is resized
     * by setBufferPackets.
     */
    int packetCount = 160;
    byte[] dataBuf = new byte[512 * packetCount];
    protected boolean wasActive = false;
    /**
     * One bulk read asks for 32 packets, 16384 bytes.
     */
    int chunkSize = 512 * 32;
    byte[] chunkBuf = new byte[chunkSize];
    /**
     * Selects which modeMap entry, and so which profile table, updateMode consults.
     */
    public int modeIndex = 0;

    /**
     * Result becomes the polling interval in updateMode, clamped to 20..200 ms by setInterval.
     */
    protected abstract int computeTimeout(int mode, boolean useAlt);

    /**
     * Maps mode names to ProfileTable objects; getModeConfig looks names up here.
     */
    public abstract Map getModes();

    /**
     * Returns -1 without a connection or out endpoint; otherwise it returns the byte count or
     * negative error from bulkTransfer, which has a one-second timeout.
     */
    protected int writeBulk(byte[] data) {
        if (connection == null) {
            return -1;
        } else {
            if (outEndpoint == null) {
                return -1;
            } else {
                return connection.bulkTransfer(outEndpoint, data, data.length, 1000);
            }
        }
    }

    /**
     * Sends one zero-filled 512-byte packet carrying value at offset 24, with a 10 ms timeout. It
     * needs a live connection and is used by the poll thread's reset sequence.
     */
    int sendReset(byte value) {
        byte[] buf2 = new byte[packetSize];
        buf2[24] = value;
        return connection.bulkTransfer(outEndpoint, buf2, packetSize, 10);
    }

    /**
     * Decodes state from fixed offsets of the outgoing buffer, so data must be at least 74 bytes
     * long. Byte 60 maps 0 to mode 0, 2 to mode 4 and anything else to mode 2; for example, 1
     * gives mode 2. Byte 6 is cleared in the caller's own array before the write, and lastCmd
     * refers to that same array.
     */
    public int sendCommand(byte[] data) {
        lastCmd = data;
        if (data[2] == 1) {
            ready = true;
        } else {
            ready = false;
        }
        status = data[3];
        if (data[16] == 1) {
            useAlt = true;
        } else {
            useAlt = false;
        }
        if (data[60] == 0) {
            mode = 0;
        } else if (data[60] == 2) {
            mode = 4;
        } else {
            mode = 2;
        }
        version = data[73];
        data[6] = 0;
        // Runs before the write, so the readFrames that follows this command already expects the
        // new packet count.
        updateMode();
        return writeBulk(data);
    }

    public void setListener(ScanCallback callback) {
        listener = callback;
    }

    /**
     * Allocates only when the byte size changes; for example, 100 packets gives a new 51200-byte
     * buffer, and 160 keeps the default one.
     */
    public void setBufferPackets(int packets) {
        synchronized (LOCK) {
            packetCount = packets;
            if (dataBuf.length != packets * 512) {
                dataBuf = new byte[packets * 512];
            }
        }
    }

    public void setPendingReset(boolean pending) {
        pendingReset = pending;
    }

    public void setSendByte(byte value) {
        sendByte = value;
    }

    /**
     * Takes effect at the next updateMode, which runs on the next sendCommand.
     */
    public void setMode(int i) {
        modeIndex = i;
    }

    public void notifyStatus(int status) {
        if (listener != null) listener.applyLevel(status);
    }

    /**
     * For example, 5 becomes 20 and 500 becomes 200.
     */
    protected void setInterval(int s) {
        if (s < 20) s = 20;
        if (s > 200) s = 200;
        interval = s;
    }

    /**
     * Each thread is created only while its field is null, so repeated calls start nothing new.
     * The device is opened and switched on just before the poll thread starts.
     */
    public void startThreads() {
        if (dataThread == null) {
            dataThread = new DataQueueThread();
            dataThread.start();
        }

        if (pollThread == null) {
            sendInit();
            sendControl(true);
            pollThread = new PollThread();
            pollThread.start();
        }
    }

    /**
     * Looks up the profile for the current mode in the table chosen by modeIndex. When one is
     * found, the buffer holds step plus high packets; for example, step 120 and high 40 give 160
     * packets. A missing profile leaves the buffer size as it was, while the interval is
     * recomputed every time.
     */
    public void updateMode() {
        Setting.ScanMode scanMode = Setting.ScanMode.MODE_B;
        switch (mode) {
            case 0:
            case 1:
                scanMode = Setting.ScanMode.MODE_B;
                scanMode.toString();
                break;
            case 2:
                scanMode = Setting.ScanMode.MODE_BC;
                scanMode.toString();
                break;
            case 3:
                scanMode = Setting.ScanMode.MODE_BP;
                scanMode.toString();
                break;
            case 4:
                scanMode = Setting.ScanMode.MODE_BD;
                scanMode.toString();
                break;
        }
        ProfileTable mc = getModeConfig(modeIndex);
        Map profileMap = mc.profiles;
        if (profileMap != null) {
            int modeKey = mode;
            // mode is boxed to Integer, so the profile map must be keyed by Integer mode numbers.
            if (profileMap.containsKey(modeKey)) {
                ProfileTable.Profile profile = (ProfileTable.Profile) profileMap.get(mode);
                if (profile != null) {
                    int linesPerBurst = profile.step;
                    int val = profile.high;
                    int bufferPackets = linesPerBurst + val;
                    setBufferPackets(bufferPackets);
                }
            }
        }
        setInterval(this.computeTimeout(this.mode, this.useAlt));
    }

    public void notifyEvent(byte eventType, byte eventData) {
        if (listener != null) listener.onPair(eventType, eventData);
    }

    /**
     * An index absent from modeMap throws NullPointerException here. A name absent from getModes()
     * returns null, which then fails in updateMode.
     */
    ProfileTable getModeConfig(int index) {
        // getModes() fills modeMap on its first call, so it runs first.
        Map modes = getModes();
        ModeInfo m = (ModeInfo) modeMap.get(index);
        ProfileTable mc = (ProfileTable) modes.get(m.name);
        return mc;
    }

    /**
     * Without a session, connection and both endpoints stay null, so writes return -1 and the
     * open, switch and status transfers are skipped. Endpoint 0 of interface 0 is taken for output
     * and endpoint 2 for input.
     */
    void initUsb() {
        UsbAccess finder = UsbAccess.getInstance(null);
        UsbAccess.UsbSession dev = finder.getSession();
        if (dev != null) {
            connection = dev.connection;
            UsbInterface usbIface = dev.device.getInterface(0);
            outEndpoint = usbIface.getEndpoint(0);
            outEndpoint.getDirection();
            inEndpoint = usbIface.getEndpoint(2);
            inEndpoint.getDirection();
        }
    }

    /**
     * Converts a rate per second to a delay in ms after clamping the rate to 1..25: 0.5 gives
     * 1000, 10 gives 100 and 50 gives 40.
     */
    public int rateToDelay(double rate) {
        if (rate <= 1.0) {
            rate = 1.0;
        }
        return (int) (1000.0 / (rate >= 25.0 ? 25.0 : rate));
    }

    public UsbDevice() {
        initUsb();
    }

    /**
     * Opens and switches on at once on the calling thread, then reports readiness. The
     * pendingReset path in PollThread instead also sends a reset packet and waits between steps.
     */
    public void resetDevice() {
        sendInit();
        sendControl(true);
        notifyReady();
    }

    /**
     * stopPolling only sets a flag and does not wait, so the poll thread may still be mid-pass
     * when the connection is cleared. Any exception here is swallowed.
     */
    public void close() {
        try {
            stopped = true;
            if (pollThread != null) {
                pollThread.stopPolling();
                pollThread = null;
                // The switch-off is sent only if polling had been started, and before the
                // connection is dropped.
                sendControl(false);
            }
            connection = null;
            inEndpoint = null;
            outEndpoint = null;
            if (dataThread != null) {
                dataThread.stopQueue();
                dataThread = null;
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * wValue 1 switches on and 0 switches off, with a 100 ms timeout; nothing is sent without a
     * connection.
     */
    protected void sendControl(boolean on) {
        if (connection != null) {
            connection.controlTransfer(0, cmdControl, on ? 1 : 0, 0, null, 0, 100);
        }
    }

    public int getVersion() {
        return version;
    }

    /**
     * Sends a 4-byte packet to the listener only when the queried state changes. Its third byte is
     * 1 when the state turns off and 2 when it turns on, and its fourth byte stays 0.
     */
    public void checkState() {
        boolean active = queryState();
        if (wasActive && !active) {
            this.cmdBuf = new byte[4];
            cmdBuf[0] = 0x5a;
            cmdBuf[1] = -91;
            cmdBuf[2] = 1;
            this.sendPacket(this.cmdBuf);
        } else if (!wasActive && active) {
            this.cmdBuf = new byte[4];
            cmdBuf[0] = 0x5a;
            cmdBuf[1] = -91;
            cmdBuf[2] = 2;
            this.sendPacket(this.cmdBuf);
        }
        wasActive = active;
    }

    /**
     * These listener getters return false, an empty array or 0 when no listener is set.
     */
    public boolean isActive() {
        if (listener != null) {
            return listener.hasBuiltInPa();
        } else return false;
    }

    public byte[] readData() {
        if (listener != null)
            return listener.readData();
        else return new byte[0];
    }

    public int getLevel() {
        if (listener != null) return listener.getCount();
        else return 0;
    }

    public boolean hasData() {
        if (listener != null) return listener.isLive();
        else return false;
    }

    /**
     * Reads one status byte with a 100 ms device-to-host control transfer; any nonzero byte means
     * active, and no connection counts as inactive.
     */
    protected boolean queryState() {
        byte[] buf = new byte[1];
        UsbDeviceConnection conn = connection;
        if (conn == null) return false;
        conn.controlTransfer(0x80, cmdStatus, 0, 0, buf, 1, 100);
        return (buf[0] != 0);
    }

    void sendPacket(byte[] what) {
        if (listener != null) listener.onSocketState(what);
    }

    public void notifyReady() {
        if (listener != null) listener.onConnected();
    }

    public void notifyDataOut(byte[] frame) {
        if (listener != null) listener.onData(frame);
    }

    public void notifyClosed() {
        if (listener != null) listener.onDisconnected();
    }

    public void notifyBytes(byte[] buf) {
        if (listener != null) listener.onPacket(buf);
    }

    public void notifyIdle() {
        if (listener != null) listener.onIdle();
    }

    public void notifyMap(Map map) {
        if (listener != null) listener.onResult(map);
    }

    /**
     * Wraps a burst in a new map under the single key socket_data.
     */
    void emitSocketData(byte[] packet) {
        Map frameMap = new HashMap();
        frameMap.put("socket_data", packet);
        notifyMap(frameMap);
    }

    /**
     * Collects packetCount non-empty packets into dataBuf from at most 21 bulk reads of 32
     * packets, each read with a 5 ms timeout. A failed read is retried, but any short read ends
     * collection. With 160 packets needed, at least five full reads are required, and too few data
     * packets yield null. On success the shared dataBuf itself is returned, so the next call
     * overwrites it.
     */
    protected byte[] readFrames() {
        int frames = packetCount;
        int state = 0, tries = 0;
        while (state < frames && tries <= 20) {
            tries++;
            int len = connection.bulkTransfer(inEndpoint, chunkBuf, chunkSize, 5);
            if (len < 0) {
                continue;
            }

            if (len != chunkSize) {
                break;
            }

            for (int loop = 0; loop < chunkSize / 512; loop++) {
                // a packet whose marker slots all hold 0xAA 0x55 carries no data
                boolean hasData = false;
                // Marker slots sit at offsets 0, 64, 128 and 192 of each packet; one mismatch is
                // enough to keep the packet.
                for (int pos = 0; pos < 256; pos += 64) {
                    int index = loop * 512 + pos;
                    if (chunkBuf[index] != -86 || chunkBuf[index + 1] != 85) {
                        hasData = true;
                        break;
                    }
                }

                if (hasData) {
                    if (state < frames) {
                        System.arraycopy(chunkBuf, loop * 512, dataBuf, state * 512, 512);
                    }
                    state++;
                    if (state >= frames) {
                        // Once the count is reached, one more read with a 100 ms timeout drains
                        // leftover packets, which are discarded. The break ends only the packet
                        // loop; the while condition then ends the reads.
                        connection.bulkTransfer(inEndpoint, chunkBuf, chunkSize, 100);
                        break;
                    }
                }
            }
        }
        if (state < frames) {
            return null;
        } else {
            return dataBuf;
        }
    }

    /**
     * Reads one 512-byte packet into a fresh array with a 100 ms timeout and returns null on
     * error. Without an in endpoint, it returns the zero-filled array unread.
     */
    protected byte[] readChunk() {
        byte[] chunkBuf = new byte[packetSize];
        if (inEndpoint != null) {
            int bytesRead = connection.bulkTransfer(inEndpoint, chunkBuf, packetSize, 100);
            if (bytesRead < 0) return null;
        }
        return chunkBuf;
    }

    /**
     * Sends the open request with a 100 ms timeout; nothing is sent without a connection.
     */
    protected void sendInit() {
        if (connection != null) {
            connection.controlTransfer(0, cmdOpen, 0, 0, null, 0, 100);
        }
    }

    /**
     * While the session is live, writes one command per interval and reads one burst after each.
     */
    class PollThread extends Thread {
        private volatile boolean stop = false;

        public void stopPolling() {
            stop = true;
        }

        @Override
        public void run() {
            super.run();

            long lastDelay = 1;
            int retryCount = 0;
            // Starting from inactive means the first checkState sends the "turned on" packet if
            // the device already reports active.
            wasActive = false;
            try {
            while (!stop) {
                checkState();
                try {
                    Thread.sleep(5);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The flag is cleared before the sequence runs, so a request raised meanwhile runs
                // on a later pass. The sequence holds up polling for about 2.9 s: reset, 800 ms,
                // open, 2 s, switch on, 100 ms.
                if (pendingReset) {
                    pendingReset = false;
                    sendReset(sendByte);
                    try {
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendInit();
                    try {
                        Thread.sleep(2000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    sendControl(true);
                    try {
                        Thread.sleep(100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // A command is sent only while the listener reports live data and the queue holds
                // at most 100 KiB. Otherwise each pass just checks state and sleeps 5 ms.
                if (hasData()) {
                    if ((dataThread != null) && !dataThread.hasBacklog()) {
                        long currentDelay = System.currentTimeMillis() - lastDelay;
                        if (currentDelay < interval) {
                            continue;
                        }
                        if (lastDelay != 0) {
                            // carry the overshoot into the next interval unless it exceeds a whole interval
                            long dd = (currentDelay - interval);
                            // For example, with interval 200, an elapsed 230 gives dd 30, so the
                            // next command is due 170 ms later. An elapsed 450 gives dd 250, which
                            // is dropped. The first pass always falls in the second case, since
                            // lastDelay starts at 1.
                            if (dd > interval) dd = 0;
                            lastDelay = System.currentTimeMillis() - dd;
                        } else {
                            lastDelay = System.currentTimeMillis();
                        }
                        byte[] dt = readData();
                        // A failure gets one retry after 5 ms. If that also fails, the pass skips
                        // reading, and ten such double failures end polling. The counter resets
                        // only when a first attempt succeeds.
                        int sendResult = sendCommand(dt);
                        if (sendResult < 0) {
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            sendResult = sendCommand(dt);
                            if (sendResult < 0) {
                                retryCount++;
                                if (retryCount >= 10) {
                                    break;
                                }
                                continue;
                            }
                        } else {
                            retryCount = 0;
                        }

                        byte[] readBuf = readFrames();
                        if (readBuf != null) {
                            if (dataThread != null) {
                                // The clone is needed because readFrames returns the shared
                                // dataBuf, which the next read overwrites while the queue thread
                                // may still be emitting this burst.
                                dataThread.enqueue(readBuf.clone());
                            }
                        }
                    }
                }
            }
            } catch (NullPointerException e) {
                // Any NullPointerException in the loop ends polling here, such as a read after
                // close has cleared the connection.
                e.printStackTrace();
            }

            // Reached after stop, after the retry limit or after such an exception, so the
            // listener hears of the close in each case.
            notifyClosed();
        }
    }

    /**
     * Emitting bursts from here keeps listener work off the poll thread; its byte total lets the
     * poll thread hold back commands while bursts pile up.
     */
    public class DataQueueThread extends Thread {
        private volatile boolean stop = false;
        private int queueSizeBytes = 0;
        private ArrayList queue = new ArrayList();

        public void stopQueue() {
            stop = true;
        }

        /**
         * True above 102400 bytes. With 160-packet bursts of 81920 bytes, one queued burst is not
         * a backlog, but two (163840 bytes) are.
         */
        public boolean hasBacklog() {
            boolean isBig = false;
            synchronized (queue) {
                isBig = queueSizeBytes > 1024 * 100;
            }
            return isBig;
        }

        /**
         * Removes the oldest burst, or returns null when empty; the byte total never drops below
         * zero.
         */
        private byte[] dequeue() {
            byte[] item = null;
            synchronized (queue) {
                if (queue.size() > 0) {
                    item = (byte[]) queue.get(0);
                    queue.remove(0);
                    queueSizeBytes -= item.length;
                    if (queueSizeBytes < 0) queueSizeBytes = 0;
                }
            }
            return item;
        }

        /**
         * Null is ignored. The list and the byte total change together under the queue monitor, so
         * hasBacklog sees a consistent total.
         */
        public void enqueue(byte[] buf) {
            if (buf != null) {
                synchronized (queue) {
                    queue.add(buf);
                    queueSizeBytes += buf.length;
                }
            }
        }

        @Override
        public void run() {
            super.run();

            // Polls every 5 ms while empty; once stop is seen, bursts still queued are not
            // emitted.
            while (!stop) {
                byte[] buf = dequeue();
                if (buf != null) {
                    emitSocketData(buf);
                } else {
                    try {
                        Thread.sleep(5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
