/*
 * A LinearLayout that resizes its direct children through ScreenAdapter once inflation finishes.
 * The constructors that take an AttributeSet read the scale_style attribute into layoutMode, which
 * selects width-only, height-only or both-axis scaling. The one-argument constructor keeps mode 0.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.alvilin.music.R;

/**
 * 可以缩放的LinearLayout，支持xml中的配置
 * 
 */
public class ScaledLinearLayout extends LinearLayout {

    /**
     * Any value other than 1 or 2 falls through to the both-axis branch.
     */
    private int layoutMode = 0; // 0:Width and Height, 1:Width, 2:Height
    
    public ScaledLinearLayout(Context context) {
        super(context);
    }
    
    public ScaledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ScaledLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();     
        // Runs after the XML children have been added, so the ScreenAdapter loop sees them; views
        // added later with addView are not scaled.
        applyLayoutMode();
    }   
    
    private void applyLayoutMode() {
        if (layoutMode == 1) {
            ScreenAdapter.scaleChildrenWidth(this);
        } else if (layoutMode == 2) {
            ScreenAdapter.scaleChildrenHeight(this);
        } else {
            ScreenAdapter.scaleChildren(this);
        }
    }
    
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LayoutParamsConfig);
        layoutMode = a.getInt(R.styleable.LayoutParamsConfig_scale_style, 0);
        // The mode is read before recycle, because the TypedArray must not be used afterwards.
        a.recycle();
    }
}
