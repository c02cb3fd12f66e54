// Stand-in for the host library's RecycleSafeBitmapDrawable: a BitmapDrawable that draws
// nothing once its bitmap has been recycled instead of failing.
package com.alvilin.base.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;

public class RecycleSafeBitmapDrawable extends BitmapDrawable {

    public RecycleSafeBitmapDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = getBitmap();
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        super.draw(canvas);
    }
}
