package com.alvilin.music.base.widget;

import android.os.Handler;
import android.os.Message;

/**
 * Hides the volume overlay when its timeout message (HIDE_VOLUME_VIEW) arrives.
 */
class VolumeHideHandler extends Handler {
	final VolumeViewVertical owner;

	VolumeHideHandler(VolumeViewVertical owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case VolumeViewVertical.HIDE_VOLUME_VIEW:
			owner.hideVolumeBar();
			break;
		default:
			break;
		}
	}
}
