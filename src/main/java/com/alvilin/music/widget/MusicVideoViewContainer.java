/*
 * A ScaledRelativeLayout subclass with no behavior of its own; its three constructors chain to the
 * base, passing null attributes and style 0 when they are omitted.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.alvilin.music.base.widget.ScaledRelativeLayout;

public class MusicVideoViewContainer extends ScaledRelativeLayout {

    public MusicVideoViewContainer(Context context) {
        this(context, null);
    }
    
    public MusicVideoViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicVideoViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

}
