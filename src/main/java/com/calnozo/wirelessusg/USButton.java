package com.calnozo.wirelessusg;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The image buttons of the tool and switch rows. onResume sets their localised icons through
 * setImageResource; the rest (alpha, enabled, visibility, click listener) is ImageButton's own.
 */
public class USButton extends ImageButton {

    public USButton(Context context) {
        super(context);
    }

    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
