/*
 * An image view that, on ARM devices, blurs each BitmapDrawable it gets on its own background
 * thread and shows the result under a dark overlay. setImageDrawable records the request as
 * pendingDrawable and posts it to the worker, which posts the blurred result to the main-thread
 * handler, which calls setDrawable. Each view starts its thread in the constructor; release stops
 * it, and afterwards no blur or UI messages are sent.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ImageBlurView extends RecycleSafeImageView {
    static final int MSG_TYPE_BLURRED = 4097;

    private Handler uiHandler;
    private Handler blurHandler;
    /**
     * The latest drawable sent for blurring. It is written on the main thread, read by the worker
     * to skip stale requests, and cleared on release.
     */
    Drawable pendingDrawable;

    public ImageBlurView(Context context) {
        super(context);
        initView();
    }

    public ImageBlurView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ImageBlurView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    final void sendUiMessage(int what, Object object) {
        if (uiHandler != null) {
            // Only the newest result stays queued, so a burst of results shows just the last one.
            uiHandler.removeMessages(what);
            Message msg = uiHandler.obtainMessage(what, object);
            uiHandler.sendMessage(msg);
        }
    }

    final void recycleDrawable(Drawable drawable) {
        try {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if ((null != bitmap) && (!bitmap.isRecycled())) bitmap.recycle();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private void sendBlurMessage(int what, Object object) {
        if (blurHandler != null) {
            // Removing queued requests first means rapid calls blur only the newest waiting image,
            // besides any blur already running.
            blurHandler.removeMessages(what);
            Message msg = blurHandler.obtainMessage(what, object);
            blurHandler.sendMessage(msg);
        }
    }

    public static boolean isArmDevice() {
        return isArmCpu();
    }

    public static boolean isArmCpu() {
        String supportedABIs = Build.CPU_ABI;
        String supportedABI2s = Build.CPU_ABI2;
        // A substring match, so "armeabi-v7a" and "arm64-v8a" also count as ARM.
        return supportedABIs.contains("arm") || supportedABI2s.contains("arm");
    }

    private void initView() {
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        initUiHandler();
        initBlurThread();
    }

    private void initUiHandler() {
        uiHandler = new BlurUiHandler(this,Looper.getMainLooper());
    }

    private void initBlurThread() {
        HandlerThread thread = new HandlerThread("blur_thread");
        thread.start();
        blurHandler = new BlurWorkerHandler(this, thread.getLooper());
    }

    final void setDrawable(Drawable drawable) {
        if (null != drawable) {
            // Calls the superclass directly so the blurred result is shown as is and not sent back
            // for another blur.
            super.setImageDrawable(drawable);
        }
    }

    public void release() {
        try {
            if (uiHandler != null) {
                uiHandler.removeCallbacksAndMessages(null);
                uiHandler = null;
            }

            if (blurHandler != null) {
                // Teardown queues behind any pending blur on the worker thread, so it runs after
                // those blurs rather than during one.
                blurHandler.sendEmptyMessage(BlurWorkerHandler.MSG_TYPE_RELEASE);
                blurHandler = null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable d = getDrawable();
        if (d instanceof BitmapDrawable) {
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            // Darkens the image with black at alpha 0xcc (about 80%), only while the bitmap is
            // still usable.
            if (null != b && !b.isRecycled()) canvas.drawColor(0xcc000000);
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Null, non-bitmap drawables and every drawable on non-ARM devices are shown directly,
        // unblurred.
        if (drawable instanceof BitmapDrawable && isArmDevice()) {
            pendingDrawable = drawable;
            sendBlurMessage(BlurWorkerHandler.MSG_TYPE_BLUR, drawable);
        } else {
            super.setImageDrawable(drawable);
        }
    }
}
