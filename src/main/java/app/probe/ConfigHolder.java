package app.probe;

import java.util.Map;

class ConfigHolder {
	public GainFunction gainFunction;
	public MapSource tableSource;
	public MapListener listener;
	/**
	 * One shared instance with public, mutable fields.
	 */
	public static final ConfigHolder instance = new ConfigHolder();

	interface MapListener {
		void onResult(Map map);
	}

	void sendRaw(byte[] bytes, String tag) {
	}
}
