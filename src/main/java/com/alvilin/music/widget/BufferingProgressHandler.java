/*
 * Handles speed messages on the looper passed in. For what 1 it unboxes a Float from obj and hands
 * it to the view's showSpeed, and it ignores every other code.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

class BufferingProgressHandler extends Handler {

	final MusicBufferingView bufferingView;
	

	BufferingProgressHandler(MusicBufferingView view, Looper looper) {
		super(looper);
		bufferingView = view;
	}

	@Override
	public void handleMessage(Message msg) {
		
		// A null or non-Float obj throws while unboxing or casting, and that exception is caught
		// and printed here.
		try {
			switch (msg.what) {
			case 1:
				float speedKB = (Float) msg.obj;
				bufferingView.showSpeed(speedKB);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
