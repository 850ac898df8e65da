/*
 * Keeps one non-blocking TCP connection on a single worker thread that runs a selector loop.
 * connect queues runConnectLoop on the executor, and the loop hands connect, read and write
 * readiness to the handlers. disconnect only clears the running flag, so the loop exits and closes
 * the channel itself. Outgoing data goes through writeQueue, which send fills from caller threads
 * and onWritable drains on the worker, both under the queue's lock. Received bytes go to the
 * listener; in mode 2 the read rate is sampled and, while reads stay small, the socket is reopened
 * with a larger receive buffer through resizeAndReconnect and reconnectAfterDelay, which run in
 * turn on the same thread.
 */
package app.probe;

import android.util.Log;

import com.sonoptek.cpubind.CpuBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncSocket {
    /**
     * Receive and send buffer size profiles
     */
    public enum LatencyProfile {
        /**
         * Sizes are in bytes. A receiveBufferSize below 5840 is raised to that floor at
         * construction, so PROBE_STATE's 24 gives a 5840-byte read buffer; label names the worker
         * thread.
         */
        ULTRA_LOW_LATENCY(4096, 512, "Ultra Low Latency"),

        LOW_LATENCY(6144, 512, "Low Latency"),

        BALANCED(8192, 512, "Balanced"),

        HIGH_THROUGHPUT(16384, 512, "High Throughput"),

        ULTRA_HIGH(1024*20, 512, "Ultra High"),

        PROBE_STATE(24, 512, "Probe State");

        public final int receiveBufferSize;
        public final int sendBufferSize;
        public final String label;

        LatencyProfile(int receiveBuffer, int sendBuffer, String name) {
            this.receiveBufferSize = receiveBuffer;
            this.sendBufferSize = sendBuffer;
            this.label = name;
        }
    }

    /**
     * Written by caller threads in connect and disconnect and read by the worker loop, hence
     * volatile; it is also the guard that makes connect and disconnect return at once when already
     * in that state.
     */
    private volatile boolean running = false;
    private Selector selector;
    private SocketChannel channel;
    private ExecutorService executor;
    /**
     * Shared between send on caller threads and onWritable on the worker, so every access locks on
     * the deque itself; a partially written array is replaced at the head by its unsent remainder.
     */
    private Deque<byte[]> writeQueue = new LinkedList<>();
    /**
     * Receive buffer size applied to each new socket and the capacity of readBuffer, so one read
     * never returns more than this many bytes.
     */
    private int bufferSize;
    private int sendBufferSize;
    private ByteBuffer readBuffer;

    // Latency optimization
    private final LatencyProfile profile;
    /**
     * Consecutive I/O failures; a success resets the count, and the sixth failure in a row
     * disconnects.
     */
    private int readErrors = 0;
    private int writeErrors = 0;
    private final int minBufferSize = 5840;
    protected String host;

    protected ConnectionListener listener;
    private boolean enabled = true;
    /**
     * True from a resize until reconnectAfterDelay starts, so the close in between neither reports
     * a disconnect nor resets reconnectAttempts.
     */
    private boolean reconnecting = false;
    /**
     * Number of buffer growth steps taken in mode 2, capped at 3; it survives resize reconnects
     * and goes back to zero only on a close outside of one.
     */
    private int reconnectAttempts = 0;
    int maxBufferGrowth = 3;
    /**
     * Largest single read seen so far; this class does not reset it, so one read at least the
     * profile's receive size stops any further growth.
     */
    int maxReadSize = 0;
    int readCounter = 0;
    int adjustCount = 0;
    int unusedCounter = 0;
    long windowStartTime = 0;
    /**
     * Reads per sampling window, 100; with windows of at most 1000 ms, growth is only tried at 100
     * or more reads per second.
     */
    int checkInterval = 1000/10;

    /**
     * 2 turns on read-rate probing in onReadable; the value is also passed through to onData.
     */
    public int mode;

    protected int port;

    protected int timeout;


    public AsyncSocket(ConnectionListener listener, LatencyProfile profile) {
        this.listener = listener;
        this.profile = profile;

        // Example: BALANCED gives max(5840, 8192) = 8192, and PROBE_STATE gives 5840.
        this.bufferSize = (minBufferSize > profile.receiveBufferSize)? minBufferSize:profile.receiveBufferSize;
        this.sendBufferSize = profile.sendBufferSize;
        this.readBuffer = ByteBuffer.allocate(bufferSize);

        this.reconnecting = false;
        this.reconnectAttempts = 0;

        try {
            this.selector = Selector.open();
            // A single thread means the connect loop and a queued reconnect never overlap; the
            // next task starts only when runConnectLoop returns.
            this.executor = Executors.newSingleThreadExecutor(r -> newWorkerThread(profile, r));
        } catch (IOException e) {
            Log.e("AsyncSocket", "Failed to initialize: " + e.getMessage());
            closeChannel();
        }
    }

    /**
     * Called when the worker loop ends or fails, or inline from disconnect once the executor is
     * shut down.
     */
    private void closeChannel() {
        try {
            if(channel != null) {
                channel.close();
                channel = null;
            }
        } catch (IOException e) {
            Log.e("AsyncSocket", "Error closing socket: " + e.getMessage());
        }

        // Queued bytes belong to the old connection, so they are dropped rather than sent on the
        // next one.
        synchronized (writeQueue) {
            writeQueue.clear();
        }
        readErrors = 0;
        writeErrors = 0;
        // During a resize the close is internal, so the listener is not told and the growth step
        // count is kept for the next attempt.
        if (!reconnecting) {
            if (reconnectAttempts != 0) {
                reconnectAttempts = 0;
            }
            if (listener != null) {
                listener.onDisconnected();
            }
        }
    }

    /**
     * Order matters. reconnecting is set before disconnect so closeChannel skips the listener, and
     * the reconnect is queued behind the running loop so it runs once the loop has closed the old
     * channel.
     * The new size is receive size times the factor, e.g. BALANCED with factor 2 gives 16384; the
     * 5840 floor is not applied here.
     */
    private void resizeAndReconnect(int reconnect) {
        reconnecting = true;
        bufferSize = profile.receiveBufferSize * reconnect;
        readBuffer = ByteBuffer.allocate(bufferSize);
        disconnect();
        executor.execute(this::reconnectAfterDelay);
    }

    /**
     * Completes a pending connect; afterwards the interest becomes reads only, since registering
     * an already registered channel replaces its interest set.
     */
    private void onConnectable(SelectionKey key) {
        SocketChannel ch = (SocketChannel) key.channel();
        try {
            if (ch.finishConnect()) {
                ch.register(selector, SelectionKey.OP_READ);
                if (listener != null) {
                    listener.onConnected();
                }
            } else {
                // finishConnect returning false for a key reported as connectable is treated as a
                // failed connect.
                disconnect();
            }
        } catch (Exception e) {
            Log.e("AsyncSocket", "Connection failed: " + e.getMessage());
            disconnect();
        }
    }

    private void onReadable(SelectionKey key) {
        SocketChannel ch = (SocketChannel) key.channel();
        try {
            // The buffer is reused for each read; clear and flip bound the copy to exactly the
            // bytes just read, and the copy gives the listener its own array.
            readBuffer.clear();
            int read = ch.read(readBuffer);

            if (read > 0) {
                readErrors = 0;         // reset error counter
                readBuffer.flip();
                byte[] data = new byte[read];
                readBuffer.get(data);

                // Dynamically probe
                if (read > maxReadSize)
                    maxReadSize = read;

                // Probing example with BALANCED (8192): if 100 reads arrive within 1000 ms and
                // none reached 8192 bytes, attempt 1 reconnects at 8192 times 2 = 16384, and
                // attempts 2 and 3 use 32768 and 65536.
                if (mode == 2) {
                    if (windowStartTime == 0) {
                        windowStartTime = System.currentTimeMillis();
                    }

                    if (++readCounter >= checkInterval) {
                        long elapsed = System.currentTimeMillis() - windowStartTime;
                        if (elapsed <= 1000 && maxReadSize < profile.receiveBufferSize) {
                            if (!reconnecting && reconnectAttempts < 3) {
                                reconnectAttempts++;
                                int reconnect = (int)Math.pow(2, reconnectAttempts);

                                // reconnect with a larger receive buffer
                                resizeAndReconnect(reconnect);
                                // disconnect has already stopped the loop, so this frame is not
                                // handed to the listener.
                                return;
                            }
                            // Reached while a resize is still pending, or after the third attempt,
                            // when nothing applies; the pending case sets the current socket's
                            // receive buffer to the receive size times 4 to the power of attempts.
                            if (reconnecting) {
                                int reconnect = (int)Math.pow(4, reconnectAttempts);
                                ch.socket().setReceiveBufferSize(profile.receiveBufferSize * reconnect);
                            }
                        }

                        // The window restarts whether or not growth happened, so each check covers
                        // only the last 100 reads.
                        windowStartTime = System.currentTimeMillis();
                        readCounter  = 0;
                        adjustCount++;
                    }
                }

                if (listener != null) {
                    listener.onData(data, mode, read);
                }
            } else if (read == -1) {
                disconnect();
                return;
            }
            // Small delay
            Thread.sleep(1);

            // Interest is narrowed back to reads only when nothing is queued, so a send that
            // arrived meanwhile keeps its write interest.
            synchronized (writeQueue) {
                if (key.isValid() && writeQueue.isEmpty()) {
                    key.interestOps(SelectionKey.OP_READ);
                }
            }
        } catch (IOException e) {
            Log.e("AsyncSocket", "Read error: " + e.getMessage());
            readErrors++;
            // Earlier failures are only logged and the key stays registered.
            if (readErrors > 5) {
                Log.e("AsyncSocket", "Too many read errors, disconnecting");
                disconnect();
            }
        } catch (InterruptedException e) {
            // The wrapped exception reaches the catch in runConnectLoop, which stops the loop and
            // closes the connection.
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs on the worker with the queue lock held for the whole pass, including the 1 ms sleep, so
     * send callers wait until it ends.
     */
    private void onWritable(SelectionKey key) {
        synchronized (writeQueue) {
            if (writeQueue.isEmpty()) {
                if (key.isValid()) {
                    key.interestOps(SelectionKey.OP_READ);
                }
                return;
            }
            try {
                // Writes head arrays until the queue is empty, a write is partial or the socket
                // takes nothing. Example: a 1000-byte head with 600 written leaves a 400-byte
                // array at the head and waits for the next writable event.
                while (!writeQueue.isEmpty()) {
                    byte[] data = writeQueue.peek();
                    ByteBuffer buffer = ByteBuffer.wrap(data);
                    int written = channel.write(buffer);

                    if (written > 0) {
                        writeErrors = 0;

                        if (written >= data.length) {
                            // Full write complete
                            writeQueue.poll();
                        } else {
                            // Partial write, keep remaining data at the head of the queue
                            byte[] remaining = new byte[data.length - written];
                            System.arraycopy(data, written, remaining, 0, remaining.length);
                            writeQueue.poll();
                            writeQueue.addFirst(remaining);
                            break;
                        }
                    } else {
                        // Channel full, need to wait
                        break;
                    }
                }

                // Small delay
                Thread.sleep(1);

                // Write interest is kept while data remains, so the selector wakes again when the
                // socket can take more.
                if (writeQueue.isEmpty() && key.isValid()) {
                    key.interestOps(SelectionKey.OP_READ);
                }
            } catch (IOException e) {
                Log.e("AsyncSocket", "Write error: " + e.getMessage());
                writeErrors++;
                if (writeErrors > 5) {
                    Log.e("AsyncSocket", "Too many write errors, disconnecting");
                    disconnect();
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isConnected() {
        return channel != null && channel.isConnected();
    }

    private void runConnectLoop(String ip, int port, int timeout) {
        boolean connected = false;

        try {
            channel = SocketChannel.open();
            channel.configureBlocking(false);

            // Latency optimizations
            channel.socket().setTcpNoDelay(true);               // Disable Nagle's algorithm
            channel.socket().setKeepAlive(true);                // Keep connection alive
            channel.socket().setOOBInline(true);

            CpuBinder.bindToBigCore();
            channel.socket().setSendBufferSize(sendBufferSize);
            // Options and buffer sizes are set before connect, while the socket is still
            // unconnected.
            channel.socket().setReceiveBufferSize(bufferSize);

            channel.connect(new InetSocketAddress(ip, port));
            channel.register(selector, SelectionKey.OP_CONNECT);

            long startTime = System.currentTimeMillis();

            // select waits at most 200 ms, so a cleared flag or an expired timeout is noticed
            // within about that time.
            while (running) {
                int readyChannels = selector.select(200);

                // Check for connection timeout
                if (!connected && timeout > 0) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    if (elapsed > timeout) {
                        Log.e("AsyncSocket", "Connection timeout after " + elapsed + "ms");
                        disconnect();
                        break;
                    }
                }

                if (readyChannels > 0) {
                    Iterator<SelectionKey> iter = selector.selectedKeys().iterator();

                    while (iter.hasNext()) {
                        SelectionKey key = iter.next();
                        // Selected keys stay in the set until removed, so each is taken out before
                        // handling or it would be handled again after the next select.
                        iter.remove();

                        if (!key.isValid()) continue;

                        // One handler runs per key per pass, checked in the order connect, read,
                        // write; a key ready for both read and write is written on a later pass.
                        if (key.isConnectable()) {
                            onConnectable(key);
                            // Set even when onConnectable failed and disconnected, which ends the
                            // timeout check; the loop then stops because running is false.
                            connected = true;
                        } else if (key.isReadable()) {
                            onReadable(key);
                        } else if (key.isWritable()) {
                            onWritable(key);
                        }
                    }
                }
            }

            // Normal end after running is cleared, so the close happens on the worker after the
            // last handler has returned.
            closeChannel();

        } catch (Exception e) {
            Log.e("AsyncSocket", "Connection error: " + e.getMessage(), e);
            running = false;
            closeChannel();
        }
    }

    /**
     * Cleared before the sleep so the next close reports normally; host, port and timeout come
     * from the last connect call.
     */
    private void reconnectAfterDelay() {
        reconnecting = false;
        try {
            Thread.sleep(500);  // Small delay
            if (host != null && port > 0) {
                connect(host, port, timeout);
            }
        } catch (InterruptedException e) {
            Log.e("AsyncSocket", "Reconnect interrupted: " + e.getMessage());
        }
    }

    public void onIdle(int count) {

    }

    public void send(byte[] data, int mode) {
        // Null, empty or unconnected sends are dropped without notice.
        if (data == null || data.length == 0) {
            return;
        }

        if (!isConnected()) {
            return;
        }

        synchronized (writeQueue) {
            // Copy data to avoid modification issues
            byte[] dataCopy = data.clone();
            writeQueue.add(dataCopy);

            try {
                SelectionKey key = channel.keyFor(selector);
                if (key != null && key.isValid()) {
                    key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                    selector.wakeup();
                }
            } catch (Exception e) {
                Log.e("AsyncSocket", "Error registering write interest: " + e.getMessage());
            }
        }
    }

    private static Thread newWorkerThread(LatencyProfile profile, Runnable r) {
        Thread thread = new Thread(r);
        thread.setName("AsyncSocket-Worker-" + profile.label);
        // Daemon flag lets the process exit while the worker is blocked in select.
        thread.setDaemon(true);  // Don't prevent JVM shutdown
        return thread;
    }

    public synchronized void connect(String ip, int port, int timeout) {
        // Returns at once while a loop is running; the stored host, port and timeout are what
        // reconnectAfterDelay reuses.
        if (running) {
            return;
        }

        this.host = ip;
        this.port = port;
        this.timeout = timeout;

        try {
            // Only a missing or closed selector is replaced; an open one is kept.
            if (selector == null || !selector.isOpen()) {
                selector = Selector.open();
            }
        } catch (IOException e) {
            Log.e("AsyncSocket", "Failed to create selector: " + e.getMessage());
            return;
        }

        running = true;
        executor.execute(() -> runConnectLoop(ip, port, timeout));
    }

    /**
     * Only clears the flag and wakes the selector. The loop closes the channel when it ends, and
     * the close runs inline only once the executor is shut down.
     */
    public synchronized void disconnect() {
        if (!running) {
            return;
        }

        running = false;

        if (selector != null) {
            selector.wakeup();
        }

        if (executor == null || executor.isShutdown()) {
            closeChannel();
        }
    }

}
