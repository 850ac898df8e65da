/*
 * Runs a TCP connection on a worker thread and moves bytes both ways for a ProbeSession listener.
 * connect starts a StreamTask that opens the socket, reports onConnect and then loops: each pass
 * flushes what write() queued and, when setValue has asked for it, performs one blocking read
 * whose bytes go to onData. Reads happen only on request, so the caller sets the pace by calling
 * setValue with a read timeout in milliseconds. socketLock guards the socket, taskLock guards the
 * task reference, and the loop ends in disconnect, which closes the socket and tells the listener.
 */
package app.probe2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketStreamer extends ValueHolder {
    /**
     * Worker thread that owns the buffers. readRequested, waitedMs and soTimeout are shared
     * between callers and the loop, which is why they are volatile.
     */
    public class StreamTask extends Thread {
        /**
         * Stays -1 until the first requestRead, so a first request with any other value is always
         * applied to the socket.
         */
        protected volatile int soTimeout;
        protected byte[] readBuffer;
        /**
         * Holds outgoing bytes, of which the first writeCount are valid. The array also serves as
         * the lock between enqueue and the loop's drain.
         */
        protected byte[] writeBuffer;
        protected int writeCount;
        protected volatile boolean readRequested;
        /**
         * Reset to 0 after any read that returns without a timeout.
         */
        protected volatile int waitedMs;
        public StreamTask() {
            readRequested = false;
            soTimeout = -1;
            waitedMs = 0;
            writeBuffer = new byte[8192];
            writeCount = 0;
        }
        /**
         * Calls setSoTimeout only when the timeout changes, then flags one read for the loop. For
         * example, after requestRead(50) twice, the second call only sets the flag. With no socket
         * the request is ignored.
         */
        public void requestRead(int timeout) {
            synchronized (socketLock) {
                if(socket != null) {
                    if(soTimeout != timeout) {
                        soTimeout = timeout;
                        try {
                            socket.setSoTimeout(timeout);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    readRequested = true;
                }
            }
        }
        public synchronized void enqueue(byte[] data, int count) {
            synchronized (writeBuffer) {
                // data that does not fit into the pending buffer is dropped
                if ((data.length + (this).writeCount) < 8192) {
                    System.arraycopy(data, 0, (this).writeBuffer, (this).writeCount, data.length);
                    (this).writeCount += data.length;
                }
            }
        }
        @Override // java.lang.Thread
        public void run() {
            boolean connected;
            synchronized (socketLock) {
                socket = new Socket();
                InetSocketAddress address = new InetSocketAddress(host, port);
                try {
                    socket.setReceiveBufferSize(14600);
                    // The read buffer matches the first requested receive size, so one read
                    // returns at most 14600 bytes.
                    readBuffer = new byte[14600];
                    socket.connect(address, timeoutMs);
                    // After the connect, the receive buffer is raised to 29200 unless the platform
                    // already reports that size.
                    if(socket.getReceiveBufferSize() != 29200) {
                        socket.setReceiveBufferSize(29200);
                    }
                }
                catch (Exception e) {
                    // A failed connect leaves connected false, so neither onConnect nor
                    // onDisconnect is sent to the listener.
                    e.printStackTrace();
                    try {
                        socket.close();
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    socket = null;
                }
                // If getting a stream fails, the error is only logged and that stream stays null;
                // the loop checks both streams for null before each write and read.
                if (socket != null && socket.isConnected()) {
                    try {
                        inputStream = socket.getInputStream();
                        outputStream = socket.getOutputStream();
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                    connected = true;
                }
                else {
                    connected = false;
                }
            }
            if (connected) {
                listener.onConnect(SocketStreamer.this);
                int bytesRead = 0;
                boolean run;
                byte[] pending = null;
                synchronized (socketLock) {
                    // Checked before the first pass so a disconnect that happened during
                    // onConnect ends the task at once.
                    if ((isInterrupted()) || SocketStreamer.this.socket == null || !SocketStreamer.this.socket.isConnected()) {
                        run = false;
                    } else {
                        run = true;
                    }
                }
                // Each pass sends one chunk if there is one, then either does one requested read
                // or sleeps 5 ms, and then checks the socket again. The sleep keeps an idle loop
                // from spinning.
                do {
                    if (!run) {
                        break;
                    }
                    // pending survives across passes, so a chunk whose write timed out is sent
                    // again before any newer queued bytes are taken.
                    if (pending == null) {
                        // take everything queued so far as one chunk to send
                        byte[] chunk = null;
                        synchronized (writeBuffer) {
                            if ((outputStream != null) && (writeCount > 0)) {
                                byte[] copy = new byte[writeCount];
                                System.arraycopy(writeBuffer, 0, copy, 0, writeCount);
                                writeCount = 0;
                                chunk = copy;
                            }
                        }
                        pending = chunk;

                    }
                    if (pending != null && outputStream != null) {
                        try {
                            outputStream.write(pending);
                            pending = null;
                        } catch (SocketTimeoutException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                    // The flag is cleared before reading, so each request yields at most one read.
                    // A timeout sets it again, so the read is retried without a new request.
                    if (readRequested) {
                        readRequested = false;
                        try {
                            if (inputStream != null) {
                                bytesRead = inputStream.read(readBuffer);
                                if (bytesRead > 0) {
                                    listener.onData(SocketStreamer.this, readBuffer, bytesRead);
                                }
                                // A result of -1 means the peer closed the stream, which ends the
                                // loop.
                                if (bytesRead < 0) {
                                    break;
                                }
                                waitedMs = 0;
                            }
                        } catch (SocketTimeoutException e) {
                            // retry the read; give up once the timeouts add up to 4 seconds
                            e.printStackTrace();
                            readRequested = true;
                            // With a 500 ms timeout, the eighth timeout in a row brings waitedMs
                            // to 4000.
                            waitedMs += soTimeout;
                            if (waitedMs >= 4000) {
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        try {
                            sleep(5L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    synchronized (socketLock) {
                        if ((isInterrupted()) || (SocketStreamer.this.socket == null) || !SocketStreamer.this.socket.isConnected()) {
                            run = false;
                        } else {
                            run = true;
                        }
                    }
                } while(true);
                // Every exit from the loop ends here, so the listener always gets onDisconnect
                // after a connection was reported.
                disconnect();
            }
        }

    }

    protected String host;
    protected int port;
    /**
     * Guards socket; inside run it also guards the decision to keep looping.
     */
    protected Object socketLock;
    /**
     * Guards the task reference for setValue, write, connect and disconnect.
     */
    protected Object taskLock;
    protected ProbeSession listener;
    protected StreamTask task;
    protected InputStream inputStream;
    protected OutputStream outputStream;
    /**
     * Connect timeout in milliseconds, passed to Socket.connect.
     */
    protected int timeoutMs;
    protected Socket socket;

    public SocketStreamer(ProbeSession listener) {
        this.socketLock = new Object();
        this.taskLock = new Object();
        this.listener = listener;
        // setValue below does not store its argument, so value keeps this 0.
        this.value = 0;
        this.socket = null;
    }

    /**
     * Used as a read request: the argument is the read timeout in milliseconds and goes to
     * requestRead. With no task, the call does nothing.
     */
    @Override
    public void setValue(int i) {
        synchronized(this.taskLock) {
            if(this.task != null) {
                this.task.requestRead(i);
            }
        }
    }

    /**
     * Closes a socket that is still connected, interrupts any previous task and starts a new
     * StreamTask for the new address. The connect happens on that thread, so this method returns
     * before onConnect.
     */
    public synchronized void connect(String host, int port, int timeout) {
        synchronized (this.socketLock) {
            if (this.socket != null && this.socket.isConnected()) {
                try {
                    this.socket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                this.socket = null;
            }
        }
        synchronized(this.taskLock) {
            this.host = host;
            this.port = port;
            this.timeoutMs = timeout;
            if (this.task != null) {
                this.task.interrupt();
            }
            this.task = new StreamTask();
            // 5 equals Thread.NORM_PRIORITY.
            this.task.setPriority(5);
            this.task.start();
        }
    }

    /**
     * Called by outside callers and by the task itself when its loop ends. onDisconnect fires
     * outside the locks on every call, even when already disconnected.
     */
    public void disconnect() {
        // Takes the locks in the same order as connect: this, then socketLock, then taskLock.
        synchronized (this) {
            synchronized (this.socketLock) {
                if (this.socket != null) {
                    try {
                        this.socket.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }

                    this.socket = null;
                }
            }
            synchronized (this.taskLock) {
                // When the task itself calls disconnect, it is still alive, so it interrupts
                // itself and drops the reference.
                if (this.task != null && this.task.isAlive()) {
                    this.task.interrupt();
                    this.task = null;
                }
            }
        }
        listener.onDisconnect(this);
    }
    public synchronized boolean isConnected() {
        // isClosed is checked as well, because a Socket that was once connected keeps reporting
        // isConnected as true after it is closed.
        return socket != null && (socket.isClosed() == false && socket.isConnected());
    }
    /**
     * Bytes passed in with no task running are discarded. Otherwise they wait in the task's buffer
     * until the loop's next pass.
     */
    public void write(byte[] buf, int count) {
        synchronized(this.taskLock) {
            if (this.task != null) {
                this.task.enqueue(buf, count);
            }
        }
    }
}
