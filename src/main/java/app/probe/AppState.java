package app.probe;

/**
 * Makes the compound processor of a scan mode (FrameProcessor.processorFactory).
 */
interface AppState {
    ImageSaver createProcessor(String mode);
}
