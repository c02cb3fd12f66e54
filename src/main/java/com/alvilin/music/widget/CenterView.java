/*
 * Central overlay holding the play/pause button, a network-speed text and a load-progress text.
 * playState picks the button icon and whether this view is clickable, and setLoadProgress writes
 * the percentage unless seeking, finished or stopped. The children are found in onFinishInflate,
 * and the other methods dereference them without null checks, so they assume it has run.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dynamic.load.DLProxyActivity;
import com.dynamic.load.DLProxyFragmentActivity;
import com.alvilin.music.R;

/**
 * 中间显示的view，播放暂停控制按键，和显示当前网络速度
 */
public class CenterView extends com.alvilin.music.base.widget.ScaledRelativeLayout {
    private NetWorkSpeedText speedText;
    private TextView loadText;
    private ImageButton playButton;

    /** 当前播放状态，决定按键图标和是否可点击 */
    private PlayControlState playState = PlayControlState.PLAYING;
    private boolean downloadFinished = false;
    private boolean loadingHidden = false;

    @Override
    public Resources getResources() {
        // Logs the context class on every call, then returns the superclass resources.
        Log.d("test", "getResources  = " + getContext().getClass());
        return super.getResources();
    }

    public CenterView(Context context) {
        super(context);
    }

    public CenterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Inside the dynamic-load proxy activities the children are looked up with findChildView,
        // which checks only this view and its direct children, instead of findViewById.
        if (getContext() instanceof DLProxyFragmentActivity || getContext() instanceof DLProxyActivity) {
            playButton = (ImageButton) findChildView(R.id.middle_play);
            speedText = (NetWorkSpeedText) findChildView(R.id.speed_text);
            loadText = (TextView) findChildView(R.id.load_text);
        } else {
            playButton = (ImageButton) findViewById(R.id.middle_play);
            speedText = (NetWorkSpeedText) findViewById(R.id.speed_text);
            loadText = (TextView) findViewById(R.id.load_text);
        }

        if (playButton != null) {
            playButton.setFocusable(false);
        }
        refreshPlayButton();
    }

    /**
     * Matches this view's own id first, then each direct child in order; deeper descendants are
     * never searched, and no match returns null.
     */
    protected View findChildView(int id) {
        if (id == getId()) {
            return this;
        }
        int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            View child = getChildAt(i);
            if (child != null && id == child.getId()) {
                return child;
            }
        }
        return null;
    }
    
    /**
     * loadingHidden is never cleared in this class, so after this call setLoadProgress only ever
     * empties the load text.
     */
    public void stopLoadUpdates() {
        loadingHidden = true;
        speedText.setDownloadStopped();
    }

    /**
     * Clickability is applied to this whole view rather than to the button, which stays
     * unfocusable.
     */
    private void refreshPlayButton() {
        if (playButton != null) {
            playButton.setBackgroundResource(playState.iconRes);
            setClickable(playState.enabled);
            playButton.setFocusable(false);
        }
    }

    public void setCurrentPlayState(PlayControlState state) {
        if (state != null) {
            playState = state;
            refreshPlayButton();
        }
    }

    /**
     * Kept for setLoadProgress and setVisibility as well as passed on to speedText.
     */
    public void setDownloadFinish(boolean finished) {
        downloadFinished = finished;
        speedText.setDownloadFinish(finished);
    }

    public void setSpeed(float speed) {
        speedText.postSpeed(speed);
    }

    public void setCalculateMode(boolean calculateMode) {
        speedText.setCalculateMode(calculateMode);
    }

    public void setLoadProgress(int progress) {
        //快进快退时不更新loadText
        if (playState == PlayControlState.SEEK_BACK || playState == PlayControlState.SEEK_FORWARD) {
            return;
        }
        // Zero progress, a finished download or stopped updates blank the text; otherwise 45 fills
        // the video_load_progress string with "45".
        if (downloadFinished || loadingHidden || progress == 0) {
            loadText.setText("");
        } else {
            loadText.setText(getResources().getString(R.string.video_load_progress, String.valueOf(progress)));
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // speedText is reset to an unfinished download only when isDownloadFinished reports true
        // and the download is still running.
        if (!downloadFinished && speedText.isDownloadFinished()) {
            speedText.setDownloadFinish(false);
        }
        speedText.setVisibility(visibility);
    }

    public void setSeekPosition(String text) {
        if (text != null) {
            loadText.setText(text);
        }
    }

    /**
     * Updates the button, then shows this view if hidden, which also runs the speedText sync in
     * setVisibility.
     */
    public void showPlayState(PlayControlState state) {
        setCurrentPlayState(state);
        if (getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs playButton, so call only after onFinishInflate has found it.
     */
    public void setListener(OnClickListener listener) {
        playButton.setOnClickListener(listener);
    }
}
