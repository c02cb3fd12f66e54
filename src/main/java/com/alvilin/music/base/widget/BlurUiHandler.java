/*
 * Receives blurred drawables from the blur worker thread and, on the looper it was given (the main
 * looper in ImageBlurView), hands them to the view; exceptions are printed and swallowed.
 */
package com.alvilin.music.base.widget;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BlurUiHandler extends Handler {
    final ImageBlurView owner;

    BlurUiHandler(ImageBlurView owner, Looper looper) {
        super(looper);
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case ImageBlurView.MSG_TYPE_BLURRED:
                    // Any payload that is not a Drawable, null included, is ignored.
                    if(msg.obj instanceof Drawable) owner.setDrawable((Drawable) msg.obj);
                    break;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
