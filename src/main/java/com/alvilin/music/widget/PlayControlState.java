/*
 * Lists the play control states. Each holds an icon resource and an enabled flag, and the flag is
 * false for all four.
 */
package com.alvilin.music.widget;

import com.alvilin.music.R;

public enum PlayControlState {

	PLAYING(R.drawable.video_play_start, false), PAUSING(
			R.drawable.icon_video_player_pause, false), SEEK_FORWARD(
			R.drawable.icon_video_player_seek_forward, false), SEEK_BACK(
			R.drawable.icon_video_player_seek_back, false);

	/* image resource */
	int iconRes;

	boolean enabled;
	
	private String label;
	

	PlayControlState(int res, boolean enabled) {
		this.iconRes = res;
		this.enabled = enabled;
	}
	
	public String getLabel() {
		return this.label;
	}
}
