/*
 * A seek bar with a shared scaled thumb, a track thinned to match the thumb, and key seeking that
 * speeds up while a direction key is held. Rewind and fast-forward act as left and right; every
 * fifth key-down raises the step, and key-up resets it. Acceleration only happens after
 * setDefaultIncrement has set a non-zero default.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import com.alvilin.base.setting.ApplicationInfo;
import com.alvilin.music.R;

public class ProgressSeekBar extends SeekBar {
    /**
     * Decoded and scaled once, then shared by every instance; each bar wraps it in its own
     * drawable.
     */
    private static Bitmap thumbBitmap;
    private Drawable thumbDrawable;
    private int defaultIncrement = 0;
    private int keyCounter = 5;
    private int keyStep = 2;

    public ProgressSeekBar(Context context) {
        this(context, null);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressSeekBar(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initThumb();
    }

    private void accelerateKeyStep() {
        keyCounter--;
        if (keyCounter <= 0) {
            // With defaultIncrement 10, the 5th key-down sets the step to 20, the 10th to 30, the
            // 15th to 40 and the 20th to 50; keyStep is then 6, so the step stays 50 until key-up.
            if (keyStep <= 5) {
                if (defaultIncrement != 0) {
                    setKeyProgressIncrement(keyStep * defaultIncrement);
                    keyStep++;
                }
            }
            keyCounter = 5;
        }
    }

    private void initThumb() {
        if (null == thumbBitmap) {
            Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.playing_point);
            int srcHeight = srcBitmap.getHeight();
            int srcWidth = srcBitmap.getWidth();
            // Height is the ScreenAdapter-scaled height times the density rounded to an integer;
            // width keeps the source aspect ratio using integer division.
            int targetHeight = ScreenAdapter.scaleHeight(srcHeight) * Math.round(ApplicationInfo.sDensity);
            int targetWidth = Math.round(srcWidth * targetHeight / srcHeight);
            thumbBitmap = Bitmap.createScaledBitmap(srcBitmap, targetWidth, targetHeight, false);
        }
        thumbDrawable = new BitmapDrawable(thumbBitmap);
        setThumb(thumbDrawable);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Thins the track to a tenth of the thumb height, centered: a 60 px thumb and a 20 px
        // track give height 6 and offset 7, so the track is 6 px. Bounds change in place, so once
        // thin the check stops firing.
        int height = thumbDrawable.getIntrinsicHeight() / 10;
        Rect rect = getProgressDrawable().getBounds();
        int progressHeight = rect.bottom - rect.top;
        if (height < progressHeight) {
            int offset = (progressHeight - height) / 2;
            getProgressDrawable().setBounds(
                    rect.left,
                    rect.top + offset, 
                    rect.right,
                    rect.bottom - offset);
        }
        super.onDraw(canvas);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
            // Media keys are rewritten to D-pad codes so the superclass moves progress by the key
            // increment; the key is reported handled whatever the superclass returns.
            super.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, event);
            accelerateKeyStep();
            break;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            super.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, event);
            accelerateKeyStep();
            break;
        default:
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean ret = true;
        switch (keyCode) {
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
        case KeyEvent.KEYCODE_MEDIA_REWIND:
        case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            keyCounter = 5;
            keyStep = 2;
            // Tracks of 2 minutes or less have no default and keep the bar's own step.
            if (defaultIncrement != 0) {
                setKeyProgressIncrement(defaultIncrement);
            }
            break;
        default:
            ret = super.onKeyUp(keyCode, event);
            break;
        }
        return ret;
    }

    public void setDefaultIncrement(long duration) {
        // Only tracks longer than 2 minutes get a default: a 300000 ms track gives 50, and a
        // quotient of 0 (durations over 15000000 ms) falls back to 2.
        if(duration > 2 * 60 * 1000) {
            int inc = (int)(15000000/ duration);
            if(inc > 0) {
                defaultIncrement = inc;
            } else {
                defaultIncrement = 2;
            }
            setKeyProgressIncrement(defaultIncrement);
        }
    }
}
