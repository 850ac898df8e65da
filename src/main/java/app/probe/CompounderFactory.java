/*
 * Adapts a LinkConfig to the Stage interface: create stores the config, and apply runs each color
 * frame through that config's compute.
 */
package app.probe;

import app.data.BModeData;
import app.data.ColorData;

public class CompounderFactory implements Stage {
    LinkConfig config;

    public static CompounderFactory create(LinkConfig config) {
        CompounderFactory processor = new CompounderFactory();
        processor.config = config;
        return processor;
    }

    @Override
    public ColorData apply(ColorData data, BModeData ctx, int channelIndex) {
        // Region bounds are inclusive, so left 10 and right 19 give a width of 10 columns.
        data.data = config.compute(data.raw, ctx.data, data.right - data.left + 1, data.bottom - data.top + 1, data.gain, data.prf, channelIndex);
        return data;
    }
}
