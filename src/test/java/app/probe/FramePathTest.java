package app.probe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.data.BModeData;
import app.data.ColorData;
import app.data.DataSet;
import app.data.PowerData;
import app.data.PwData;
import app.data.RawData;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;

/**
 * Raw frames of each scan mode through an SH-2R (WifiProbe) config's profile, as the session hands them on.
 */
public class FramePathTest {
    UltrasoundDevice session;
    final List<DataSet> frames = new ArrayList<>();

    @Before
    public void connect() {
        session = (UltrasoundDevice) new WifiProbe("SH-2R A-1234").createSession(MessageCodec.IDLE);
        session.addListener(new Channel.Listener() {
            public void onStateChanged(boolean e) {
            }

            public void onDevicesFound(List list) {
            }

            public void onDataReceived(Map map) {
                if (map.containsKey("raw_image")) {
                    frames.add((DataSet) map.get("raw_image"));
                }
            }
        });
    }

    DataSet run(String mode, byte[] raw) {
        ((ModeSelectStage) session.getSetting(Setting.SettingKey.MODE.toString())).setMode(mode);
        Map state = new HashMap();
        state.put("live", true);
        session.selectChannel().profile.handleResponse(raw, state, session);
        assertEquals(1, frames.size());
        return frames.remove(0);
    }

    static byte[] frame(int blocks) {
        byte[] raw = new byte[blocks * 512];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte) (i * 7 + i / 512);
        }
        return raw;
    }

    static byte[] part(byte[] raw, int from, int length) {
        byte[] out = new byte[length];
        System.arraycopy(raw, from, out, 0, length);
        return out;
    }

    @Test
    public void bModeAndMModeCarryTheImageNeedleAndLine() {
        byte[] raw = frame(257);
        DataSet ds = run(Setting.ScanMode.MODE_B.toString(), raw);
        BModeData b = (BModeData) ds.data.get("b_data");
        assertArrayEquals(part(raw, 0, 256 * 512), b.data);
        assertEquals(256, b.width);
        assertEquals(512, b.height);
        assertEquals(30f, b.baseOffset, 0);
        assertEquals("SH-2R", ds.probeName);
        assertArrayEquals(part(raw, 256 * 512, 512), (byte[]) ((Map) ds.data.get("miscs")).get("needle_data"));

        ((BmLineParam) session.getSetting(Setting.SettingKey.BM_LINE.toString())).setLine(3);
        RawData m = (RawData) run(Setting.ScanMode.MODE_BM.toString(), raw);
        assertEquals(3, m.line);
        assertArrayEquals(part(raw, 3 * 512, 512), m.lineData);
    }

    @Test
    public void colourAndPowerBoxesComeFromTheSuffix() {
        byte[] raw = frame(160);
        for (int i = 0; i < 32 * 512; i += 2) {
            raw[128 * 512 + i] = (byte) (i / 2);          // velocity
            raw[128 * 512 + i + 1] = (byte) (i % 4 == 0 ? 200 : 10);   // power: every other cell strong
        }
        DataSet bc = run(Setting.ScanMode.MODE_BC.toString(), raw);
        assertArrayEquals(part(raw, 0, 128 * 512), ((BModeData) bc.data.get("b_data")).data);
        ColorData color = (ColorData) bc.data.get("color_data");
        assertArrayEquals(part(raw, 128 * 512, 32 * 512), color.raw);
        int cells = (color.right - color.left + 1) * (color.bottom - color.top + 1);
        assertEquals(cells, color.data.length);
        assertEquals(raw[128 * 512 + 4], color.data[2]);
        assertEquals("a weak cell shows no flow", 0, color.data[1]);

        PowerData power = (PowerData) run(Setting.ScanMode.MODE_BP.toString(), raw).data.get("power_data");
        assertEquals(cells, power.data.length);
        assertEquals(Math.min(255, 200 * power.gain / 50), power.data[0] & 255);
    }

    @Test
    public void pwKeepsTheOccupiedSectorsAndSpectrumLines() {
        byte[] raw = frame(160);
        int suffix = 128 * 512;
        java.util.Arrays.fill(raw, suffix, suffix + 32 * 512, (byte) 0xFF);
        raw[suffix + 2 * 512 + 8] = 5;            // sector 2 is occupied
        java.util.Arrays.fill(raw, suffix + 4096 + 3 * 128, suffix + 4096 + 4 * 128, (byte) 9); // spectrum line 3
        PwData pw = (PwData) run(Setting.ScanMode.MODE_BD.toString(), raw).data.get("pw_data");
        assertArrayEquals(part(raw, suffix + 1024, 512), pw.compactBlocks);
        assertEquals(5 * 128, pw.dataBlocks.length);
        assertEquals(9, pw.dataBlocks[0]);
        assertArrayEquals(part(raw, suffix, 32 * 512), pw.data);
    }

    @Test
    public void framesWithoutStateOrOfTheWrongSizeAreDropped() {
        session.selectChannel().profile.handleResponse(frame(257), null, session);
        Map state = new HashMap();
        state.put("live", true);
        session.selectChannel().profile.handleResponse(frame(100), state, session);
        assertTrue(frames.isEmpty());
    }

    /** Compounding (BandProcessor's converter) reads no line outside the frame, and the back frame mirrored line for line. */
    @Test
    public void compoundStaysInsideTheFrameAndMirrorsTheBackFrame() {
        int lines = 64, points = 128, n = lines * points;
        ScanConverter converter = new BandProcessor(lines, points, 40f, 1.0f, 0, 0.3f, 1f).converterFor(10f);
        // a sample lies between two lines of the frame: its upper line weighs 0..256 of 256
        for (int i = 0; i < n; i++) {
            for (ScanConverter.RaySample ray : new ScanConverter.RaySample[] {converter.forwardRays[i], converter.backRays[i]}) {
                assertTrue("sample " + i, !ray.valid || ray.rowFraction >= 0 && ray.rowFraction <= 256);
            }
        }
        byte[] ramp = new byte[n], mirrored = new byte[n], none = new byte[n];
        for (int i = 0; i < n; i++) {
            ramp[i] = (byte) (i / points * 3);
            mirrored[n - points - i / points * points + i % points] = ramp[i];
        }
        byte[] forward = converter.bilinearInterpolate(ramp, none, none).clone();
        byte[] back = converter.bilinearInterpolate(none, none, mirrored);
        for (int i = 0; i < n; i++) {
            assertEquals("pixel " + i, forward[i] & 255, back[n - points - i / points * points + i % points] & 255, 1);
        }
    }
}
