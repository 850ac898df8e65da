package app.probe;

/**
 * The parameter bundle of one probe config: four structs that a model fills and ProfileBuilder
 * turns into the config's settings graph (build). Every model assigns the structs' fields in the
 * same order; the field names are the ones ProfileBuilder reads, and for the fields it does not
 * read, the names most models use.
 *
 * Which graph is built follows the structs given: signal alone gives the minimal graph, with
 * channel (extended) the extended one, with band (main) the full one, and harmonic (noiseFlag)
 * adds the noise stages of the harmonic modes.
 */
public abstract class BaseSettings {
    public SignalConfig signal;
    public boolean signalEnabled;
    public ChannelConfig channel;
    public boolean extended;
    public BandConfig band;
    public boolean main;
    public HarmonicConfig harmonic;
    public boolean noiseFlag;
    public boolean empty;

    /** Frame geometry, clock and zoom tables. */
    public static class SignalConfig {
        public float startX;
        public float startY;
        public boolean enabled;
        public float clockMhz;
        public int width;
        public int height;
        public float[] gains = new float[8];
        public int[] levels = new int[8];
        public float[] scales = new float[8];
        public float rate;
        public int[] delays = new int[8];
        public int[] values = new int[256];
    }

    /** Harmonic curves, compression and compound steering. */
    public static class ChannelConfig {
        public int mode;
        public int count;
        public float[][] harmonicOffCurves = new float[4][4];
        public int secondaryCount;
        public float[][] harmonicOnCurves = new float[4][4];
        public float threshold;
        public float ratio;
        public int selectMode;
        public int[] selectList = new int[16];
    }

    /** Colour and PW Doppler: box, PRFs, steering, focus, wall filter. */
    public static class BandConfig {
        public int focusStart;
        public int rows;
        public float[] points = new float[8];
        public int offsetA;
        public int scaleA;
        public int scaleB;
        public int scaleC;
        public int scaleD;
        public int binCount;
        public int[] binTable = new int[8];
        public float speechLevel;
        public int filterOrder;
        public float[] filterWeights = new float[8];
        public int stageCount;
        public int valueCount;
        public int[] valueList = new int[8];
        public int rowCount;
        public float[] rowValues = new float[8];
        public int channelCount;
        public int[] channelRanges = new int[8];
        public int channelScale;
        public float focusDepth;
        public int sampleCount;
        public float[] samples = new float[8];
        public int pathCount;
        public int[] pathAngles = new int[8];
        public int depthCount;
        public int[] weights = new int[8];
        public boolean enabled;
        public boolean compressEnabled;
    }

    /** Line counts of the harmonic (B/BM), colour and PW frames. */
    public static class HarmonicConfig {
        public int baseFreq;
        public int harmonicFreq;
        public int step;
        public int pulseFreq;
        public int powerStep;
    }

    abstract ScanItem[] buildStages();

    abstract ScanItem[] buildSecondaryStages();

    abstract NodeGraph buildMainChain();

    abstract NodeGraph buildExtended();

    abstract NodeGraph buildMinimal();

    abstract NodeGraph buildEmpty();

    abstract NodeGraph buildChain();

    public abstract ChannelSetting buildVolumeStage();

    /**
     * The config named key, holding the graph these structs give.
     */
    public abstract ProbeConfig2 build(String key);
}
