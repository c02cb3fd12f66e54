/*
 * Runs playback commands for the video view on the looper given at construction. Each
 * MusicVideoView code maps to one view method: set URI, start, pause, seek, poll position,
 * release, or apply ratio. Unknown codes are logged as warnings.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

class VideoActionHandler extends Handler {
	final MusicVideoView view;

	VideoActionHandler(MusicVideoView view, Looper looper) {
		super(looper);
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {

		case MusicVideoView.MSG_SET_URL:
			Log.v("MusicVideoView", "handle ACTION_SET_URI");
			// With no surface holder, the set-URI request is dropped, not kept for later.
			if (view.surfaceHolder != null) {
				view.setVideoUri(view.dataSource);
			}
			break;

		case MusicVideoView.MSG_SET_START:
			view.startPlaying();
			break;

		case MusicVideoView.MSG_SET_PAUSE:
			view.pausePlaying();
			break;

		case MusicVideoView.MSG_SEEK:
			// The seek target arrives in arg1.
			view.seekToPosition(msg.arg1);
			break;

		case MusicVideoView.MSG_COUNT_POSITION:
			view.pollPosition();
			break;
		case MusicVideoView.MSG_STOP:
			view.releasePlayer();
			break;
		case MusicVideoView.MSG_SET_RATIO:
			view.applyRatio();
			break;
        default:
            // unknown action 
            Log.w("MusicVideoView", "unknown action: " + msg.what);
            break;
		}
	}
}
