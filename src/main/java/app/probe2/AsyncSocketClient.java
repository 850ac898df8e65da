/*
 * Non-blocking TCP client whose socket I/O all runs on one daemon worker thread. connect queues
 * connectLoop on a single-thread executor, and that loop drives a Selector through connect, read
 * and write events. send copies each packet into writeQueue, which is guarded by its own lock, and
 * turns on write interest; the worker then drains the queue in order. Received bytes, connects and
 * disconnects are reported to the listener. disconnect clears the volatile running flag and wakes
 * the selector, so the loop ends and closes the socket.
 */
package app.probe2;

import android.util.Log;

import com.sonoptek.cpubind.CpuBinder;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncSocketClient extends ValueHolder
{
  /**
   * Each profile sets the read buffer and the socket buffer sizes, so one read delivers at most
   * receiveSize bytes, e.g. 11680 for BALANCED, the default.
   */
  public enum BufferProfile {
    ULTRA_LOW_LATENCY(4096, 512, "Ultra Low Latency"),
    LOW_LATENCY(6144, 512, "Low Latency"),
    BALANCED(11680, 512, "Balanced"),
    HIGH_THROUGHPUT(17520, 512, "High Throughput"),
    ULTRA_HIGH(20480, 512, "Ultra High"),
    PROBE_STATE(1024, 1024, "Probe State");
    
    public final int receiveSize;
    public final int sendSize;
    public final String label;
    
    BufferProfile(int receive, int send, String displayName) {
      receiveSize = receive;
      sendSize = send;
      label = displayName;
    }
  }
  
  private SocketChannel channel;
  private Selector selector;
  private ExecutorService executor;
  private volatile boolean running = false;
  private ByteBuffer readBuffer;
  /**
   * Pending outgoing packets, oldest first. Every access locks on the queue itself, because send
   * runs on caller threads while the worker drains it.
   */
  private Deque<byte[]> writeQueue = new LinkedList();
  /**
   * Consecutive I/O failures. A success resets them, and the sixth failure in a row disconnects.
   */
  private int readErrors = 0;
  private int writeErrors = 0;
  private int connectState = 1;
  private final int maxPacketSize = 5840;
  private BufferProfile mode;
  private int receiveBufferBytes;
  private int sendBufferBytes;
  protected String host;
  protected int port;
  protected int timeout;
  protected AbstractChannel listener;
  private boolean keepAlive = true;
  private boolean reconnecting = false;
  private int failedAttempts = 0;
  int retryLimit = 3;
  /**
   * Read statistics, updated only when value is 2: the largest single read, the reads and bytes in
   * the current window of windowSize reads, and burstCount, the number of completed windows.
   */
  int maxReadSize = 0;
  int readCount = 0;
  int burstCount = 0;
  int bytesInWindow = 0;
  long windowStart = 0L;
  int windowSize = 100;
  
  public AsyncSocketClient(AbstractChannel listener)
  {
    this(listener, BufferProfile.BALANCED);
  }
  
  public AsyncSocketClient(AbstractChannel listener, BufferProfile profile)
  {
    this.listener = listener;
    mode = profile;
    receiveBufferBytes = profile.receiveSize;
    sendBufferBytes = profile.sendSize;
    readBuffer = ByteBuffer.allocate(receiveBufferBytes);
    reconnecting = false;
    failedAttempts = 0;
    try
    {
      selector = Selector.open();
      // Tasks run one at a time on a daemon thread, so a close queued by disconnect waits until a
      // running connectLoop returns.
      executor = Executors.newSingleThreadExecutor(task -> newWorkerThread(profile, task));
    }
    catch (IOException e)
    {
      Log.e("AsyncSocket", "Failed to initialize: " + e.getMessage());
      // Closing here also reports a disconnect to the listener.
      closeSocket();
    }
  }
  
  private static Thread newWorkerThread(BufferProfile profile, Runnable task)
  {
    Thread thread = new Thread(task);
    thread.setName("AsyncSocket-Worker-" + profile.label);
    thread.setDaemon(true);
    return thread;
  }
  
  @Override
  public void setValue(int value) {}
  
  public synchronized void connect(String host, int port, int timeout)
  {
    // A call made while a session runs is ignored. Because the method is synchronized and running
    // is set before the loop is queued, overlapping calls cannot start two loops.
    if (running) {
      return;
    }
    this.host = host;
    this.port = port;
    this.timeout = timeout;
    try
    {
      if ((selector == null) || (!selector.isOpen())) {
        selector = Selector.open();
      }
    }
    catch (IOException e)
    {
      Log.e("AsyncSocket", "Failed to create selector: " + e.getMessage());
      return;
    }
    running = true;
    executor.execute(() -> connectLoop(host, port, timeout));
  }
  
  public synchronized void disconnect()
  {
    if (!running) {
      return;
    }
    // Clearing running and waking the selector lets connectLoop leave its select without waiting
    // out the 2000 ms limit.
    running = false;
    if (selector != null) {
      selector.wakeup();
    }
    if ((executor != null) && (!executor.isShutdown())) {
      executor.execute(new Runnable()
      {
        public void run()
        {
          // The queued close runs after the loop ends, and it does nothing if the loop has already
          // closed and nulled the channel.
          if (channel != null) {
            AsyncSocketClient.this.closeSocket();
          }
        }
      });
    } else {
      closeSocket();
    }
  }
  
  private void closeSocket()
  {
    try
    {
      if (channel != null)
      {
        channel.close();
        channel = null;
      }
    }
    catch (IOException e)
    {
      Log.e("AsyncSocket", "Error closing socket: " + e.getMessage());
    }
    // Pending writes belong to the closed connection, so they are dropped.
    synchronized (writeQueue)
    {
      writeQueue.clear();
    }
    readErrors = 0;
    writeErrors = 0;
    // Unless a reconnect is under way, the attempt counter is reset and the listener is told of
    // the disconnect.
    if (!reconnecting)
    {
      failedAttempts = 0;
      if (listener != null) {
        listener.onDisconnect(this);
      }
    }
  }
  
  public boolean isConnected()
  {
    // True only between a successful finishConnect and closeSocket; while the connect is pending
    // the channel exists but is not connected.
    return (channel != null) && (channel.isConnected());
  }
  
  public void send(byte[] data, int paramInt)
  {
    if ((data == null) || (data.length == 0)) {
      return;
    }
    if (!isConnected()) {
      return;
    }
    synchronized (writeQueue)
    {
      // The copy lets the caller reuse its array before the worker writes it. Packets sent while
      // disconnected are dropped without notice.
      writeQueue.add(data.clone());
    }
    try
    {
      SelectionKey key = channel.keyFor(selector);
      if ((key != null) && (key.isValid()))
      {
        // The wakeup makes the blocked select pick up the new interest.
        key.interestOps(SelectionKey.OP_READ | SelectionKey.OP_WRITE);
        selector.wakeup();
      }
    }
    catch (Exception e)
    {
      Log.e("AsyncSocket", "Error registering write interest: " + e.getMessage());
    }
  }
  
  private void connectLoop(String host, int port, int timeout)
  {
    try
    {
      channel = SocketChannel.open();
      int connected = 0;
      channel.configureBlocking(false);
      // Socket options and buffer sizes are set before connect so that they apply to this
      // connection.
      channel.socket().setTcpNoDelay(true);
      channel.socket().setKeepAlive(true);
      channel.socket().setOOBInline(true);
      CpuBinder.bindToBigCore();
      channel.socket().setSendBufferSize(sendBufferBytes);
      channel.socket().setReceiveBufferSize(receiveBufferBytes);
      channel.connect(new InetSocketAddress(host, port));
      channel.register(selector, SelectionKey.OP_CONNECT);
      long startTime = System.currentTimeMillis();
      while (running)
      {
        // Select waits at most 2000 ms, so the timeout is checked only that often: with a timeout
        // of 990 and no reply, the loop times out on the first wake, about 2000 ms in.
        int i = selector.select(2000L);
        // A timeout of zero or less disables the check. The check also stops once the connect
        // event has been handled.
        if ((connected == 0) && (timeout > 0))
        {
          long elapsed = System.currentTimeMillis() - startTime;
          if (elapsed > timeout)
          {
            Log.e("AsyncSocket", "Connection timeout after " + elapsed + "ms");
            disconnect();
            break;
          }
        }
        if (i > 0)
        {
          Iterator<SelectionKey> keys = selector.selectedKeys().iterator();
          while (keys.hasNext())
          {
            SelectionKey key = keys.next();
            keys.remove();
            if (!key.isValid()) {
              continue;
            }
            // Each key is handled for one event per pass, in the order connect, read, write. A key
            // that is both readable and writable is written on a later pass, because readFrom
            // keeps write interest while the queue is non-empty.
            if (key.isConnectable())
            {
              finishConnect(key);
              connected = 1;
              continue;
            }
            if (key.isReadable())
            {
              readFrom(key);
              continue;
            }
            if (key.isWritable()) {
              writePending(key);
            }
          }
        }
      }
      // The loop ends once running is false, and the socket is then closed here on the worker
      // thread.
      closeSocket();
    }
    catch (Exception e)
    {
      Log.e("AsyncSocket", "Connection error: " + e.getMessage(), e);
      // Any failure during setup or select ends the session without going through disconnect.
      running = false;
      closeSocket();
    }
  }
  
  private void finishConnect(SelectionKey key)
  {
    SocketChannel socketChannel = (SocketChannel)key.channel();
    try
    {
      // A false result means the connect is still pending; it is treated as a failure and the
      // session ends.
      if (socketChannel.finishConnect())
      {
        // Registering with OP_READ replaces the connect interest.
        socketChannel.register(selector, SelectionKey.OP_READ);
        if (listener != null) {
          listener.onConnect(this);
        }
        return;
      }
      disconnect();
    }
    catch (Exception e)
    {
      Log.e("AsyncSocket", "Connection failed: " + e.getMessage());
      disconnect();
    }
  }
  
  private int readFrom(SelectionKey key)
  {
    SocketChannel socketChannel = (SocketChannel)key.channel();
    try
    {
      ((Buffer)readBuffer).clear();
      // The single read buffer is reused, so the received bytes are copied into a fresh array of
      // exactly count bytes before the listener sees them.
      int count = socketChannel.read(readBuffer);
      // A count of 0 delivers nothing; -1 means the peer closed the stream and the session ends.
      if (count > 0)
      {
        readErrors = 0;
        ((Buffer)readBuffer).flip();
        byte[] data = new byte[count];
        readBuffer.get(data);
        if (value == 2)
        {
          if (count > maxReadSize) {
            maxReadSize = count;
          }
          if (windowStart == 0L) {
            windowStart = System.currentTimeMillis();
          }
          readCount += 1;
          bytesInWindow += count;
          // Every windowSize reads (100) the window restarts and burstCount grows, e.g. the 100th
          // read closes the first window.
          if (readCount >= windowSize)
          {
            long elapsedMs = System.currentTimeMillis() - windowStart;
            int elapsedSign = elapsedMs < 1000L ? -1 : elapsedMs == 1000L ? 0 : 1;
            windowStart = System.currentTimeMillis();
            readCount = 0;
            bytesInWindow = 0;
            burstCount += 1;
          }
        }
        if (listener != null) {
          listener.onData(this, data, count);
        }
      }
      else if (count == -1)
      {
        disconnect();
        return 0;
      }
      synchronized (writeQueue)
      {
        // Removes write interest that send left set once the queue is already empty, so the
        // selector does not keep waking for writability.
        if ((key.isValid()) && (writeQueue.isEmpty())) {
          key.interestOps(SelectionKey.OP_READ);
        }
      }
      return count;
    }
    catch (IOException e)
    {
      Log.e("AsyncSocket", "Read error: " + e.getMessage());
      if (++readErrors > 5)
      {
        Log.e("AsyncSocket", "Too many read errors, disconnecting");
        disconnect();
      }
      return 0;
    }
  }
  
  private void writePending(SelectionKey key)
  {
    synchronized (writeQueue)
    {
      // A writable event with nothing queued only resets interest to reading.
      if (writeQueue.isEmpty())
      {
        if (key.isValid()) {
          key.interestOps(SelectionKey.OP_READ);
        }
        return;
      }
      try
      {
        // Packets are written in order until the socket takes less than a whole one. A result of 0
        // means the send buffer is full, and the rest waits for the next writable event.
        while (!writeQueue.isEmpty())
        {
          byte[] data = (byte[])writeQueue.peek();
          ByteBuffer buffer = ByteBuffer.wrap(data);
          int written = channel.write(buffer);
          if (written <= 0) {
            break;
          }
          writeErrors = 0;
          if (written >= data.length)
          {
            writeQueue.poll();
            continue;
          }
          // E.g. a 5000-byte packet with 3000 bytes written leaves a 2000-byte rest at the head of
          // the queue.
          int left = data.length - written;
          byte[] rest = new byte[left];
          System.arraycopy(data, written, rest, 0, left);
          writeQueue.poll();
          // The unsent rest must go out before any later packet
          writeQueue.addFirst(rest);
          break;
        }
        if ((writeQueue.isEmpty()) && (key.isValid())) {
          key.interestOps(SelectionKey.OP_READ);
        }
      }
      catch (IOException e)
      {
        Log.e("AsyncSocket", "Write error: " + e.getMessage());
        if (++writeErrors > 5)
        {
          Log.e("AsyncSocket", "Too many write errors, disconnecting");
          disconnect();
        }
      }
    }
  }
}
