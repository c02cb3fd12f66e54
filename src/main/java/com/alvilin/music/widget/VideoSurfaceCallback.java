/*
 * Tracks the video view's surface. On creation it stores the holder and attaches it to any
 * existing player. On change it fixes the buffer size. On destruction it clears the holder, so
 * set-URI requests are skipped until a new surface exists. Creation and change both notify
 * mSurfaceCreatedCallback.
 */
package com.alvilin.music.widget;

import android.util.Log;
import android.view.SurfaceHolder;

import com.alvilin.mediacenter.player.AbsMediaPlayer;

class VideoSurfaceCallback implements SurfaceHolder.Callback {

	final MusicVideoView view;

	VideoSurfaceCallback(MusicVideoView view) {
		this.view = view;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		Log.i("MusicVideoView", "surface change, holder: " + holder + " W:" + w
				+ " H:" + h + " format:" + format);
		// If the decoder type is not 1 and the player reports a video size, the buffer takes the
		// video's pixel size; otherwise it takes the surface's own w and h.
		if (view.mediaPlayer != null
				&& view.decoderType != 1
				&& view.mediaPlayer.getVideoWidth() > 0
				&& view.mediaPlayer.getVideoHeight() > 0) {
			holder.setFixedSize(view.mediaPlayer.getVideoWidth(),
					view.mediaPlayer.getVideoHeight());
		} else {
			holder.setFixedSize(w, h);
		}
		if (view.mSurfaceCreatedCallback != null) {
			view.mSurfaceCreatedCallback.onSurfaceCreated();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v("MusicVideoView", "surface create, holder: " + holder);
		// The holder is stored even when no player exists yet, which lets a later set-URI request
		// go ahead.
		view.surfaceHolder = holder;
		try {
			if (view.mediaPlayer != null) {
				Log.v("MusicVideoView", "set display when surface created");
				// Decoder type 0 picks the display mode: with NEON, mode 2 if mHighResolution is
				// set and the default otherwise; without NEON, mode 4. Other decoders use the
				// default.
				if (view.decoderType == 0) {
					if (AbsMediaPlayer.hasNEON()) {
						if (view.mHighResolution){
							view.mediaPlayer.setDisplay(view.surfaceHolder , 2);
						} else {
							view.mediaPlayer.setDisplay(view.surfaceHolder);
						}
					} else {
						view.mediaPlayer.setDisplay(
								view.surfaceHolder , 4);
					}
				} else {
					view.mediaPlayer.setDisplay(view.surfaceHolder);
				}
			}
			if (view.mSurfaceCreatedCallback != null) {
				view.mSurfaceCreatedCallback.onSurfaceCreated();
			}
		} catch (Exception e) {
			// If attaching the display throws, the error is printed and the callback is not fired.
			e.printStackTrace();
		}
		
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v("MusicVideoView", "surface destroy, holder: " + holder);
		view.surfaceHolder = null;
	}
}
