/*
 * Runs a TCP connection through a connect thread plus a send thread and a receive thread, and
 * reports connect, disconnect and received bytes to a listener. Callers queue bytes through write,
 * and the send thread drains them into the socket. setValue arms the receive thread to poll for
 * data until one non-empty read arrives. socketLock guards the socket and thread references that
 * all three threads check, and failures and the end of either worker loop go through disconnect.
 */
package app.probe2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class SocketLink extends ValueHolder {

    protected int port;
    protected String host;
    protected AbstractChannel listener;

    protected Socket socket;
    protected InputStream input;
    protected OutputStream output;

    protected SendThread sendThread;
    protected ReceiveThread receiveThread;

    protected int timeout;

    /**
     * This size serves as both the socket receive buffer and the read buffer length, so one
     * delivery carries at most 14600 bytes.
     */
    int receiveBufferSize = 14600;

    protected final Object socketLock = new Object();
    protected final Object idleLock = new Object();
    protected final Object dataLock = new Object();
    protected final Object timeoutLock = new Object();

    /**
     * Static, so one setting is shared by every link; mode 7 pins the receive pause at 5 ms.
     */
    public static int linkMode;
    private boolean paused = false;
    private int errorCount = 0;

    public SocketLink(AbstractChannel listener) {
        this.listener = listener;
        this.value = 0;
        this.socket = null;
    }

    /**
     * The argument is not stored in value. It becomes the socket read timeout and arms the receive
     * thread, and has no effect while that thread does not exist.
     */
    @Override
    public void setValue(int timeout) {
        synchronized (timeoutLock){
            if (receiveThread != null) {
                receiveThread.setTimeout(timeout);
            }
        }
    }

    public void connect(String host, int port, int timeout) {
        synchronized (socketLock) {
            // A reconnect first closes a live socket and interrupts both worker threads before the
            // new address is stored.
            if (socket != null && socket.isConnected())
            {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                socket = null;
                if (sendThread != null) {
                    sendThread.interrupt();
                    sendThread = null;
                }
                if (receiveThread != null) {
                    receiveThread.interrupt();
                    receiveThread = null;
                }
            }
            this.host = host;
            this.port = port;
            this.timeout = timeout;
        }

        // Connecting runs off the caller's thread, so connect returns before the attempt ends; the
        // outcome arrives later through onConnect or onDisconnect.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean connected = false;

                synchronized (socketLock) {

                    try {
                        // socketLock is held through this pause and the connect attempt, so
                        // disconnect and the worker threads' run checks wait until the attempt
                        // ends. An interrupt here ends the connect thread with an exception.
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    socket = new Socket();

                    InetSocketAddress socketAddress = new InetSocketAddress(SocketLink.this.host, SocketLink.this.port);

                    try {
                        socket.setReceiveBufferSize(receiveBufferSize);
                        socket.setSendBufferSize(512);
                        socket.connect(socketAddress, SocketLink.this.timeout);
                    } catch (ConnectException ex){
                         ex.printStackTrace();
                         // disconnect nulls socket and notifies onDisconnect, so the check below
                         // skips the stream setup.
                         disconnect();
                    }
                     catch (SocketTimeoutException ex) {
                         ex.printStackTrace();
                         disconnect();
                    }
                    catch (UnknownHostException ex) {
                        ex.printStackTrace();
                        disconnect();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        disconnect();
                    }

                    if (socket != null && socket.isConnected()) {
                        try {
                            input = socket.getInputStream();
                            output = socket.getOutputStream();
                        }
                        catch (Exception ex){
                            // If the streams cannot be opened, the link is dropped and the method
                            // returns before onConnect.
                            disconnect();
                            ex.printStackTrace();
                            return;
                        }
                        // Both threads start while socketLock is still held, so their first run
                        // check waits until this block releases the lock and then sees the
                        // connected socket.
                        sendThread = new SendThread();
                        sendThread.start();
                        receiveThread = new ReceiveThread();
                        receiveThread.start();
                        connected = true;
                    }
                }

                // onConnect is called only after socketLock has been released.
                if (connected) listener.onConnect(SocketLink.this);
            }
        }).start();
    }

    /**
     * Closes the socket and interrupts any live worker thread under socketLock, then notifies the
     * listener outside the lock. Every call notifies, including calls from failed connects and
     * from worker threads whose loops have ended.
     */
    public void disconnect() {
        synchronized (socketLock) {
            if (socket != null)
            {
                try {
                    socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                socket = null;
            }
            if (sendThread != null && sendThread.isAlive())
            {
                sendThread.interrupt();
                sendThread = null;
            }
            if (receiveThread != null && receiveThread.isAlive())
            {
                receiveThread.interrupt();
                receiveThread = null;
            }
        }
        listener.onDisconnect(this);

    }

    public synchronized boolean isConnected() {
        return socket != null && !socket.isClosed() && socket.isConnected();
    }

    /**
     * Bytes are dropped without notice when no send thread is running; dataLock serializes
     * concurrent writers.
     */
    public void write(byte[] data, int tout) {
        synchronized (dataLock) {
            if (this.sendThread != null) {
                this.sendThread.append(data, tout);
            }
        }
    }

    public class SendThread extends Thread {
        protected byte[] buffer = new byte[8192];
        protected int bufferLength = 0;

        /**
         * Data that would bring the pending bytes to 8192 or more is discarded rather than queued:
         * with 8000 pending, a 200-byte write is dropped. The timeout is applied to the socket
         * either way. The socket is read into a local once, so a concurrent disconnect cannot null
         * it between the check and the use.
         */
        public synchronized void append(byte[] data, int tout) {
            synchronized (buffer) {
                if (data.length + bufferLength < 8192) {
                    System.arraycopy(data, 0, buffer, bufferLength, data.length);
                    bufferLength += data.length;
                }
                try {
                    Socket s = socket;
                    if (s != null) s.setSoTimeout(tout);
                } catch (SocketException ex) {
                    throw new RuntimeException(ex);
                }
            }
        }

        @Override
        public void run() {
            boolean run;
            byte[] sendBuffer = null;
            synchronized (socketLock) {
                run = !isInterrupted() && socket != null && socket.isConnected();
            }
            while (run) {
                // Pending bytes are moved out under the buffer lock and written outside it, so
                // append is not blocked during a slow write; a taken batch is kept and retried
                // while output is still null.
                if (sendBuffer == null) {
                    synchronized (buffer) {
                        if (output != null && bufferLength > 0) {
                            sendBuffer = new byte[bufferLength];
                            System.arraycopy(buffer, 0, sendBuffer, 0, bufferLength);
                            bufferLength = 0;
                        }
                    }
                }
                if (sendBuffer != null) {
                    try {
                        if (output !=null) {
                            output.write(sendBuffer);
                            sendBuffer = null;
                        }
                    } catch (SocketTimeoutException ex) {
                        ex.printStackTrace();
                        break;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }
                }
                // A throwing sleep clears the interrupt flag, so interrupt() sets it again for the
                // run check below.
                try {Thread.sleep(1);}catch(Exception ex){ interrupt(); }
                synchronized (socketLock) {
                    run = !isInterrupted() && socket != null && socket.isConnected();
                }
            }
            disconnect();
        }
    }

    private class ReceiveThread extends Thread {

        protected byte[] readBuffer;
        /**
         * Set by setTimeout and cleared after each non-empty delivery, so each arming yields at
         * most one onData call; while unarmed, the thread only sleeps 5 ms per pass.
         */
        protected volatile boolean waiting = false;
        protected volatile int chunkSize = -1;
        protected volatile int idleCount = 0;

        public void setTimeout(final int timeout){
            synchronized (socketLock) {
                if (socket != null) {
                    try {
                        socket.setSoTimeout(timeout);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    waiting = true;
                }
            }
        }

        @Override
        public void run() {
            readBuffer = new byte[receiveBufferSize];
            boolean run;
            synchronized (socketLock) {
                run = !isInterrupted() && socket != null && socket.isConnected();
            }

            int dataPause    = 5;
            boolean slowdown = true;
            int maxRead      = 0;
            int readCount    = 0;
            int batchRead    = 0;
            long batchStart  = 0;
            int batchCount   = 0;

            while (run) {
                if (waiting) {
                    try {
                        if (input != null) {
                            // Reading only when available is positive keeps the read from
                            // blocking; with nothing pending, len stays 0 and nothing is
                            // delivered.
                            int available = input.available(), len = available;
                            if (value == 2) {
                                if (available > 0) len = input.read(readBuffer);
                            } else {
                                if (available > 0) len = input.read(readBuffer);
                            }
                            if (len > 0) {
                                waiting = false;
                                // The listener receives the shared readBuffer, which the next read
                                // overwrites, so it must use or copy the bytes before returning.
                                listener.onData(SocketLink.this, readBuffer, len);
                            }
                            // When value is 2, the loop sleeps dataPause ms after every poll,
                            // including empty ones, until slowdown is switched off.
                            if (value == 2 && slowdown) {
                                Thread.sleep(dataPause);

                                // readCount grows only on non-empty reads, and the first nine are
                                // not measured; the rate window starts at the tenth.
                                if (len > 0 && ++readCount >= 10) {
                                    batchRead += len;
                                    batchCount++;

                                    // every tenth read, adapt the read pause to the measured receive rate
                                    if (readCount % 10 == 0) {
                                        if (batchStart > 0) {
                                            long elapsed = System.currentTimeMillis() - batchStart;
                                            // A window longer than 300 ms is discarded and
                                            // restarted without changing the pause; continue also
                                            // skips the idleCount reset and the run check for this
                                            // pass.
                                            if (elapsed > 300L) {
                                                batchStart = System.currentTimeMillis();
                                                batchRead = batchCount = 0;
                                                continue;
                                            }
                                            // Bytes per millisecond are truncated first and then
                                            // scaled to KB/s: 100000 bytes in 100 ms give 1000 *
                                            // 1000 / 1024 = 976 KB/s, which selects a 7 ms pause.
                                            int rateKBs = (int) (batchRead / elapsed * 1000L / 1024L);

                                            // Rates from 2300 up to 3499 KB/s keep this 2 ms
                                            // default, and only 3500 and above drop to 1 ms.
                                            int pause = 2;
                                            if      (rateKBs < 590)  pause = 12;
                                            else if (rateKBs < 710)  pause = 10;
                                            else if (rateKBs < 790)  pause = 9;
                                            else if (rateKBs < 890)  pause = 8;
                                            else if (rateKBs < 1000) pause = 7;
                                            else if (rateKBs < 1050) pause = 6;
                                            else if (rateKBs < 1200) pause = 5;
                                            else if (rateKBs < 1700) pause = 4;
                                            else if (rateKBs < 2300) pause = 3;
                                            else if (rateKBs >= 3500) pause = 1;

                                            dataPause = linkMode == 7 ? 5 : pause;
                                        }

                                        batchStart = System.currentTimeMillis();
                                        batchCount = batchRead = 0;
                                    }

                                    if (len > maxRead) maxRead = len;
                                    // Once more than 100 non-empty reads have passed and no
                                    // measured read exceeded 8760 bytes, pacing stops for the rest
                                    // of this thread's life.
                                    if (readCount > 100 && maxRead <= 8760) slowdown = false;
                                }
                            }
                            idleCount = 0;

                        }

                    } catch (SocketTimeoutException ex) {
                        ex.printStackTrace();
                        waiting = true;
                        // Each timeout keeps the thread armed and adds chunkSize to idleCount; the
                        // loop ends once that total reaches 4000.
                        idleCount += chunkSize;
                        if (idleCount >= 4000) break;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        break;
                    }

                } else {
                    try { Thread.sleep(5); } catch (Exception ignored) { interrupt(); }
                }

                synchronized (socketLock) {
                    run = !isInterrupted() && socket != null && socket.isConnected();
                }
            }
            disconnect();
        }
    }
}
