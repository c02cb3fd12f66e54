/*
 * Handles message 24577 on the looper given at construction. Its obj must be a BufferingInfo,
 * whose value and timestamp go to the view's sampleSpeed; all other codes are ignored.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BufferingUpdateHandler extends Handler {
	
	final MusicBufferingView bufferingView;

	BufferingUpdateHandler(MusicBufferingView view, Looper looper) {
		super(looper);
		bufferingView = view;
	}

	@Override
	public void handleMessage(Message msg) {
		
		switch (msg.what) {
		case 24577:
			
			BufferingInfo info = (BufferingInfo)msg.obj;
			
			bufferingView.sampleSpeed(info.value, info.timestamp);
			break;

		default:
			break;
		}
	}
}
