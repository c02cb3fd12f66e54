/*
 * Drives the network speed text on the looper of the thread that created it. Message 1 shows a
 * Float speed and schedules message 2 three seconds later. Message 2 resets the speed to 0 unless
 * downloadFinished is set. Message 3 blanks the text if downloadStopped is set, or else shows the
 * load-finished string.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alvilin.music.R;

class SpeedTextHandler extends Handler{
	final NetWorkSpeedText view;

	SpeedTextHandler(NetWorkSpeedText view){
		this.view = view;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 1:
			float speed = (Float) msg.obj;
			view.setSpeed(speed);
			// Each update schedules its own reset, and earlier pending resets are not removed.
			view.speedHandler.sendEmptyMessageDelayed(
					2,
					3000L);
			break;
		case 2:
			if (!view.downloadFinished) {
				Log.v("NetWorkSpeedText", "reset download speed");
				view.setSpeed(0);
			}
			break;
		case 3:
			if (view.downloadStopped) {
				view.setText("");
			} else {
				view.setText(view.context
						.getString(R.string.video_load_finish));
			}
			break;
		default:
			break;
		}
	}
}
