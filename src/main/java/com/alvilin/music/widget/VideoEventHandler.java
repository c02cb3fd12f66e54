package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvilin.mediacenter.player.AbsMediaPlayer;

/**
 * Delivers player events to MusicVideoView on the looper of the thread that creates it.
 */
final class VideoEventHandler extends Handler {
    final MusicVideoView view;

    VideoEventHandler(MusicVideoView view2) {
        this.view = view2;
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d("MusicVideoView", "==================== handle event: " + msg.what);
        switch (msg.what) {
        // obj must be an AbsMediaPlayer where it is cast; arg1 and arg2 are passed through
        // unchanged.
        case 16386:
            view.handleCompletion((AbsMediaPlayer) msg.obj);
            break;
        case 16387:
            view.handleError((AbsMediaPlayer) msg.obj, msg.arg1, msg.arg2);
            break;
        case 16388:
            view.dispatchPositionChange(msg.arg1, msg.arg2);
            break;
        case 16385:
            view.dispatchSizeChange(msg.arg1, msg.arg2);
            break;
        case 16389:
            AbsMediaPlayer player = (AbsMediaPlayer) msg.obj;
            view.handlePrepared(player);
            break;
        case 16392:
            view.setViewSize(msg.arg1, msg.arg2);
            break;
        case 16390:
            Log.v("MusicVideoView", "handle ACTION_TIME_OUT");
            view.onPrepareTimeout();
            break;
        case 16391:
            view.handleVideoSizeChanged((AbsMediaPlayer)msg.obj, msg.arg1, msg.arg2);
            break;
        // Unknown events are ignored without logging.
        default:
            break;
        }
    }
}
