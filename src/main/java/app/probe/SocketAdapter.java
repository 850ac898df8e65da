package app.probe;

import java.util.HashMap;
import java.util.Map;

/**
 * USB driver of the SS-6H (UsbProbeDevice): ChannelTable's poll timing (computeTimeout), with the SS-6H's own frame sizes, 128 lines of
 * 512 samples in B and BM, 128 + 32 in BC, BP and BD (its model's ModeTable2).
 */
class SocketAdapter extends ChannelTable {
    @Override
    public Map getModes() {
        if (this.settings == null) {
            this.settings = new HashMap();
            this.settings.put("SS-6H", new ProfileTable(512, 128, 32));
            this.modeMap.put(0, new UsbDevice.ModeInfo((byte) 0, "SS-6H"));
        }
        return this.settings;
    }
}
