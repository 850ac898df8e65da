/*
 * Keeps a one-entry mode table that is filled on the first getModes call and reused afterwards,
 * plus a timeout picked by mode and row layout.
 */
package app.probe;

import java.util.HashMap;
import java.util.Map;

// Mode table for the UL-1E.
class PresetTable extends UsbDevice {
	@Override
	public Map getModes() {
		if (settings == null) {
			settings = new HashMap<String, ProfileTable>();
			settings.put("UL-1E", new ProfileTable(0x200, 0x0a0, 0x20));
			modeMap.put(0, new ModeInfo((byte) 0x00, "UL-1E"));
		}
		return settings;
	}

	@Override
	protected int computeTimeout(int mode, boolean use2Row) {
		if (mode == 4) return 0x6f;
		// Modes 0 and 1 depend on the row flag, so mode 1 with use2Row gives 0x64 and without it
		// 0x50.
		if (mode == 0 || mode == 1) return (use2Row ? 0x64 : 0x50);
		return 0xa1;
	}
}
