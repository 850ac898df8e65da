package imaging;

import app.probe2.CurveTables;

/**
 * The scan converter of the USB frames: turns a frame of lines x samples (line after line) into an
 * image of samples rows by lines columns, starting offset samples down, its levels through gray curve
 * number index (CurveTables.curveForIndex; 0 keeps them).
 */
public class Device {
    private static Device instance;
    private int offset;
    private int index;

    public static synchronized Device getInstance() {
        if (instance == null) {
            instance = new Device();
        }
        return instance;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public byte[] render(byte[] data, int lines, int samples) {
        byte[] curve = CurveTables.getInstance().curveForIndex(index);
        int rows = Math.max(0, samples - offset);
        byte[] image = new byte[rows * lines];
        for (int row = 0; row < rows; row++) {
            for (int line = 0; line < lines; line++) {
                image[row * lines + line] = curve[data[line * samples + row + offset] & 255];
            }
        }
        return image;
    }
}
