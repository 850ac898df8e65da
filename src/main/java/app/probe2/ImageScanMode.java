package app.probe2;

/**
 * The scan state of the AbstractImageProbe models: ProbeSettings' state packets and status frames.
 */
public class ImageScanMode extends ProbeSettings {
}
