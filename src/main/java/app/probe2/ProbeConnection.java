package app.probe2;

import java.util.ArrayList;
import java.util.List;

/**
 * The socket link of a scan state to a probe at its own address (setHost; the probe.host setting
 * gives it): the link of SocketLink2 whose image stream runs through the connection's filter chain
 * first. Its parser (a RawData unless one is set) reassembles that stream for a state that has no
 * frame buffer of its own. ScanMode.start starts it.
 */
public class ProbeConnection extends SocketLink2 {
    protected final List<ChainFilter> filters = new ArrayList<>();
    protected RawData parser;

    public ProbeConnection(ScanMode host) {
        super(host);
    }

    public void setHost(String address) {
        this.address = address;
    }

    public void addFilter(ChainFilter filter) {
        filters.add(filter);
    }

    public void setParser(RawData parser) {
        this.parser = parser;
        if (host.frameSize == null) {
            host.frameSize = parser;
        }
    }

    @Override
    public synchronized void onStart() {
        if (parser == null) {
            setParser(new RawData());
        }
        super.onStart();
    }

    @Override
    public void onData(ValueHolder socket, byte[] data, int dataCount) {
        if (primarySocket != null && socket.value == primarySocket.value && dataCount > 0) {
            byte[] chunk = new byte[dataCount];
            System.arraycopy(data, 0, chunk, 0, dataCount);
            for (ChainFilter filter : filters) {
                chunk = filter.apply(chunk);
            }
            data = chunk;
            dataCount = chunk.length;
        }
        super.onData(socket, data, dataCount);
    }
}
