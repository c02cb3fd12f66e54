/*
 * Runs blur jobs and teardown on ImageBlurView's background looper. A blur request is processed
 * only if it is still the view's pending drawable, and its result goes to the UI handler as a new
 * BitmapDrawable. A release message recycles the shown bitmap, clears pending state, drops queued
 * work and quits the looper, which ends the thread.
 */
package com.alvilin.music.base.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alvilin.base.widget.ImageBlur;

class BlurWorkerHandler extends Handler {
    static final int MSG_TYPE_RELEASE = 0x02;
    static final int MSG_TYPE_BLUR = 0x01;
    final ImageBlurView owner;

    BlurWorkerHandler(ImageBlurView owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_TYPE_BLUR:
                    if (msg.obj instanceof BitmapDrawable) {
                        BitmapDrawable drawable = (BitmapDrawable) msg.obj;
                        // Drops stale requests: if setImageDrawable was called again meanwhile,
                        // pendingDrawable points at the newer drawable.
                        if(drawable.equals(owner.pendingDrawable)) {
                            Bitmap bitmap = ImageBlur.apply(owner.getContext(), drawable.getBitmap(), false);
                            if (null != bitmap && !bitmap.isRecycled()) owner.sendUiMessage(ImageBlurView.MSG_TYPE_BLURRED, new BitmapDrawable(bitmap));
                        }
                    }
                    break;
                case MSG_TYPE_RELEASE:
                    owner.recycleDrawable(owner.getDrawable());
                    owner.pendingDrawable = null;
                    removeCallbacksAndMessages(null);
                    getLooper().quit();
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
