package app.probe;

import app.signal.BandData;
import app.signal.SignalFrame;

public class SignalTransformer implements FrameFilter {
    LinkConfig source;

    public static SignalTransformer create(LinkConfig linkConfig) {
        SignalTransformer signalTransformer = new SignalTransformer();
        signalTransformer.source = linkConfig;
        return signalTransformer;
    }

    /**
     * Writes the result into the frame it was given and returns that same frame. The LinkConfig
     * may be shared with a spectrum source built from it.
     */
    @Override
    public SignalFrame apply(SignalFrame signalFrame, BandData bandData, int i) {
        signalFrame.output = this.source.computeSignal(signalFrame.input, bandData.samples, signalFrame.offset, signalFrame.length, signalFrame.stride, signalFrame.gain, i);
        return signalFrame;
    }
}
