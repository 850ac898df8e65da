package app.probe;

/**
 * The SX-6L over Wi-Fi. The project holds no SX-6L model, so this is the SX-6C of its family (ProbeSession: its
 * heads, configs and frame path) under the SX-6L code.
 */
class Sx6lDevice extends ProbeSession {
    Sx6lDevice(String name) {
        super(name);
        model = "SX-6L";
    }
}
