package app.probe2;

/**
 * The scan state of the AbstractScanProbe models: ProbeSettings' state packets and status frames.
 */
public class StandardScanMode extends ProbeSettings {
}
