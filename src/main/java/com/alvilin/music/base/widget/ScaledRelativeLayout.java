/*
 * A RelativeLayout that resizes its direct children through ScreenAdapter when inflation finishes.
 * layoutMode is only ever set to 0, so applyLayoutMode always takes the both-axis scaleChildren
 * branch, and scale_style in XML has no effect here.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 可以缩放的RelativeLayout
 * 
 */
public class ScaledRelativeLayout extends RelativeLayout {

    private int layoutMode = 0; // 0:Width and Height, 1:Width, 2:Height
    
    public ScaledRelativeLayout(Context context) {
        super(context);
    }
    
    public ScaledRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ScaledRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();   
        // Scaling multiplies the children's current sizes in place, so it must run only once per
        // child; onFinishInflate is the only caller.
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
    
    /** 不读取xml属性，始终使用默认模式 */
    private void readAttributes(Context context, AttributeSet attrs) {
    	layoutMode = 0;
    }
}
