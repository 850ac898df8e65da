/*
 * Builds the SX-2C device as two channels, an Sx2cPart and a ProbeChannelB, with channel 0
 * selected. Names without the "SX-2C " prefix get neither channel nor type code.
 */
package app.probe2;

public class ProbeSx2c extends DelegatingChannel {
    public ProbeSx2c(String name) {
        super(name);
        if (!name.startsWith("SX-2C ")) {
            return;
        }
        setTypeCode("WXP");

        // Create sub-devices A and B
        int spaceIndex = modelCode.indexOf(" ");
        // The first space in modelCode splits name, so when the two match, "SX-2C 7" yields
        // "SX-2CA 7" and "SX-2CB 7".
        String bmName = name.substring(0, spaceIndex) + "A" + name.substring(spaceIndex);
        String blName = name.substring(0, spaceIndex) + "B" + name.substring(spaceIndex);
        this.primary = new Sx2cPart(bmName);
        this.secondary = new ProbeChannelB(blName);
        this.selectChannel(0);
    }

    @Override
    public boolean isSupported() {
        return true;
    }
}
