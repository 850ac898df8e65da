package com.calnozo.wirelessusg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import common.LoopListener;
import common.ResourceColors;

/**
 * A wheel of text entries (the settings popup's Wi-Fi channels). The selected entry sits on the middle
 * row between two lines; dragging turns the wheel, and on release it settles on the nearest entry and
 * tells the listener its index. The probe's current channel is drawn in the accent colour.
 */
public class LoopView extends View {

    private List<String> items = new ArrayList<>();
    private LoopListener listener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float textSize;
    private float rowHeight;
    private int selected;
    private int marked = -1;
    private float offset;
    private float lastY;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16f);
    }

    public void setListener(LoopListener listener) {
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        this.items = items;
        selected = Math.max(0, Math.min(selected, items.size() - 1));
    }

    /** Size in sp. */
    public void setTextSize(float size) {
        textSize = size * getResources().getDisplayMetrics().scaledDensity;
        rowHeight = textSize * 2f;
    }

    /** Lays the wheel out again after its items or text size changed. */
    public void refresh() {
        offset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Marks the probe's current channel at 1-based position. With dualBand the items start with the
     * 5G channels; the caller has already turned the channel number into its position in that case.
     */
    public void markChannel(boolean dualBand, int position) {
        marked = position - 1;
        invalidate();
    }

    /** Selects the entry at index (0-based) and reports it, as a settled turn does. */
    public void setInitPosition(int index) {
        select(index);
    }

    private void select(int index) {
        if (items.isEmpty())
            return;
        selected = Math.max(0, Math.min(index, items.size() - 1));
        offset = 0;
        invalidate();
        if (listener != null)
            listener.onItemSelected(selected);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f;
        float centerX = getWidth() / 2f;
        paint.setStrokeWidth(2f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, centerY - rowHeight / 2, getWidth(), centerY - rowHeight / 2, paint);
        canvas.drawLine(0, centerY + rowHeight / 2, getWidth(), centerY + rowHeight / 2, paint);

        paint.setTextSize(textSize);
        for (int i = 0; i < items.size(); i++) {
            float y = centerY + (i - selected) * rowHeight - offset;
            if (y < -rowHeight || y > getHeight() + rowHeight)
                continue;
            boolean middle = Math.abs(y - centerY) < rowHeight / 2;
            paint.setColor(i == marked ? getResources().getColor(ResourceColors.accent)
                    : (middle ? Color.BLACK : Color.GRAY));
            paint.setTypeface(middle ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            canvas.drawText(items.get(i), centerX, y + textSize / 3, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = resolveSize((int) (rowHeight * 5), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (items.isEmpty())
            return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                // dragging up brings later entries to the middle
                offset += lastY - event.getY();
                lastY = event.getY();
                offset = Math.max(-selected * rowHeight, Math.min(offset, (items.size() - 1 - selected) * rowHeight));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                select(selected + Math.round(offset / rowHeight));
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                offset = 0;
                invalidate();
                break;
        }
        return true;
    }
}
