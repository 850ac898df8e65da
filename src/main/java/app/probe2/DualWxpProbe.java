/*
 * Builds a two-channel probe with type code WXP. It makes a LinearChannelA and a ProbeChannelB
 * whose names are the model with "A" or "B" inserted before the first space, so "P 1" becomes "PA
 * 1", and then selects channel 0.
 */
package app.probe2;

public class DualWxpProbe extends DelegatingChannel {
    public DualWxpProbe(String type) {
        super(type);
        setTypeCode("WXP");
        int pos = modelCode.indexOf(" ");
        String modelA = type.substring(0, pos) + "A" + type.substring(pos);
        String modelB = type.substring(0, pos) + "B" + type.substring(pos);
        this.primary = new LinearChannelA(modelA);
        this.secondary = new ProbeChannelB(modelB);
        selectChannel(0);
    }

    @Override
    public boolean isDualHead() {
        return true;
    }
}
