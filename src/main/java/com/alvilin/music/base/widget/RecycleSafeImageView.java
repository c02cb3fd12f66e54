/*
 * An image view that skips drawing a RecycleSafeBitmapDrawable whose bitmap is already recycled,
 * and that swallows anything thrown while drawing.
 */
package com.alvilin.music.base.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.alvilin.base.widget.RecycleSafeBitmapDrawable;

public class RecycleSafeImageView extends ImageView {

	public RecycleSafeImageView(Context context) {
		super(context);
	}

	public RecycleSafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecycleSafeImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	private void recycleDrawable(Drawable drawable) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			Drawable drawable = getDrawable();
			// A recycled bitmap leaves the view blank for this frame instead of being drawn.
			if (drawable instanceof RecycleSafeBitmapDrawable
					&& ((RecycleSafeBitmapDrawable) drawable).getBitmap()
							.isRecycled()) {
				recycleDrawable(drawable);
			} else {
				super.onDraw(canvas);
			}
		} catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			try {
				recycleDrawable(getDrawable());
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Error e) {
			e.printStackTrace();
		}
	}
}
