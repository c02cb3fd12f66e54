/*
 * Shows a network speed as text, either from a SpeedMonitorTask it starts itself in calculate mode
 * or from values pushed in through postSpeed. Becoming visible starts the task, or replays the
 * last speed or the finished state; any other visibility cancels the task. Speed and finish
 * updates go to speedHandler as messages 1 and 3, each time dropping a pending message 2. setSpeed
 * formats a value for display.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.alvilin.music.R;

import java.text.DecimalFormat;

public class NetWorkSpeedText extends ScaleTextView2 {

    private static int unitSize = 1024;
    private SpeedMonitorTask speedTask;
    private float speed = 0.0f;
    boolean downloadFinished = false;
    boolean downloadStopped = false;
    private boolean calculateMode = true;
    Handler speedHandler = new SpeedTextHandler(this);
    Context context;

    public NetWorkSpeedText(Context context) {
        super(context);
        this.context = context;
    }
    
    public NetWorkSpeedText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public NetWorkSpeedText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }
    
    private void refreshSpeed() {
        if (this.calculateMode) {
            // A new task starts only when none exists or the last one finished, because an
            // AsyncTask runs once and repeated showings must not start two at once.
            if (this.speedTask == null 
                    || this.speedTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                this.speedTask = new SpeedMonitorTask(this);
                this.speedTask.execute();
            }
            return;
        }
        // Outside calculate mode, showing the view replays the finished state or reposts the last
        // speed.
        if (this.downloadFinished) {
            this.setDownloadFinish(true);
        } else {
            this.postSpeed(this.speed);
        }
    }
    
    private void stopCalculating() {
        this.cancelSpeedTask();
    }
    
    final void setSpeed(float value) {
        String s;
        String unit;
        // Values of 1024 and up are divided by 1024 and shown with one decimal and the mb unit, so
        // 1536 shows 1.5. Smaller values are truncated with the kb unit, so 800.7 shows 800.
        if (value >= unitSize) {
            float speedInMb = value / unitSize;
            DecimalFormat df = new DecimalFormat("0.0");
            s = df.format(speedInMb);
            unit = this.getResources().getString(R.string.speed_unit_mb);
        } else {
            s = String.valueOf((int) value);
            unit = this.getResources().getString(R.string.speed_unit_kb);
        }
        this.setText(s + unit);
    }
    
    /**
     * Ignored once finished; the value is stored so refreshSpeed can post it again.
     */
    public void postSpeed(float speed) {
        if (this.downloadFinished) {
            return;
        }
        this.speed = speed;
        this.speedHandler.removeMessages(2);
        Message msg = Message.obtain(this.speedHandler, 1, speed);
        this.speedHandler.sendMessage(msg);
    }
    
    public boolean isDownloadFinished() {
        return this.downloadFinished;
    }
    
    public void setDownloadStopped() {
        this.downloadStopped = true;
    }
    
    /**
     * Clears the reference so the next refreshSpeed builds a fresh task.
     */
    public void cancelSpeedTask() {
        if (this.speedTask != null) {
            this.speedTask.cancel(true);
            this.speedTask = null;
        }
    }
    
    public void setCalculateMode(boolean calculateMode) {
        this.calculateMode = calculateMode;
    }
    
    /**
     * Passing false only clears the flag and sends nothing.
     */
    public void setDownloadFinish(boolean finished) {
        this.downloadFinished = finished;
        if (this.downloadFinished) {
            this.speedHandler.removeMessages(2);
            this.speedHandler.sendEmptyMessage(3);
        }
    }
    
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Showing the view restarts the display; hiding it cancels the task.
        if (visibility == View.VISIBLE) {
            this.refreshSpeed();
        } else {
            this.stopCalculating();
        }
    }
}
