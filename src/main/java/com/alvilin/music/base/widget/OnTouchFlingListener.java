/*
 * Callbacks for horizontal flings; FlingGridView passes itself as the view.
 */
package com.alvilin.music.base.widget;

import android.view.View;

public interface OnTouchFlingListener {
	public void onFlingRight(View v);
	public void onFlingLeft(View v);
}
