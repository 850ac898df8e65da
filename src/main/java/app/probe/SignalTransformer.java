/*
 * Adapts a LinkConfig into a FrameFilter that replaces a power frame's data with
 * LinkConfig.computeSignal applied to its raw samples and the band data.
 */
package app.probe;

import app.data.BModeData;
import app.data.PowerData;

public class SignalTransformer implements FrameFilter {
    LinkConfig source;

    public static SignalTransformer create(LinkConfig linkConfig) {
        SignalTransformer signalTransformer = new SignalTransformer();
        signalTransformer.source = linkConfig;
        return signalTransformer;
    }

    @Override
    public PowerData apply(PowerData signalFrame, BModeData bandData, int i) {
        // The bounds are inclusive, so left 0 and right 127 give 128 columns. The frame is changed
        // in place and returned.
        signalFrame.data = this.source.computeSignal(signalFrame.raw, bandData.data, signalFrame.right - signalFrame.left + 1, signalFrame.bottom - signalFrame.top + 1, signalFrame.gain, i);
        return signalFrame;
    }
}
