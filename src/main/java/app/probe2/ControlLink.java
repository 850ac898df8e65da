/*
 * Session that opens an extra SocketStreamer link alongside the inherited control and data
 * sockets, and tracks their connection state as bits in progress. Probe output is turned on only
 * while all three sockets are connected. Bytes received on the control socket become probe
 * commands, and bytes from the others are written as data. Polling reopens the channels
 * periodically while unlinked.
 */
package app.probe2;

public class ControlLink
  extends ProbeSession
{
  protected SocketStreamer link;
  protected int progress = 0;
  
  public ControlLink(ScanMode scanMode)
  {
    super(scanMode);
  }
  
  @Override
  public void onConnect(ValueHolder socket)
  {
    // Sockets are told apart by value. As each one connects, progress grows by its bit: link 1,
    // control 2, data 4.
    int i = socket.value;
    if (i == link.value) {
      progress = (progress + 1);
    } else if (i == controlSocket.value) {
      progress = (progress + 2);
    } else if (i == dataSocket.value) {
      progress = (progress + 4);
    }
    boolean bool = connected;
    // Output is enabled only when all three sockets are up, that is progress 7 = 1 + 2 + 4.
    if (progress == 7)
    {
      connected = true;
      controlSocket.setValue(0);
      dataSocket.setValue(0);
    }
    if (bool != connected) {
      probe.setOutputEnabled(connected);
    }
  }
  
  @Override
  public void onData(ValueHolder socket, byte[] data, int count)
  {
    byte[] payload = data;
    // A count of zero or less forwards nothing. A longer buffer is trimmed to its first count
    // bytes.
    if (count > 0)
    {
      payload = data;
      if (data.length > count)
      {
        payload = new byte[count];
        System.arraycopy(data, 0, payload, 0, count);
      }
    }
    else
    {
      payload = null;
    }
    // Bytes from the control socket become probe commands; bytes from any other socket are written
    // as data.
    if (socket.value == controlSocket.value)
    {
      if ((payload != null) && (probe != null)) {
        probe.sendCommand(payload);
      }
    }
    else if ((payload != null) && (probe != null)) {
      probe.writeData(payload);
    }
    socket.setValue(0);
  }
  
  @Override
  public void onDisconnect(ValueHolder socket)
  {
    boolean bool = connected;
    // Each disconnect clears its socket's bit: link 1 (also cleared when no link exists), data 4,
    // control 2. Any value below 7 turns output off.
    if (link == null)
    {
      progress &= 0xFE;
    }
    else if (socket.value == link.value)
    {
      progress &= 0xFE;
    }
    else if ((controlSocket != null) && (socket.value != controlSocket.value))
    {
      if ((dataSocket == null) || (socket.value == dataSocket.value)) {
        progress &= 0xFB;
      }
    }
    else
    {
      progress &= 0xFD;
    }
    if (progress < 7) {
      connected = false;
    }
    if (bool != connected) {
      probe.setOutputEnabled(connected);
    }
  }
  
  @Override
  protected void openChannels()
  {
    super.openChannels();
    if (link == null)
    {
      link = new SocketStreamer(this);
      link.value = 1;
    }
    if (!link.isConnected()) {
      // Connects on port 5001 with a 990 ms timeout; the host is taken from the probe.host system
      // property when it is set.
      link.connect(System.getProperty("probe.host", "192.168.1.1"), 5001, 990);
    }
  }
  
  @Override
  protected void closeChannels()
  {
    super.closeChannels();
    if (link != null)
    {
      link.disconnect();
      link = null;
    }
  }
  
  @Override
  protected void pollOnce()
  {
    pending += 1;
    // While unlinked, the channels are reopened on every tenth poll, e.g. when pending reaches 10,
    // 20 or 30.
    if ((!isLinked()) && (pending % 10 == 0)) {
      openChannels();
    }
  }
  
  public void send(byte[] data)
  {
    // Data is dropped when no link exists.
    if (link != null) {
      link.write(data, 0);
    }
  }
}
