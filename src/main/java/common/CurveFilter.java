package common;

/**
 * Moves the zero line of a PW spectrum. The spectrum comes as lines of 128 rows, positive velocities
 * above the zero line, which lies at row 64. Index 0..4 puts the zero line at row 0, 32, 64, 96 or 128
 * (the rows the curve is then read from), wrapping each line's rows round: index 2 leaves it unchanged.
 */
public class CurveFilter {

    public static int[] a(int[] data, int length, int index) {
        int shift = index * 32 - 64;
        int[] out = new int[length];
        for (int line = 0; line + 128 <= length; line += 128) {
            for (int row = 0; row < 128; row++)
                out[line + row] = data[line + Math.floorMod(row - shift, 128)];
        }
        return out;
    }
}
