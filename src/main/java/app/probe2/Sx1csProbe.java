/*
 * Two-channel probe that is set up only for model codes starting with "SX-1CS ", with an
 * Sx1csChannel as A and a LinearChannelB as B.
 */
package app.probe2;

public class Sx1csProbe extends DelegatingChannel {
    public Sx1csProbe(String modelCode) {
        super(modelCode);
        // Any other code leaves the type code and the channels unset.
        if (!modelCode.startsWith("SX-1CS ")) return;
        setTypeCode("WXP");
        int sep = this.modelCode.indexOf(" ");
        String modelA = modelCode.substring(0, sep) + "A" + modelCode.substring(sep);
        String modelB = modelCode.substring(0, sep) + "B" + modelCode.substring(sep);
        primary = new Sx1csChannel(modelA);
        secondary = new LinearChannelB(modelB);
        selectChannel(0);
    }

    @Override
    public boolean supportsDoppler() {
        return true;
    }
}
