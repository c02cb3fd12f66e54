/*
 * TextView that scales its text size and layout by a scale_style attribute. Style 2 scales text by
 * height and calls applyWidthScale. Style 1 scales text by width and calls scaleView. Any other
 * value converts text from dp and scales only the padding. The constructor reads the style first
 * because both later steps branch on it.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.alvilin.music.R;
import com.alvilin.music.base.widget.ScreenAdapter;

public class ScaleTextView2 extends TextView {

    private int scaleStyle = 0;

    public ScaleTextView2(Context context) {
        this(context, null);
    }

    public ScaleTextView2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScaleTextView2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadScaleStyle(context, attrs);
        applyTextSize();
        applyScaleMode();
    }

    private void applyTextSize() {
        // getTextSize gives pixels, and passing them back through the overridden setTextSize
        // scales them by the current style, e.g. 20 px under style 0 becomes dpToPx(20).
        float size = getTextSize();
        setTextSize(size);
    }

    private void loadScaleStyle(Context context, AttributeSet attrs) {
        // The TypedArray is recycled right after the read; a missing attribute gives style 0.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LayoutParamsConfig);
        scaleStyle = a.getInt(R.styleable.LayoutParamsConfig_scale_style, 0);
        a.recycle();
    }

    private void applyScaleMode() {
        if (scaleStyle == 2) {
            ScreenAdapter.applyWidthScale(this);
        } else if (scaleStyle == 1) {
            ScreenAdapter.scaleView(this);
        } else {
            ScreenAdapter.scalePadding(this);
        }
    }

    /**
     * Sets the scale style and re-applies the text size.
     */
    public void setScaleStyle(int scaleStyle) {
        this.scaleStyle = scaleStyle;
        // Only the text size is redone here; the layout scaling from construction is left as it
        // was.
        applyTextSize();
    }

    @Override
    public void setTextSize(float size) {
        if (scaleStyle == 2) {
            // Styles 2 and 1 cut the size to an int before scaling, e.g. 14.6 becomes 14.
            size = ScreenAdapter.scaleHeight((int) size);
        } else if (scaleStyle == 1) {
            size = ScreenAdapter.scaleWidth((int) size);
        } else {
            size = ScreenAdapter.dpToPx(size);
        }

        // The size is already in pixels, so COMPLEX_UNIT_PX prevents a second unit conversion.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

}
