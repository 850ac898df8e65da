package com.calnozo.wirelessusg.usview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;

import com.sonoptek.measurekit.Measurement;

import java.util.ArrayList;
import java.util.List;

import common.ListItem;
import imaging.ImageTransform;

/**
 * A view made of parts (views it draws side by side, or stacked when vertical). Each record goes to every
 * part when shared, else to the active one; a touch makes the part under it active, and the measures, the
 * guide and the context menu go to the active part.
 */
public class GroupView extends BaseView {
    protected final List<BaseView> children = new ArrayList<>();
    protected final List<RectF> frames = new ArrayList<>();
    protected int active;
    protected boolean vertical;
    protected boolean shared;
    private final Paint outline = new Paint();

    public GroupView(Context context) {
        super(context);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(0xffffc000);
        outline.setStrokeWidth(2f);
    }

    protected <T extends BaseView> T addChild(T child) {
        child.group = this;
        child.handler = handler;
        child.runState = runState;
        child.sweepSpeed = sweepSpeed;
        child.setLargeScreen(largeScreen);
        children.add(child);
        return child;
    }

    public BaseView getActiveChild() {
        return active < children.size() ? children.get(active) : null;
    }

    /** The parts' places in a w x h view: equal shares. */
    protected void layoutChildren(int w, int h) {
        frames.clear();
        int n = children.size();
        for (int i = 0; i < n; i++)
            frames.add(vertical ? new RectF(0, h * i / (float) n, w, h * (i + 1) / (float) n)
                    : new RectF(w * i / (float) n, 0, w * (i + 1) / (float) n, h));
    }

    @Override
    void paint(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.BLACK);
        layoutChildren(w, h);
        for (int i = 0; i < children.size(); i++) {
            RectF f = frames.get(i);
            canvas.save();
            canvas.translate(f.left, f.top);
            canvas.clipRect(0, 0, f.width(), f.height());
            children.get(i).paint(canvas, (int) f.width(), (int) f.height());
            canvas.restore();
        }
        if (children.size() > 1 && active < frames.size())
            canvas.drawRect(frames.get(active), outline);
        drawPosition(canvas, w, h);
    }

    @Override
    void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN)
            for (int i = 0; i < frames.size(); i++)
                if (frames.get(i).contains(x, y))
                    active = i;
        BaseView child = getActiveChild();
        if (child != null && active < frames.size())
            child.touch(action, x - frames.get(active).left, y - frames.get(active).top);
    }

    @Override
    public void setRecord(ListItem rec) {
        super.setRecord(rec);
        BaseView target = target(rec);
        for (BaseView child : children)
            if (shared || child == target)
                child.setRecord(rec);
    }

    /** The part a record goes to when they are not shared: the active one. */
    protected BaseView target(ListItem rec) {
        return getActiveChild();
    }

    @Override
    public void setHandler(Handler h) {
        super.setHandler(h);
        for (BaseView child : children)
            child.setHandler(h);
    }

    @Override
    public void setRunState(int state) {
        super.setRunState(state);
        for (BaseView child : children)
            child.setRunState(state);
    }

    @Override
    public void setLargeScreen(boolean large) {
        super.setLargeScreen(large);
        for (BaseView child : children)
            child.setLargeScreen(large);
    }

    @Override
    public void setDisplayMode(int mode) {
        super.setDisplayMode(mode);
        for (BaseView child : children)
            child.setDisplayMode(mode);
    }

    @Override
    public void setSweepSpeed(int index) {
        super.setSweepSpeed(index);
        for (BaseView child : children)
            child.setSweepSpeed(index);
    }

    @Override
    public void setGuideType(int type) {
        for (BaseView child : children)
            child.setGuideType(type);
    }

    @Override
    public void setGuideMirrored(boolean mirrored) {
        super.setGuideMirrored(mirrored);
        for (BaseView child : children)
            child.setGuideMirrored(mirrored);
    }

    @Override
    public void setNeedleShown(boolean shown) {
        for (BaseView child : children)
            child.setNeedleShown(shown);
    }

    @Override
    public void refresh(boolean image, boolean measures) {
        for (BaseView child : children)
            child.refresh(image, measures);
    }

    @Override
    public boolean acceptsMeasure() {
        return getActiveChild() != null && getActiveChild().acceptsMeasure();
    }

    @Override
    public void addMeasure(Measurement m) {
        if (getActiveChild() != null)
            getActiveChild().addMeasure(m);
    }

    @Override
    public void clearMeasures() {
        if (getActiveChild() != null)
            getActiveChild().clearMeasures();
    }

    @Override
    public boolean hasSelection() {
        return getActiveChild() != null && getActiveChild().hasSelection();
    }

    @Override
    public ImageTransform getTransform() {
        return getActiveChild() != null ? getActiveChild().getTransform() : transform;
    }
}
