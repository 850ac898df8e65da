package com.calnozo.wirelessusg.usview;

import android.content.Context;

/**
 * The dual colour (or power) view: two images side by side. New frames go to the active one (touch one to
 * make it active) while the other keeps its last frame. In compare mode both show each frame, the left one
 * without its flow box.
 */
public class DualProbeView extends GroupView {
    private static DualProbeView instance;
    private boolean compare;

    public DualProbeView(Context context) {
        super(context);
        addChild(new BaseView(context));
        addChild(new BaseView(context));
    }

    /** The panel (a new one when there is none, or renew); with a null context, the one there is. */
    public static DualProbeView getInstance(Context context, boolean largeScreen, boolean renew) {
        if (context != null && (instance == null || renew)) {
            instance = new DualProbeView(context);
            instance.setLargeScreen(largeScreen);
        }
        return instance;
    }

    public boolean isCompare() {
        return compare;
    }

    public void setCompare(boolean on) {
        compare = on;
        shared = on;
        children.get(0).flowShown = !on;
        redraw();
    }

    /** Whether the active image shows flow: its frame has a colour or power box. */
    public boolean isColorEnabled() {
        BaseView child = getActiveChild();
        return child.flowShown && child.isColorAvailable();
    }

    @Override
    public boolean isSyncing() {
        return true;
    }

    @Override
    public boolean isDualProbe() {
        return true;
    }

    @Override
    public boolean isColorMode() {
        return true;
    }
}
