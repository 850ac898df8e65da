package app.probe;

/**
 * The SX-1CTS over Wi-Fi. The project holds no SX-1CTS model (app.probe2's DualCtsProbe names its two heads
 * but holds no scan table for them), so this is the two-head SX-1CH of its family (WifiProbeDevice3: its heads,
 * configs and frame path) under the SX-1CTS code.
 */
class Sx1ctsDevice extends WifiProbeDevice3 {
    Sx1ctsDevice(String name) {
        super(name);
        model = "SX-1CTS";
    }
}
