package app.probe;

public class CompounderFactory implements Stage {
    LinkConfig config;

    public static CompounderFactory create(LinkConfig config) {
        CompounderFactory processor = new CompounderFactory();
        processor.config = config;
        return processor;
    }

    @Override
    public FrameTypes.Frame apply(FrameTypes.Frame data, FrameTypes.Context ctx, int channelIndex) {
        // Overwrites output on the frame passed in and returns that same object.
        data.output = config.compute(data.input, ctx.settings, data.lineCount, data.sampleCount, data.gain, data.range, channelIndex);
        return data;
    }
}
