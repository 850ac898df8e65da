package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.calnozo.wirelessusg.AppSettings;
import com.sonoptek.jni.VesselFlow;
import com.sonoptek.measurekit.Measurement;
import com.sonoptek.measurekit.PwCurveMeasure;

import java.util.Locale;

import app.data.PwData;
import common.CurveFilter;

/**
 * The PW view: the B image (with its flow box) on top, the spectrum sweep below. The sweep draws the PW
 * trace collected up to the frame (ListItem.pwTrace; else the frame's own lines, PwData.dataBlocks): lines
 * of 128 rows, the newest at the right edge, older ones further left, so each frame's new lines scroll the
 * sweep left. Each line's rows are mirrored as the probe sends them (zero row 64, positive up) and the zero
 * line moved to row 32 x getSweepSpeed() (CurveFilter, as the PW measures read it); a line's 128 rows span
 * the PRF (PwData.scale, Hz), a row's velocity follows from the Doppler frequency PwData.f0 (velocityPerRow),
 * PwData.rate is the lines a second. After startFlow() the flow envelope
 * (VesselFlow.GenCurve) is drawn over the sweep while vessel flow is on (AppSettings.isVesselFlow).
 */
public class ChartView extends BaseView {
    /** View pixels a spectrum line takes. */
    static final float PITCH = 2f;
    private static ChartView instance;
    /** The spectrum over the whole view (the lower part of MeasurePanel). */
    boolean spectrumOnly;
    private boolean flow;
    private final RectF sweep = new RectF();
    private float firstLineX;
    private float baselineY;
    private float rowHeight = 1f;
    private final Paint curve = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ChartView(Context context) {
        super(context);
        curve.setColor(0xff00ff00);
        curve.setStrokeWidth(2f);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static ChartView getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new ChartView(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    /** Vessel flow on: the envelope is drawn over the sweep. */
    public void startFlow() {
        flow = true;
        redraw();
    }

    /** The velocity (cm/s) of a spectrum row: v = fd c / (2 f0), c = 1540 m/s, a row PRF / 128 Hz; 0 without PRF or f0. */
    static float velocityPerRow(PwData pw) {
        return pw.scale > 0 && pw.f0 != null && pw.f0 > 0 ? pw.scale / 128f * 154000f / (2f * pw.f0 * 1e6f) : 0f;
    }

    private PwData pwData() {
        return record == null ? null : (PwData) record.data.data.get("pw_data");
    }

    private byte[] trace() {
        if (record != null && record.pwTrace != null)
            return record.pwTrace;
        PwData pw = pwData();
        return pw == null ? null : pw.dataBlocks;
    }

    /** The trace's lines as the sweep shows them: rows top down, values unsigned. */
    private int[] rows(byte[] t, int lines) {
        int[] data = new int[lines * 128];
        for (int k = 0; k < lines; k++) {
            for (int i = 0; i <= 63; i++)
                data[k * 128 + i] = t[k * 128 + 63 - i] & 0xff;
            for (int i = 64; i <= 127; i++)
                data[k * 128 + i] = t[k * 128 + 127 - (i - 64)] & 0xff;
        }
        return sweepSpeed == 2 ? data : CurveFilter.a(data, data.length, sweepSpeed);
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        float top = 0;
        if (!spectrumOnly) {
            top = h * 0.4f;
            drawScan(canvas, new RectF(0, 0, w, top), flowShown);
        }
        sweep.set(0, top, w, h);
        byte[] t = trace();
        int total = t == null ? 0 : t.length / 128;
        int shown = Math.min(total, (int) (sweep.width() / PITCH));
        int zero = sweepSpeed * 32;
        rowHeight = sweep.height() / 128f;
        baselineY = sweep.top + zero * rowHeight;
        firstLineX = sweep.right - total * PITCH;
        int[] data = total > 0 ? rows(t, total) : null;
        if (shown > 0) {
            int[] px = new int[shown * 128];
            for (int k = 0; k < shown; k++)
                for (int r = 0; r < 128; r++) {
                    int g = data[(total - shown + k) * 128 + r];
                    px[r * shown + k] = Color.rgb(g, g, g);
                }
            canvas.drawBitmap(Bitmap.createBitmap(px, shown, 128, Bitmap.Config.ARGB_8888), null,
                    new RectF(sweep.right - shown * PITCH, sweep.top, sweep.right, sweep.bottom), null);
        }
        canvas.drawLine(sweep.left, baselineY, sweep.right, baselineY, marks);
        PwData pw = pwData();
        if (pw != null && velocityPerRow(pw) > 0) {
            canvas.drawText(String.format(Locale.US, "%.1f", zero * velocityPerRow(pw)), 4f, sweep.top + text.getTextSize(), text);
            canvas.drawText(String.format(Locale.US, "%.1f", (zero - 128) * velocityPerRow(pw)), 4f, sweep.bottom - 4f, text);
        }
        if (flow && AppSettings.isVesselFlow() && data != null) {
            int[] env = VesselFlow.GenCurve(data, data.length, Math.min(zero, 127));
            for (int k = total - shown + 1; env != null && k < total; k++)
                canvas.drawLine(firstLineX + (k - 0.5f) * PITCH, baselineY - env[k - 1] * rowHeight,
                        firstLineX + (k + 0.5f) * PITCH, baselineY - env[k] * rowHeight, curve);
        }
    }

    /** PW measures: seconds across, cm/s up from the zero line; the trace's first line at the origin. */
    @Override
    protected void scaleMeasure(Measurement m) {
        PwData pw = pwData();
        float perRow = pw != null && velocityPerRow(pw) > 0 ? velocityPerRow(pw) : 1f;
        float linesPerSecond = pw != null && pw.rate > 0 ? pw.rate : 100f;
        m.setUnits("s", "cm/s");
        m.setScale(1f / (linesPerSecond * PITCH), perRow / rowHeight);
        m.setOrigin(firstLineX, baselineY);
        if (m instanceof PwCurveMeasure)
            ((PwCurveMeasure) m).setCurveScale(PITCH, rowHeight);
    }

    @Override
    public boolean isMeasuring() {
        return true;
    }

    @Override
    public boolean isPwMode() {
        return true;
    }

    @Override
    public boolean readsChannelCache() {
        return true;
    }
}
