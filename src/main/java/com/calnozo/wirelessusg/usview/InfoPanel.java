package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.data.BModeData;
import app.data.ColorData;
import app.data.DataSet;
import app.data.PowerData;
import app.data.PwData;
import app.data.RawData;
import common.ListItem;

/**
 * The single view: one view for every kind of frame, its inner view picked by the frame's data as the
 * screen picks its panels (M, PW, dual PW, colour or power, dual, B), with a column of the frame's settings
 * at its right. Its scan mode is 1 while the inner view sweeps (M, PW) and 0 for still images: when a frame
 * calls for the other one it posts 8196 (to 1) or 8197 (to 0), so that the cine drops the frames of the old
 * mode, and the handler sets it (setScanMode).
 */
public class InfoPanel extends GroupView {
    public static final int SWEEP_MODE = 8196;
    public static final int IMAGE_MODE = 8197;
    private static InfoPanel instance;
    private int scanMode;
    private final BaseView none;

    public InfoPanel(Context context) {
        super(context);
        none = new BaseView(context);
    }

    /** The panel (a new one when there is none); with a null context, the one there is. */
    public static InfoPanel getInstance(Context context) {
        if (context != null && instance == null)
            instance = new InfoPanel(context);
        return instance;
    }

    /** The view the panel shows the frame in, or null before the first frame. */
    public BaseView getInnerView() {
        return getActiveChild();
    }

    public int getScanMode() {
        return scanMode;
    }

    public void setScanMode(int mode) {
        scanMode = mode;
    }

    /** Back to no inner view (until the next frame) and scan mode 0. */
    public void reset() {
        children.clear();
        scanMode = 0;
        redraw();
    }

    private BaseView pick(DataSet src) {
        PwData pw = (PwData) src.data.get("pw_data");
        ColorData color = (ColorData) src.data.get("color_data");
        PowerData power = (PowerData) src.data.get("power_data");
        BModeData b = (BModeData) src.data.get("b_data");
        Context c = getContext();
        if (src instanceof RawData)
            return new AnglePanel(c);
        if (pw != null)
            return pw.dual ? new FocusPanel(c) : new ChartView(c);
        if (color != null || power != null)
            return (color != null ? color.dual : power.dual) ? new DualProbeView(c) : new ColorPanel(c);
        return b != null && b.showDepth ? new DepthPanel(c) : new GainPanel(c);
    }

    @Override
    public void setRecord(ListItem rec) {
        BaseView next = pick(rec.data);
        BaseView inner = getInnerView();
        if (inner == null || inner.getClass() != next.getClass()) {
            children.clear();
            active = 0;
            inner = addChild(next);
        }
        int mode = inner instanceof ChartView || inner instanceof FocusPanel || inner instanceof AnglePanel ? 1 : 0;
        if (mode != scanMode && handler != null)
            handler.sendEmptyMessage(mode == 1 ? SWEEP_MODE : IMAGE_MODE);
        super.setRecord(rec);
    }

    @Override
    protected void layoutChildren(int w, int h) {
        frames.clear();
        frames.add(new RectF(0, 0, w * 0.75f, h));
    }

    @Override
    void paint(Canvas canvas, int w, int h) {
        super.paint(canvas, w, h);
        float x = w * 0.75f + 4f, y = text.getTextSize() + 4f;
        for (String row : rows()) {
            canvas.drawText(row, x, y, text);
            y += text.getTextSize() * 1.3f;
        }
    }

    /** The frame's settings, and the simple values of its state map. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        if (record == null)
            return rows;
        BModeData b = (BModeData) record.data.data.get("b_data");
        ColorData color = (ColorData) record.data.data.get("color_data");
        PowerData power = (PowerData) record.data.data.get("power_data");
        PwData pw = (PwData) record.data.data.get("pw_data");
        if (b != null && b.height > 0) {
            rows.add("G " + b.gain);
            rows.add("DR " + b.dynamicRange);
            rows.add(String.format(Locale.US, "D %.0f mm", b.height * ScanImage.sampleMm(b)));
        }
        if (color != null)
            rows.add("CG " + color.gain + " PRF " + color.prf + " WF " + color.wallFilter);
        if (power != null)
            rows.add("PG " + power.gain + " PRF " + power.prf + " WF " + power.wallFilter);
        if (pw != null)
            rows.add("PW G " + pw.gain + " PRF " + pw.prf + " " + pw.angle + "\u00b0");
        if (info != null)
            for (Object e : info.entrySet()) {
                Object v = ((Map.Entry) e).getValue();
                if (v instanceof Number || v instanceof String || v instanceof Boolean)
                    rows.add(((Map.Entry) e).getKey() + " " + v);
            }
        return rows;
    }

    /** The inner view, or a blank one before the first frame. */
    private BaseView in() {
        return getInnerView() != null ? getInnerView() : none;
    }

    @Override
    public boolean isBlank() {
        return in().isBlank();
    }

    @Override
    public boolean isScanning() {
        return in().isScanning();
    }

    @Override
    public boolean isSyncing() {
        return in().isSyncing();
    }

    @Override
    public boolean isAnnotating() {
        return in().isAnnotating();
    }

    @Override
    public boolean isMeasuring() {
        return in().isMeasuring();
    }

    @Override
    public boolean isLocked() {
        return in().isLocked();
    }

    @Override
    public boolean isColorMode() {
        return in().isColorMode();
    }

    @Override
    public boolean isPwMode() {
        return in().isPwMode();
    }

    @Override
    public boolean isMMode() {
        return in().isMMode();
    }

    @Override
    public boolean isDualProbe() {
        return in().isDualProbe();
    }

    @Override
    public boolean allowsSteer() {
        return in().allowsSteer();
    }

    @Override
    public boolean usesChannelStore() {
        return in().usesChannelStore();
    }

    @Override
    public boolean readsChannelCache() {
        return in().readsChannelCache();
    }
}
