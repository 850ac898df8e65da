package app.probe2;

import java.util.ArrayList;
import java.util.List;

/**
 * Auxiliary link of a ScanMode to a second address: its filter chain and parser, switched on and off
 * with the main link's output. Kept minimal here (what the probe classes set); the links give it
 * its socket.
 */
public class ProbeConnection implements ProbeListener {
    protected ScanMode host;
    protected String address;
    protected final List<ChainFilter> filters = new ArrayList<>();
    protected RawData parser;
    protected boolean enabled;

    public ProbeConnection(ScanMode host) {
        this.host = host;
    }

    public void setHost(String address) {
        this.address = address;
    }

    public void addFilter(ChainFilter filter) {
        filters.add(filter);
    }

    public void setParser(RawData parser) {
        this.parser = parser;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
