package app.probe;

/**
 * The SX-6CT over Wi-Fi. The project holds no SX-6CT model, so this is the SX-6CH of its family (Sx6chDevice:
 * its heads, configs and frame path), the SX-6 model whose convex head has the built-in PA (phased) config
 * that SS-6CT adds to SS-6C, under the SX-6CT code.
 */
class Sx6ctDevice extends Sx6chDevice {
    Sx6ctDevice(String name) {
        super(name);
        model = "SX-6CT";
    }
}
