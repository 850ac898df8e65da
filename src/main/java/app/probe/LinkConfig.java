package app.probe;

/**
 * How a config compounds its colour and PW frames (CompounderFactory, SignalTransformer): two
 * counts, a mode, whether compounding is on with its steering, and whether the link is enabled.
 * Models set the fields in this order.
 */
public class LinkConfig {
    public int lanes;
    public int channels;
    public int mode;
    public boolean compound;
    public int steer;
    public boolean enabled;

    public void configure(boolean compound, int steer) {
        this.compound = compound;
        this.steer = steer;
    }
}
