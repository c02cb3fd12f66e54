/*
 * Bottom bar that shows playback progress with position and duration labels and slides in or out
 * when its visibility changes. The ProgressSeekBar is kept unfocusable and receives key presses
 * forwarded from this view, and seek changes reach callers through setOnSeekBarChangeListener.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alvilin.base.util.DateTimeUtil;
import com.alvilin.music.R;
import com.alvilin.music.base.widget.ProgressSeekBar;

public class MusicBottomView extends com.alvilin.music.base.widget.ScaledRelativeLayout {
    private ProgressSeekBar progressBar;
    private TextView positionText;
    private TextView durationText;
    private Animation inAnimation;
    private Animation outAnimation;

    public MusicBottomView(Context context) {
        super(context);
    }

    public MusicBottomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicBottomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadAnimations();
        progressBar = (ProgressSeekBar) findViewById(R.id.music_seekbar);
        // Keys reach the bar through onKeyDown/onKeyUp below, never through focus.
        progressBar.setFocusable(false);
        positionText = (TextView) findViewById(R.id.music_position);
        durationText = (TextView) findViewById(R.id.music_duration);
    }

    private void loadAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_inwindow);
        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_outwindow);
    }

    @Override
    public void setVisibility(int visibility) {
        // The out animation runs only when the bar is currently shown and is being hidden, before
        // the visibility changes.
        if(isShown() && (visibility == View.GONE || visibility == View.INVISIBLE)) {
            hideAnimated();
        }
        super.setVisibility(visibility);
        // The in animation runs on every VISIBLE call, even when the bar was already visible.
        if(visibility == View.VISIBLE) {
            showAnimated();
        }
    }

    private void showAnimated() {
        startAnimation(inAnimation);
    }

    private void hideAnimated() {
        startAnimation(outAnimation);
    }

    private void setDefaultIncrement(long duration) {
        progressBar.setDefaultIncrement(duration);
    }

    public int getProgress() {
        return progressBar.getProgress();
    }

    public int getSeekbarMax() {
        return progressBar.getMax();
    }

    public void updateProgress(int currentPosition, int duration) {
        // Requiring 0 < position <= duration also rules out a zero duration, so the division below
        // never divides by zero.
        if (currentPosition > 0 && currentPosition <= duration) {
            // 说明当前播放视频有效
            int progress = (int) ((long) progressBar.getMax() * currentPosition / duration);
            progressBar.setProgress(progress);
            // 设置键盘按键的增量
            setDefaultIncrement(duration);
            // Both values are divided by 1000 before formatting.
            positionText.setText(DateTimeUtil.getTimeFormatString(currentPosition / 1000));
            durationText.setText(DateTimeUtil.getTimeFormatString(duration / 1000));
        } else {
            // 说明当前播放视频无效
            String defaultString = DateTimeUtil.getTimeFormatString(0);
            positionText.setText(defaultString);
            durationText.setText(defaultString);
        }
    }

    /** 下面两个函数用于支持键盘事件响应 */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns the bar's result, so a key counts as handled only if the bar handled it.
        return progressBar.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return progressBar.onKeyUp(keyCode, event);
    }

    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener l) {
        progressBar.setOnSeekBarChangeListener(l);
    }
}
