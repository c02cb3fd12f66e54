/*
 * Shows a loading spinner with download-speed text while buffering. showLoading makes the view
 * visible and posts message 24577 with a zeroed BufferingInfo to a handler on a background
 * HandlerThread. sampleSpeed takes the previous total received bytes and time, computes KB/s since
 * then, posts it as message 1 to a main-looper handler after a second, and schedules the next
 * 24577 a second later with the new values. showSpeed formats a speed into tipText. hideLoading
 * hides and cancels pending messages but keeps the thread, while stopSampling also quits its
 * looper.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvilin.base.util.LogUtil;
import com.alvilin.module.proxy.AlvilinSettingProxy;
import com.alvilin.music.R;
import com.alvilin.music.base.widget.ScreenAdapter;

import java.text.DecimalFormat;

public class MusicBufferingView extends com.alvilin.music.base.widget.ScaledLinearLayout {
    private ProgressBar loadingBar;
    private TextView tipText;

    private Handler taskHandler;
    private Handler uiHandler;

    private int fullSize;
    private int normalSize;

    private static int kiloUnit = 1024;

    public MusicBufferingView(Context context) {
        this(context, null);
    }

    public MusicBufferingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MusicBufferingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        loadingBar = (ProgressBar) findViewById(R.id.music_loading);
        tipText = (TextView) findViewById(R.id.load_tip);
    }

    /**
     * Speeds of 1024 and up show in MB with one decimal, so 1024 gives "1.0"; lower speeds are
     * truncated, so 512.7 shows "512", followed by the unit string.
     */
    final void showSpeed(float speed) {
        String cacheSpeed;
        if (speed >= kiloUnit) {
            // 大于 1024kb 时转换为mb显示
            float mb = speed / kiloUnit;
            DecimalFormat df = new DecimalFormat("0.0");
            String result = df.format(mb);
            cacheSpeed = result + getResources().getString(R.string.speed_unit_mb);
        } else {
            String result = String.valueOf((int) speed);
            cacheSpeed = result + getResources().getString(R.string.speed_unit_kb);
        }
        tipText.setText(cacheSpeed);
    }

    /**
     * Removing pending messages of the same type first leaves at most one scheduled, so repeated
     * calls do not stack samples.
     */
    private void sendTaskMessage(int what, BufferingInfo result, long delay) {
        getTaskHandler().removeMessages(what);
        Message msg = getTaskHandler().obtainMessage(what, result);
        getTaskHandler().sendMessageDelayed(msg, delay);
        LogUtil.i("MusicBufferingView", "handle task :" + this);
    }

    private void sendUiMessage(int what, Object obj, long delay) {
        getUiHandler().removeMessages(what);
        Message msg = getUiHandler().obtainMessage(what, obj);
        getUiHandler().sendMessageDelayed(msg, delay);
        LogUtil.i("MusicBufferingView", "handle task :" + this);
    }

    /**
     * Both previous values must be positive; the zeros sent by showLoading only record a first
     * baseline. Example: 2097152 bytes over 2 s give 1048576 bytes per second, or 1024 KB/s.
     */
    final void sampleSpeed(Long lastRxBytes, long lastTime) {
        if (lastRxBytes > 0 && lastTime > 0) {
            long rxBytes = TrafficStats.getTotalRxBytes();
            long now = AlvilinSettingProxy.getInstance().currentTimeMillis();
            float timeInterval = (now - lastTime) / 1000f;
            // A zero or negative interval skips the speed update but still schedules the next
            // sample.
            if (timeInterval > 0) {
                float currentSpeeds = (rxBytes - lastRxBytes) / timeInterval / 1024f;
                sendUiMessage(1, currentSpeeds, 1000);
            }
            sendTaskMessage(24577, new BufferingInfo(this, rxBytes, now), 1000);
        } else {
            // 尚无上次采样数据
            sendTaskMessage(24577, new BufferingInfo(this, TrafficStats.getTotalRxBytes(), AlvilinSettingProxy.getInstance().currentTimeMillis()), 1000);
        }
    }

    /**
     * Clears pending messages only; the background thread keeps running for the next showLoading.
     */
    private void cancelTasks() {
        if (taskHandler != null) {
            taskHandler.removeCallbacksAndMessages(null);
            LogUtil.i("MusicBufferingView", "remove task message ~~~~~");
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Cached once positive; if the dimension cannot be read it stays 0 and useFullSize keeps the
     * spinner's current size.
     */
    private int getFullSize() {
        try {
            if (fullSize <= 0) {
                fullSize = ScreenAdapter.scaleWidth(getResources().getDimensionPixelSize(R.dimen.dip_160));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fullSize;
    }

    private int getNormalSize() {
        try {
            if (normalSize <= 0) {
                normalSize = ScreenAdapter.scaleWidth(getResources().getDimensionPixelSize(R.dimen.dip_97));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return normalSize;
    }

    private Handler getTaskHandler() {
        // Created lazily. stopSampling quits its looper and clears it, so the next use starts a
        // new thread.
        if (taskHandler == null) {
            HandlerThread thread = new HandlerThread("network_speed_thread");
            thread.start();
            taskHandler = new BufferingUpdateHandler(this, thread.getLooper());
        }
        return taskHandler;
    }

    private Handler getUiHandler() {
        if (uiHandler == null) {
            uiHandler = new BufferingProgressHandler(this, Looper.getMainLooper());
        }
        return uiHandler;
    }

    public void stopSampling() {
        LogUtil.i("MusicBufferingView", "load speed view exit ~~~~~~~~~~~~");
        try {
            if (taskHandler != null) {
                taskHandler.removeCallbacksAndMessages(null);
                taskHandler.getLooper().quit();
                taskHandler = null;
            }
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoading() {
        setVisibility(View.VISIBLE);
        // A zero delay takes the first sample at once, replacing any pending one.
        sendTaskMessage(24577, new BufferingInfo(this, 0L, 0L), 0);
    }

    public void hideLoading() {
        setVisibility(View.GONE);
        cancelTasks();
    }

    /**
     * Sets width and height to the same dip_160 dimension scaled by ScreenAdapter, keeping the
     * spinner square; with no usable size the params are reapplied unchanged.
     */
    public void useFullSize() {
        try {
            ViewGroup.LayoutParams params = loadingBar.getLayoutParams();
            if (params != null) {
                int size = getFullSize();
                if (size > 0) {
                    params.width = size;
                    params.height = size;
                }
                loadingBar.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as useFullSize, using the dip_97 dimension.
     */
    public void useNormalSize() {
        try {
            ViewGroup.LayoutParams params = loadingBar.getLayoutParams();
            if (params != null) {
                int size = getNormalSize();
                if (size > 0) {
                    params.width = size;
                    params.height = size;
                }
                loadingBar.setLayoutParams(params);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
