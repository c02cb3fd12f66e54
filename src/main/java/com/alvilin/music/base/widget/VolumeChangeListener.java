/*
 * Callback invoked by VolumeController after every volume change it applies.
 */
package com.alvilin.music.base.widget;

public interface VolumeChangeListener {

	void onVolumeChanged();
	
}
