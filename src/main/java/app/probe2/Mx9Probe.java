/*
 * Two-channel mx9 probe that also reports elastography support. Each snapshot gets a
 * ProbeConnection with a ChainFilter, then takes a copy of the active channel's state, and its
 * depth is set to half the active channel's line count.
 */
package app.probe2;

public class Mx9Probe extends DelegatingChannel {

    public Mx9Probe(String modelCode) {
        super(modelCode);
        setTypeCode("mx9");

        // The channel names insert A or B before the first space of the model code, so the code
        // must contain a space.
        int sep = this.modelCode.indexOf(" ");
        String modelA = modelCode.substring(0, sep) + "A" + modelCode.substring(sep);
        String modelB = modelCode.substring(0, sep) + "B" + modelCode.substring(sep);

        primary   = new Mx9ChannelA(modelA);
        secondary = new Mx9ChannelB(modelB);

        selectChannel(0);
    }

    // ---- Device capabilities ----

    @Override
    public boolean supportsFreeze()       { return true;  }

    @Override
    public boolean supportsDoppler()      { return true;  }

    @Override
    public boolean supportsElastography() { return true;  }

    // ---- Snapshot ----

    @Override
    public ScanMode buildSnapshot() {
        PaScanConfig snapshot = new PaScanConfig();

        // Wire up the elastography chain if the device supports it.
        if (supportsElastography()) {
            // supportsElastography returns true in this class, so every snapshot built here gets a
            // new connection; its host comes from the probe.host property when set.
            ProbeConnection conn = new ProbeConnection(snapshot);
            ChainFilter filter   = new ChainFilter();
            conn.setHost(System.getProperty("probe.host", "203.0.113.1"));
            conn.addFilter(filter);
            snapshot.setConnection(conn);
        }

        // Transfer the active channel's runtime state into the snapshot.
        DeviceState activeState = (DeviceState) active.buildSnapshot();
        snapshot.frameSize = activeState.frameSize;
        snapshot.filter      = activeState.filter;
        snapshot.combiner      = activeState.combiner;
        snapshot.enhancer     = activeState.enhancer;
        snapshot.setIndex(activeState.getIndex());

        snapshot.settings = this;
        snapshot.setDepth(active.scanParams.lineCount / 2);
        return snapshot;
    }
}
