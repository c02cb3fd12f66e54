/*
 * A checked text view whose text size and compound drawables are scaled through ScreenAdapter
 * once, when it is built.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CheckedTextView;

public class ScaleCheckedTextView extends CheckedTextView {

    public ScaleCheckedTextView(Context context) {
        this(context, null);
    }

    public ScaleCheckedTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleCheckedTextView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);

        applyTextSize();
        adaptScale();
    }

    private void applyTextSize() {
        // Reapplies the inflated size, already in pixels, through the override below, so it passes
        // through dpToPx once more.
        setTextSize(getTextSize());
    }

    private void adaptScale() {
        ScreenAdapter.scaleCompoundDrawables(this);
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
    
    @Override
    public void setTextSize(float size) {
        // Any size given in the one-argument form goes through ScreenAdapter.dpToPx and is applied
        // as raw pixels.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ScreenAdapter.dpToPx(size));
    }
}
