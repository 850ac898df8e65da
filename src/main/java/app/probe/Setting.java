/*
 * Base type for settings whose default copyFrom does nothing and whose default getValue returns
 * null. Nested enums map each constant to a string key through toString, and callers use those
 * keys for map lookups and registration, as with the "compound" item and the "mode_b" and
 * "mode_bm" processors.
 */
package app.probe;

// Root of the settings classes, with the enums of their string keys.
public abstract class Setting {

	/**
	 * Subclasses such as ZoomCurve override this to pull state from another setting of their own
	 * type.
	 */
	public void copyFrom(Setting newZ) {
	}

	public Object getValue() { return null; }

	public enum ImageFeature {
		IMAGE_ENHANCE("image_enhance"),
		DYNAMIC_RANGE("dynamic_range"),
		HARMONIC("harmonic"),
		FOCUS("focus"),
		COMPOUND("compound"),
		VGAIN("vgain"),
		BIOPSY_ENHANCE("biopsy_enhance");

		private String label;

		private ImageFeature(String label2) {
			this.label = label2;
		}

		/**
		 * The label, not the constant name, is returned, so keys built with toString or string
		 * concatenation match the lower-case strings.
		 */
		public String toString() {
			return this.label;
		}
	}

	public enum ScanMode {
		MODE_B("mode_b"),
		MODE_BC("mode_bc"),
		MODE_BP("mode_bp"),
		MODE_BD("mode_bd"),
		MODE_BM("mode_bm"),
		MODE_CW("mode_cw");

		private final String label;

		private ScanMode(String label2) {
			this.label = label2;
		}

		/**
		 * These labels are the keys that MasterCompounder registrations use.
		 */
		public String toString() {
			return this.label;
		}
	}

	public enum SettingKey {
		TRANSDUCER("transducer"),
		BUILD_IN_PA("build_in_pa"),
		BASE("base"),
		GRAY_MAP("gray_map"),
		MODE("mode"),
		LIVE("live"),
		ZOOM("zoom"),
		GAIN("gain"),
		BM_LINE("bm_line"),
		AP("ap"),
		MAGNETIC_READ("magnetic_read"),
		MAGNETIC_CALIBRATION_SET("magnetic_calibration_set"),
		MAGNETIC_CALIBRATION("magnetic_calibration"),
		/**
		 * The label differs from the constant name here, since the underscores split the words
		 * differently.
		 */
		IMAGEUNITCHECKER("image_unit_checker");

		private final String label;

		private SettingKey(String label2) {
			this.label = label2;
		}

		public String toString() {
			return this.label;
		}
	}

	public enum PwParam {
		PW_FOCUS("pw_focus"),
		PW_F0("pw_f0"),
		PW_PRF("pw_prf"),
		PW_VOLUME("pw_volume"),
		PW_STEER("pw_steer"),
		PW_GAIN("pw_gain"),
		PW_DYNAMIC_RANGE("pw_dynamic_range"),
		PW_ANGLE("pw_angle"),
		PW_SINGLE_TASK("pw_single_task");

		private final String label;

		private PwParam(String label2) {
			this.label = label2;
		}

		public String toString() {
			return this.label;
		}
	}

	public enum ColorParam {
		COLOR_POWER_FOCUS("color_power_focus"),
		COLOR_F0("color_f0"),
		COLOR_POWER_GAIN("color_power_gain"),
		COLOR_POWER_WF("color_power_wf"),
		COLOR_POWER_PRF("color_power_prf"),
		COLOR_POWER_QUADRANGLE("color_power_quadrangle");

		private final String label;

		private ColorParam(String label2) {
			this.label = label2;
		}

		public String toString() {
			return this.label;
		}
	}

	public enum ProbeKey {
		WIFI_CHANNEL("wifi_channel"),
		/**
		 * Unlike the other labels, this one stays upper case.
		 */
		PROBE_SN("PROBE_SN");

		private final String label;

		private ProbeKey(String label2) {
			this.label = label2;
		}

		public String toString() {
			return this.label;
		}
	}

	// Wi-Fi module identifiers.
	public enum WifiModule {
		WIFI_MODUAL_3200("wifi_modual_3200"),
		WIFI_MODUAL_BM23("wifi_modual_bm23"),
		WIFI_MODUAL_3235("wifi_modual_3235");

		private final String label;

		private WifiModule(String label2) {
			this.label = label2;
		}

		public String toString() {
			return this.label;
		}
	}
}
