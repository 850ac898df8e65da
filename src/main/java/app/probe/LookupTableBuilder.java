package app.probe;

/**
 * Builds a probe's 256-entry gray map: a power curve whose exponent grows with the level, level 0
 * being linear.
 */
public class LookupTableBuilder {
    private final int level;

    public LookupTableBuilder(int level) {
        this.level = level;
    }

    public int[] build() {
        int[] table = new int[256];
        double gamma = 1.0 + level / 10.0;
        for (int i = 0; i < 256; i++) {
            table[i] = (int) Math.round(255.0 * Math.pow(i / 255.0, gamma));
        }
        return table;
    }
}
