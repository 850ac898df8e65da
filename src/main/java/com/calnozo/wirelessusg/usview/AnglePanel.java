package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.sonoptek.measurekit.Measurement;

import java.util.ArrayList;
import java.util.List;

import app.data.BModeData;
import app.data.DataSet;
import app.data.RawData;
import common.ListItem;

/**
 * The M-mode view (RawData frames): the B image with the M line on top, the M sweep below: each frame's
 * samples along its line (RawData.lineData, else its line of b_data) make one column, the newest at the right edge, so the
 * sweep scrolls left frame by frame. Stepping back through the cine shows the sweep up to that frame; a new
 * scan starts it again.
 */
public class AnglePanel extends BaseView {
    static final float PITCH = 2f;
    private static final int MAX_COLUMNS = 2048;
    private static AnglePanel instance;
    private final List<ListItem> frames = new ArrayList<>();
    private final List<byte[]> columns = new ArrayList<>();
    private int shownTo;
    private final RectF sweep = new RectF();

    public AnglePanel(Context context) {
        super(context);
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static AnglePanel getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new AnglePanel(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    @Override
    public void setRecord(ListItem rec) {
        int at = frames.indexOf(rec);
        byte[] column = at < 0 ? column(rec.data) : null;
        if (column != null) {
            frames.add(rec);
            columns.add(column);
            if (frames.size() > MAX_COLUMNS) {
                frames.remove(0);
                columns.remove(0);
            }
            at = frames.size() - 1;
        }
        shownTo = at + 1;
        super.setRecord(rec);
    }

    @Override
    public void setRunState(int state) {
        if (state == 1 && runState != 1) {
            frames.clear();
            columns.clear();
            shownTo = 0;
        }
        super.setRunState(state);
    }

    /** The samples of b_data along the frame's M line. */
    private static byte[] column(DataSet d) {
        BModeData b = (BModeData) d.data.get("b_data");
        if (d instanceof RawData && ((RawData) d).lineData != null)
            return ((RawData) d).lineData;
        if (!(d instanceof RawData) || b == null || b.data == null || b.width <= 0)
            return null;
        int line = Math.max(0, Math.min(((RawData) d).line, b.width - 1));
        byte[] column = new byte[b.height];
        System.arraycopy(b.data, line * b.height, column, 0, Math.max(0, Math.min(b.height, b.data.length - line * b.height)));
        return column;
    }

    @Override
    protected void drawFrame(Canvas canvas, int w, int h) {
        float top = h * 0.45f;
        BModeData b = bData();
        if (drawScan(canvas, new RectF(0, 0, w, top), flowShown) && record.data instanceof RawData) {
            double r = b.baseOffset, depth = b.height * ScanImage.sampleMm(b);
            double a = (Math.max(0, Math.min(((RawData) record.data).line, b.width - 1)) / (double) Math.max(1, b.width - 1) - 0.5) * b.baseSpan;
            PointF p = transform.mapPoint(new PointF((float) (r * Math.sin(a)), (float) (r * Math.cos(a) - r)));
            PointF q = transform.mapPoint(new PointF((float) ((r + depth) * Math.sin(a)), (float) ((r + depth) * Math.cos(a) - r)));
            canvas.drawLine(p.x, p.y, q.x, q.y, marks);
        }
        sweep.set(0, top, w, h);
        int shown = Math.min(shownTo, (int) (w / PITCH));
        if (b == null || shown <= 0)
            return;
        int[] px = new int[shown * b.height];
        for (int k = 0; k < shown; k++) {
            byte[] column = columns.get(shownTo - shown + k);
            for (int s = 0; s < b.height; s++) {
                int g = s < column.length ? column[s] & 0xff : 0;
                if (b.grayMap != null && b.grayMap.length > g)
                    g = Math.max(0, Math.min(255, b.grayMap[g]));
                px[s * shown + k] = Color.rgb(g, g, g);
            }
        }
        canvas.drawBitmap(Bitmap.createBitmap(px, shown, b.height, Bitmap.Config.ARGB_8888), null,
                new RectF(w - shown * PITCH, top, w, h), null);
    }

    /** M measures: seconds across (from the frames' arrival times), mm down from the sweep's top. */
    @Override
    protected void scaleMeasure(Measurement m) {
        BModeData b = bData();
        double perColumn = 1 / 30.0;
        if (shownTo > 1) {
            long span = frames.get(shownTo - 1).header.timestamp.getTime() - frames.get(0).header.timestamp.getTime();
            if (span > 0)
                perColumn = span / 1000.0 / (shownTo - 1);
        }
        m.setUnits("s", "mm");
        m.setScale((float) (perColumn / PITCH), b == null ? 1f : (float) (b.height * ScanImage.sampleMm(b) / sweep.height()));
        m.setOrigin(sweep.right - shownTo * PITCH, sweep.top);
    }

    /** The screen's blank branch: Flip, which mirrors the B image above the sweep; no guide. */
    @Override
    public boolean isBlank() {
        return true;
    }

    /** The M measures are offered while the probe does M mode. */
    @Override
    public boolean isMMode() {
        return mModeEnabled;
    }

    @Override
    public boolean usesChannelStore() {
        return true;
    }
}
