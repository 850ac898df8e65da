package app.probe;

/**
 * Compounds a B frame (MasterCompounder, MultiBandProcessor): with the frame's steer degree, the zoom band and
 * the scan mode; processWithFlags also says whether compounding and biopsy enhancement apply, with the biopsy
 * angle and its line offset.
 */
interface ImageSaver {
    byte[] process(byte[] data, float steerDegree, int band, String mode);

    byte[] processWithFlags(byte[] data, float steerDegree, int band, String mode, boolean compound,
                            boolean biopsy, float angle, float lineOffset);
}
