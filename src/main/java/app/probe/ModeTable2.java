package app.probe;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Splits a raw frame by scan mode. Each mode has its samples per line, its image lines and its suffix lines:
 * a frame holds lines * samples image bytes (b_data), then extra * samples suffix bytes (suffix_data: colour,
 * power or PW data), then, when a whole 512-byte block follows, the needle block (miscs.needle_data).
 */
public class ModeTable2 {
    final Map<String, int[]> modes = new LinkedHashMap<>();

    /**
     * Every scan mode with the same line counts: B and BM without suffix, BC, BP and BD with extra suffix lines.
     */
    public static ModeTable2 create(int samples, int lines, int extra) {
        ModeTable2 table = new ModeTable2();
        table.addMode(Setting.ScanMode.MODE_B.toString(), samples, lines, 0);
        table.addMode(Setting.ScanMode.MODE_BM.toString(), samples, lines, 0);
        table.addMode(Setting.ScanMode.MODE_BC.toString(), samples, lines, extra);
        table.addMode(Setting.ScanMode.MODE_BP.toString(), samples, lines, extra);
        table.addMode(Setting.ScanMode.MODE_BD.toString(), samples, lines, extra);
        return table;
    }

    public void addMode(String mode, int samples, int lines, int extra) {
        modes.put(mode, new int[]{samples, lines, extra});
    }

    public String[] names() {
        return modes.keySet().toArray(new String[0]);
    }

    /**
     * The parts of data for mode, or null when the mode is unknown or the frame is shorter than its image and
     * suffix.
     */
    public Map fetchFrame(byte[] data, String mode) {
        int[] entry = modes.get(mode);
        if (data == null || entry == null) {
            return null;
        }
        int image = entry[0] * entry[1];
        int suffix = entry[0] * entry[2];
        if (data.length < image + suffix) {
            return null;
        }
        Map result = new HashMap();
        byte[] b = new byte[image];
        System.arraycopy(data, 0, b, 0, image);
        result.put("b_data", b);
        if (suffix > 0) {
            byte[] s = new byte[suffix];
            System.arraycopy(data, image, s, 0, suffix);
            result.put("suffix_data", s);
        }
        if (data.length - image - suffix >= 512) {
            byte[] needle = new byte[512];
            System.arraycopy(data, image + suffix, needle, 0, 512);
            Map miscs = new HashMap();
            miscs.put("needle_data", needle);
            result.put("miscs", miscs);
        }
        return result;
    }
}
