package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calnozo.wirelessusg.AppSettings;
import com.sonoptek.magneticpositiondemo.jni.Needle;
import com.sonoptek.measurekit.Measurement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.BModeData;
import app.data.DataSet;
import common.ListItem;
import imaging.ImageTransform;

/**
 * An image view of the main screen. It draws the frame of its record (a ListItem; the B image, with the
 * frame's colour or power box, over the whole view here; the panels lay out more), the biopsy guide, the
 * measures the user places by touch, and while frozen the cine position. Dragging across a frozen image
 * with no measure to place steps through the cine: it posts 8193 (previous frame) or 8194 (next frame) to
 * the handler, one a step. While a measure's point is placed or dragged, with Measure magnify on, it posts
 * 10017 with the point, and 10018 when the finger lifts. One view at a time is installed in the screen (getCurrent).
 */
public class BaseView extends BiopsyGuideView {
    public static final int PREVIOUS_FRAME = 8193;
    public static final int NEXT_FRAME = 8194;
    /** The magnifier: shown around "HIT_X", "HIT_Y" while a measure's point is placed, hidden when the finger lifts. */
    public static final int MAGNIFY = 10017;
    public static final int MAGNIFY_END = 10018;

    /** Whether the activity's info panel shows (setPanelActive). */
    public static boolean infoShown;
    /** Whether a frame has been shown yet. */
    public static boolean initialized;
    private static BaseView current;
    private static boolean initialRr;
    private static boolean numbersShown = true;
    static boolean mModeEnabled;

    protected ListItem record;
    protected Map info;
    protected Handler handler;
    /** 1 scanning, 0 frozen. */
    protected int runState;
    /** 1 a live frame, 2 a cine frame, 0 the cine ended. */
    protected int displayMode;
    protected int frameIndex;
    protected int frameCount;
    protected boolean largeScreen;
    /** Whether the frame's colour or power box is drawn. */
    protected boolean flowShown = true;
    /** The PW zero line: rows 0, 32, 64, 96 or 128 of the spectrum's 128 (index 0..4). */
    protected int sweepSpeed = 2;
    protected final List<Measurement> measures = new ArrayList<>();
    protected Measurement selected;
    /** The measure the touch going on places. */
    private Measurement inHand;
    protected final ImageTransform transform = new ImageTransform();
    protected final ScanImage scan = new ScanImage();
    /** The group that draws this view as one of its parts, or null. */
    GroupView group;
    protected final Paint marks = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private int steps;

    public BaseView(Context context) {
        super(context);
        marks.setColor(0xff00c0ff);
        marks.setStrokeWidth(2f);
    }

    /** The view installed in the screen. */
    public static BaseView getCurrent() {
        return current;
    }

    /** Puts view in root (alone) and makes it the current view. */
    public static void install(LinearLayout root, BaseView view) {
        if (view.getParent() != root) {
            if (view.getParent() instanceof ViewGroup)
                ((ViewGroup) view.getParent()).removeView(view);
            root.removeAllViews();
            root.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }
        current = view;
    }

    public static boolean isInitialRr() {
        return initialRr;
    }

    public static void setInitialRr(boolean on) {
        initialRr = on;
    }

    /** Whether the guide's depth marks carry their numbers. */
    public static boolean areNumbersShown() {
        return numbersShown;
    }

    public static void setNumbersShown(boolean shown) {
        numbersShown = shown;
        if (current != null)
            current.invalidate();
    }

    /** Whether the probe does M mode (its M views then offer the M measures). */
    public static void setMModeEnabled(boolean enabled) {
        mModeEnabled = enabled;
    }

    /** Takes the activity's screen size for the text. */
    public void attach(Context context) {
        setLargeScreen((context.getResources().getConfiguration().screenLayout
                & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK)
                >= android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public void setRecord(ListItem rec) {
        record = rec;
        initialized = true;
        redraw();
    }

    public void setHandler(Handler h) {
        handler = h;
    }

    /** The frame's state map (its "miscs"). */
    public void setInfo(Map info) {
        this.info = info;
    }

    /** The cine position: frame index (1-based) of count. */
    public void setFrameIndex(int index, int count) {
        frameIndex = index;
        frameCount = count;
        redraw();
    }

    public void setDisplayMode(int mode) {
        displayMode = mode;
    }

    public void setLargeScreen(boolean large) {
        largeScreen = large;
        text.setTextSize((large ? 20f : 14f) * getResources().getDisplayMetrics().density);
    }

    /** 1 when the probe scans (the measures of the last frozen image go), 0 when frozen. */
    public void setRunState(int state) {
        if (state == 1 && runState != 1) {
            measures.clear();
            selected = null;
        }
        runState = state;
        redraw();
    }

    /** MainActivity's frozen: its run flag, true while the probe runs (setRunState(frozen ? 1 : 0)). */
    public boolean isFrozen() {
        return runState == 1;
    }

    public void setPanelActive(boolean active, boolean redraw) {
        infoShown = active;
        if (redraw)
            redraw();
    }

    public void setVisible(boolean visible, boolean animate) {
        setVisibility(visible ? VISIBLE : INVISIBLE);
        if (visible && animate) {
            setAlpha(0f);
            animate().alpha(1f).setDuration(200);
        }
    }

    public void setNeedle(Needle.Result result) {
        USBiopsyView.setNeedle(result);
        redraw();
    }

    public ImageTransform getTransform() {
        return transform;
    }

    /** View pixels a mm of the image takes. */
    public float getZoom() {
        return 1f / getTransform().getScale();
    }

    public int getSweepSpeed() {
        return sweepSpeed;
    }

    public void setSweepSpeed(int index) {
        sweepSpeed = index;
        redraw();
    }

    public void refresh() {
        refresh(true, true);
    }

    /** Draws the frame again (with the settings as they are now); measures: drops the measures too. */
    public void refresh(boolean image, boolean measures) {
        if (measures) {
            this.measures.clear();
            selected = null;
        }
        if (image || measures)
            redraw();
    }

    public boolean acceptsMeasure() {
        return record != null;
    }

    /** A measure to place: the next touches give it its points. */
    public void addMeasure(Measurement m) {
        measures.add(m);
        selected = null;
        redraw();
    }

    /** Removes the measure picked by a touch, or all of them. */
    public void clearMeasures() {
        if (selected != null)
            measures.remove(selected);
        else
            measures.clear();
        selected = null;
        redraw();
    }

    public boolean hasSelection() {
        return selected != null;
    }

    public boolean isBlank() {
        return record == null;
    }

    public boolean isPreview() {
        return displayMode == 2;
    }

    public boolean isScanning() {
        return false;
    }

    public boolean isSyncing() {
        return false;
    }

    public boolean isAnnotating() {
        return false;
    }

    public boolean isMeasuring() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    public boolean isColorMode() {
        return false;
    }

    public boolean isPwMode() {
        return false;
    }

    public boolean isDopplerMode() {
        return isPwMode();
    }

    public boolean isMMode() {
        return false;
    }

    public boolean isDualProbe() {
        return false;
    }

    /** Whether the frame has a colour or power part. */
    public boolean isColorAvailable() {
        return record != null && (record.data.data.get("color_data") != null || record.data.data.get("power_data") != null);
    }

    /** Whether the needle steering may stay on while this view shows. */
    public boolean allowsSteer() {
        return false;
    }

    /** Whether its frames are kept in app.channel.ChannelStore. */
    public boolean usesChannelStore() {
        return false;
    }

    /** Whether it fills cache.ChannelCache itself. */
    public boolean writesChannelCache() {
        return false;
    }

    /** Whether it draws the PW spectrum cache.ChannelCache collected (ListItem.pwTrace). */
    public boolean readsChannelCache() {
        return false;
    }

    protected BModeData bData() {
        return record == null ? null : (BModeData) record.data.data.get("b_data");
    }

    /** The frame's colour part, else its power part, else null. */
    protected Object flowData() {
        DataSet d = record.data;
        return d.data.get("color_data") != null ? d.data.get("color_data") : d.data.get("power_data");
    }

    /** Invalidates this view, or the group that draws it. */
    @Override
    void redraw() {
        if (group != null)
            group.redraw();
        else
            invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint(canvas, getWidth(), getHeight());
    }

    /** Draws the view into a w x h canvas. */
    void paint(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.BLACK);
        if (record != null)
            drawFrame(canvas, w, h);
        for (Measurement m : measures) {
            scaleMeasure(m);
            m.draw(canvas);
        }
        drawPosition(canvas, w, h);
    }

    /** The frame over the whole view. */
    protected void drawFrame(Canvas canvas, int w, int h) {
        drawScan(canvas, new RectF(0, 0, w, h), flowShown);
    }

    /** The B image (with its flow box when flow) fitted into r, and its guide; the transform follows r. */
    protected boolean drawScan(Canvas canvas, RectF r, boolean flow) {
        BModeData b = bData();
        if (b == null || b.data == null || b.width <= 0 || b.height <= 0 || r.width() < 1 || r.height() < 1)
            return false;
        canvas.save();
        if (AppSettings.getMapping() == 1)
            canvas.scale(-1f, 1f, r.centerX(), 0f);
        canvas.drawBitmap(scan.render(b, flow ? flowData() : null, r, transform, AppSettings.isColorInvert()), r.left, r.top, null);
        canvas.restore();
        double half = b.baseSpan / 2;
        PointF edge = new PointF((float) (-b.baseOffset * Math.sin(half)), (float) (b.baseOffset * (Math.cos(half) - 1)));
        drawGuide(canvas, transform, edge, (float) (b.height * ScanImage.sampleMm(b)));
        return true;
    }

    /** The measure's scale and origin: mm of the B image, from the middle of the face. */
    protected void scaleMeasure(Measurement m) {
        PointF o = transform.mapPoint(new PointF(0, 0));
        m.setScale(transform.getScale(), transform.getScale());
        m.setOrigin(o.x, o.y);
    }

    /** While frozen, the cine position: "index/count" and a bar. */
    protected void drawPosition(Canvas canvas, int w, int h) {
        if (runState != 0 || frameCount <= 0)
            return;
        canvas.drawText(frameIndex + "/" + frameCount, 4f, h - 8f - text.getTextSize() / 2, text);
        canvas.drawRect(0, h - 4f, w * Math.min(1f, frameIndex / (float) frameCount), h, marks);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        touch(e.getActionMasked(), e.getX(), e.getY());
        return true;
    }

    /** A touch at x, y of this view: places the measure in hand, picks one, or steps the cine. */
    void touch(int action, float x, float y) {
        Measurement last = measures.isEmpty() ? null : measures.get(measures.size() - 1);
        if (action == MotionEvent.ACTION_DOWN) {
            downX = x;
            steps = 0;
            inHand = last != null && !last.isComplete() ? last : null;
            if (inHand != null) {
                inHand.addPoint(x, y);
                magnify(x, y);
            } else
                selected = measureAt(x, y);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (inHand != null && inHand.getPointCount() < 0)
                inHand.addPoint(x, y);
            else if (inHand != null)
                inHand.moveLastPoint(x, y);
            if (inHand != null)
                magnify(x, y);
            else if (runState == 0)
                step((int) ((x - downX) / (20f * getResources().getDisplayMetrics().density)));
        } else if (action == MotionEvent.ACTION_UP && inHand != null) {
            if (inHand.getPointCount() < 0)
                inHand.finish();
            inHand = null;
            if (handler != null && AppSettings.isMeasureMagnify())
                handler.sendEmptyMessage(MAGNIFY_END);
        }
        redraw();
    }

    /** With Measure magnify on, posts MAGNIFY with the point in the installed view (a part's point moved by its frame). */
    private void magnify(float x, float y) {
        if (handler == null || !AppSettings.isMeasureMagnify())
            return;
        for (BaseView v = this; v.group != null; v = v.group) {
            x += v.group.frames.get(v.group.active).left;
            y += v.group.frames.get(v.group.active).top;
        }
        Message m = handler.obtainMessage(MAGNIFY);
        m.getData().putFloat("HIT_X", x);
        m.getData().putFloat("HIT_Y", y);
        handler.sendMessage(m);
    }

    /** Posts frame steps until steps reaches target: right for the next frames, left for the previous. */
    private void step(int target) {
        while (steps != target) {
            if (handler != null)
                handler.sendEmptyMessage(target > steps ? NEXT_FRAME : PREVIOUS_FRAME);
            steps += target > steps ? 1 : -1;
        }
    }

    private Measurement measureAt(float x, float y) {
        float reach = 24f * getResources().getDisplayMetrics().density;
        for (Measurement m : measures)
            for (PointF p : m.getPoints())
                if (Math.hypot(p.x - x, p.y - y) < reach)
                    return m;
        return null;
    }
}
