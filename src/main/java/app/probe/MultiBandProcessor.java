package app.probe;

// Holds one BandProcessor per frequency and routes data to the one selected by band index.

public class MultiBandProcessor implements ImageSaver {

    // --- Constructors ---

    public MultiBandProcessor(int lines, int points, float row, float angleReference, float sampleRate, float[] freqs, float apertureRatio, float startDepth, boolean isDualFreq) {
        // An empty freqs gives zero bands, and then every call returns data unchanged.
        bands = new BandProcessor[freqs.length];
        for (int i = 0; i < freqs.length; i++) {
            float freq = freqs[i];
            BandProcessor processor = new BandProcessor(lines, points, row, angleReference, sampleRate, freq, apertureRatio, startDepth, isDualFreq);
            bands[i] = processor;
        }
        active = isDualFreq;
    }

    public MultiBandProcessor(int lines, int points, float row, float angleReference, float sampleRate, float[] freqs, float apertureRatio) {
        bands = new BandProcessor[freqs.length];
        for (int i = 0; i < freqs.length; i++) {
            float freq = freqs[i];
            BandProcessor processor = new BandProcessor(lines, points, row, angleReference, sampleRate, freq, apertureRatio);
            bands[i] = processor;
        }
        active = false;
    }

    // --- Interface Implementations ---

    // Process with the band's processor; data is returned unchanged for an out-of-range index
    @Override
    public byte[] process(byte[] data, float freqKey, int bandIndex, String tag) {
        // An out-of-range index, negative included, returns the same array that was passed in.
        if (bandIndex >= 0 && bandIndex < bands.length) {
            data = bands[bandIndex].apply(data, freqKey);
        }
        return data;
    }

    // Flagged processing; falls back to process() when isActive is false
    @Override
    public byte[] processWithFlags(byte[] data, float freqKey, int bandIndex, String tag, boolean isLive, boolean isActive, float subKey, float envKey) {
        // Without isActive, isLive, subKey and envKey are ignored and update is never called.
        if (!isActive) {
            return process(data, freqKey, bandIndex, tag);
        }
        if (bandIndex >= 0 && bandIndex < bands.length) {
            BandProcessor processor = bands[bandIndex];
            // Update the processor first when a non-zero key is given
            if (freqKey != 0f) {
                processor.update(data, freqKey);
            }
            return processor.applyWithFlags(data, freqKey, isLive, isActive, subKey, envKey);
        }
        return data;
    }

    // --- Fields ---

    // Per-frequency band processors
    BandProcessor[] bands;
    // Flag passed to the nine-argument constructor
    boolean active;
}
