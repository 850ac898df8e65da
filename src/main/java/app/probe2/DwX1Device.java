/*
 * Models a dual-channel DW-X1 probe: the constructor builds an A and a B sub-channel and selects
 * channel 0, and snapshots come from whichever channel is active. The device reports batch and
 * dual-channel support. Duplicating it rebuilds the device from its model code and copies both
 * levels of channel selection.
 */
package app.probe2;

public class DwX1Device extends DelegatingChannel {
    public DwX1Device(String name) {
        super(name);
        // Names without the "DW-X1 " prefix leave primary and secondary unassigned.
        if (!name.startsWith("DW-X1 ")) return;
        setTypeCode("DWP");
        // The sub-channel names splice A or B into name at the first space of modelCode; with name
        // and modelCode both "DW-X1 L", index 5 gives "DW-X1A L" and "DW-X1B L".
        int spaceIndex = modelCode.indexOf(" ");
        String nameA = name.substring(0, spaceIndex) + "A" +
                name.substring(spaceIndex);
        String nameB = name.substring(0, spaceIndex) + "B" +
                name.substring(spaceIndex);
        primary = new DwX1ChannelA(nameA);
        secondary = new DwX1ChannelB(nameB);
        selectChannel(0);
    }

    @Override
    public DeviceBase duplicate() {
        DelegatingChannel result = new DwX1Device(modelCode);
        result.selector = selector;
        ((DwX1ChannelA) result.primary).selectChannel(((DwX1ChannelA)
                primary).selector);
        result.selectChannel(selector);
        return result;
    }

    @Override
    public boolean supportsBatch() {
        return true;
    }

    @Override
    public boolean supportsDualChannel() {
        return true;
    }

    @Override
    public ScanMode buildSnapshot() {
        PaScanConfig snapshot = new PaScanConfig();
        SocketLink2 connection = new SocketLink2(snapshot);
        snapshot.setConnection(connection);
        DeviceState state = (DeviceState) active.buildSnapshot();
        snapshot.frameSize = state.frameSize;
        snapshot.filter = state.filter;
        snapshot.combiner = state.combiner;
        snapshot.enhancer = state.enhancer;
        snapshot.setIndex(state.getIndex());
        snapshot.settings = this;
        // Depth is half the active channel's line count, rounded down, so 129 lines give 64.
        snapshot.setDepth(active.scanParams.lineCount / 2);
        return snapshot;
    }

}
