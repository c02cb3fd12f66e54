/*
 * Advances the marquee view's scroll about every 20 ms while shouldScroll holds, with
 * threadRunning true for as long as the loop lasts.
 */
package com.alvilin.music.widget;

class MarqueeThread extends Thread {
	final MarqueeTextView marqueeView;

	MarqueeThread(MarqueeTextView view) {
		this.marqueeView = view;
	}

	@Override
	public void run() {
		super.run();
		marqueeView.threadRunning = true;
		while (marqueeView.shouldScroll()) {
			try {
				sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Until the view has drawn, the loop only sleeps.
			if (marqueeView.hasDrawn) {
				marqueeView.advanceScroll();
			}

		}

		marqueeView.threadRunning = false;

	}
}
