package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

/**
 * Runs player actions one at a time on the given looper's thread.
 */
class VideoActionHandler extends Handler {
	final MusicVideoView view;

	VideoActionHandler(MusicVideoView view, Looper looper) {
		super(looper);
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {

		case 0:
			Log.v("MusicVideoView", "handle ACTION_SET_URI");
			// Setting the URI needs a surface; without one the request is dropped, not retried.
			if (view.surfaceHolder != null) {
				view.setVideoUri_(view.dataSource);
			}
			break;

		case 1:
			view.startPlaying();
			break;

		case 2:
			view.pausePlaying();
			break;

		case 3:
			// arg1 carries the seek position.
			view.seekToPosition(msg.arg1);
			break;

		case 4:
			view.getCurrentPosition_();
			break;
		case 5:
			view.releasePlayer();
			break;
		case 6:
			view.applyRatio();
			break;
        default:
            // unknown action 
            Log.w("MusicVideoView", "unknown action: " + msg.what);
            break;
		}
	}
}
