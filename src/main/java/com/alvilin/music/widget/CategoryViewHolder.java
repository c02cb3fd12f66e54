/*
 * Caches one category row's title and animated icon views so getView can reuse them through the
 * row's tag.
 */
package com.alvilin.music.widget;

import android.widget.ImageView;

import com.alvilin.music.base.widget.ScaleCheckedTextView;

class CategoryViewHolder {
    final MusicCategoryAdapter owner;
    ScaleCheckedTextView title;
    ImageView animIcon;

    CategoryViewHolder(MusicCategoryAdapter owner) {
        this.owner = owner;
    }

}
