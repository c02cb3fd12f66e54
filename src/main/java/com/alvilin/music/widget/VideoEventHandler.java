/*
 * Turns player events into view calls on the looper of the thread that created it: completion,
 * error, buffering, position, prepared, size, timeout and size change. Cases that read obj expect
 * the AbsMediaPlayer that raised the event. Error, buffering, position, size and size-change codes
 * carry two values in arg1 and arg2.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvilin.mediacenter.player.AbsMediaPlayer;

final class VideoEventHandler extends Handler {
    final MusicVideoView view;

    VideoEventHandler(MusicVideoView view) {
        this.view = view;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every event code is logged before dispatch.
        Log.d("MusicVideoView", "==================== handle event: " + msg.what);
        switch (msg.what) {
        case MusicVideoView.MSG_END:
            view.handleCompletion((AbsMediaPlayer) msg.obj);
            break;
        case MusicVideoView.MSG_ERROR:
            view.handleError((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
            break;
        case MusicVideoView.MSG_BUFFER:
            view.dispatchBufferingState(msg.arg1, msg.arg2);
            break;
        case MusicVideoView.MSG_POSITION:
            view.dispatchProgress(msg.arg1, msg.arg2);
            break;
        case MusicVideoView.MSG_PREPARE:
            view.handlePrepared((AbsMediaPlayer) msg.obj);
            break;
        case MusicVideoView.MSG_SET_SIZE:
            view.setViewSize(msg.arg1, msg.arg2);
            break;
        case MusicVideoView.MSG_TIME_OUT:
            Log.v("MusicVideoView", "handle ACTION_TIME_OUT");
            view.onPrepareTimeout();
            break;
        case MusicVideoView.MSG_SIZE_CHANGE:
            view.handleVideoSizeChanged((AbsMediaPlayer)msg.obj, msg.arg1, msg.arg2);
            break;
        default:
            // Unknown events are ignored without logging.
            break;
        }
    }
}
