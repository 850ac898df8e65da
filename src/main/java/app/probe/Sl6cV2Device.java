package app.probe;

/**
 * The SL-6C over USB. The project holds no SL-6C model, only its USB table (Sl6cDevice), so this is the SL-6H of
 * its family over USB on that table (Sl6hV2Device), under the SL-6C code.
 */
class Sl6cV2Device extends Sl6hV2Device {
    Sl6cV2Device(String name) {
        super(name);
        model = "SL-6C";
    }
}
