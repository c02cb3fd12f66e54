/*
 * Runs the marquee view's two steps on the looper of the thread that created it. Message 1 resets
 * the scroll offset to startOffset minus paddingLeft, clears waitingRestart and turns the fading
 * edge on. Message 2 measures and then checks whether scrolling is needed.
 */
package com.alvilin.music.widget;

import android.os.Handler;
import android.os.Message;

class MarqueeHandler extends Handler {
	final MarqueeTextView marqueeView;

	MarqueeHandler(MarqueeTextView view) {

		this.marqueeView = view;
	}

	@Override
	public void handleMessage(Message msg) {

		switch (msg.what) {
		case 1:
			// The offset is the start offset less the left padding, e.g. 40 - 10 = 30.
			marqueeView.scrollOffset = marqueeView.startOffset
					- marqueeView.paddingLeft;
			marqueeView.waitingRestart = false;
			marqueeView.setHorizontalFadingEdgeEnabled(true);
			break;
		case 2:
			// Message 2 measures the scroll geometry before checking whether scrolling is needed.
			marqueeView.measureScroll();
			marqueeView.checkNeedScroll();
			break;

		default:
			break;
		}
	}
}
