/*
 * Bundles a buffering view with a sampled value and its timestamp, for passing in one handler
 * message.
 */
package com.alvilin.music.widget;

class BufferingInfo{
	final MusicBufferingView view;
	Long value;
	long timestamp;
	public BufferingInfo(MusicBufferingView view,Long value,long timestamp){
		this.view=view;
		this.value=value;
		this.timestamp=timestamp;
	}
}
