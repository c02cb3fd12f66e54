/*
 * Shows playlists as fixed-size list rows, each with a title, an optional like icon and an
 * animated marker on the selected row. The constructor reads the row width, height and title
 * padding, scales them to the screen, and replaces a null list with an empty one. getView inflates
 * a row or reuses one through CategoryViewHolder, then fills it from the SongPlaylist at that
 * position. The like drawable and its padding load on first use and are cached in static fields
 * that every adapter instance shares. setSelectedIndex only stores the index, so the checked row
 * changes when rows are next bound.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alvilin.music.R;
import com.alvilin.music.base.widget.ScaleCheckedTextView;
import com.alvilin.music.base.widget.ScreenAdapter;
import com.alvilin.music.model.SongPlaylist;

import java.util.ArrayList;

public class MusicCategoryAdapter extends BaseAdapter {
    private Context context;
    /**
     * Holds the holder of the row bound most recently; it is scratch for each getView call, not
     * state kept per row.
     */
    private CategoryViewHolder holder;
    /**
     * Raw list whose elements are cast to SongPlaylist; null entries are skipped when binding and
     * searching.
     */
    private ArrayList categories;
    /**
     * -1 leaves every row unchecked, since no position equals -1.
     */
    private int selectedIndex = -1;
    /**
     * Static cache shared by all instances; 0 or less means not yet loaded.
     */
    private static int likeIconPadding;
    /**
     * Static, so one drawable is shared by every liked row of every adapter.
     */
    private static Drawable likeDrawable;
    /**
     * Sizes in pixels after screen scaling, set once in the constructor.
     */
    private int itemWidth, itemHeight, itemPadding;

    public MusicCategoryAdapter(final Context context, final ArrayList categories) {
        // Fails fast, since every later resource lookup needs the context.
        if (context == null) {
            throw new IllegalArgumentException("context must not null");
        }

        // Failures here are printed and not rethrown.
        try {
            this.context = context;
            final Resources resources = context.getResources();
            itemWidth = resources.getDimensionPixelSize(R.dimen.dip_152);
            // Each dimension is read in pixels and then scaled: width and padding by screen width,
            // height by screen height.
            itemWidth = ScreenAdapter.scaleWidth(itemWidth);
            itemHeight = resources.getDimensionPixelSize(R.dimen.dip_61);
            itemHeight = ScreenAdapter.scaleHeight(itemHeight);
            itemPadding = resources.getDimensionPixelSize(R.dimen.dip_16);
            itemPadding = ScreenAdapter.scaleWidth(itemPadding);
            
            // The caller's list is kept by reference, so later changes to it show after a refresh;
            // null becomes an empty list so getCount returns 0.
            if (categories != null) {
                this.categories = categories;
            } else {
                this.categories = new ArrayList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * get like icon drawable
     */
    private Drawable loadLikeDrawable() {
        try {
            // Only the first successful call loads the drawable and scales it; later calls return
            // the cached one.
            if (likeDrawable == null) {
                likeDrawable = context.getResources().getDrawable(R.drawable.music_like_selector);
                ScreenAdapter.scaleDrawable(likeDrawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Can be null if loading failed; setCompoundDrawables then shows no left icon.
        return likeDrawable;
    }

    /**
     * get the padding between like-icon and category name.
     */
    private int loadLikeIconPadding() {
        try {
            // Because 0 or less counts as not loaded, a scaled result of 0 is looked up again on
            // every call.
            if (likeIconPadding <= 0) {
                likeIconPadding = ScreenAdapter.scaleWidth(context.getResources().getDimensionPixelSize(R.dimen.dip_13));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return likeIconPadding;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Returns the first index whose listId matches; no match, an empty name or a null list all
     * give 0.
     */
    public int findPositionByName(String str) {
        // Returning 0 here means a miss looks the same as a match on the first row.
        if (categories == null || TextUtils.isEmpty(str)) {
            return 0;
        }
        
        int size =  categories.size();
        for (int i = 0; i < size ; i++) {
            SongPlaylist playlist = (SongPlaylist) categories.get(i);
            if (playlist == null) {
                continue;
            }
            // TextUtils.equals compares contents and accepts a null listId.
            if (TextUtils.equals(str, playlist.listId)) {
                return i;
            }
        }
        
        return 0;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public SongPlaylist getCategoryAt(int index) {
        if (categories != null) {
            int size = categories.size();
            // Any index outside 0..size-1 gives null instead of throwing, e.g. index 3 on a list
            // of 3.
            if (index >= 0 && index < size) {
                return (SongPlaylist) categories.get(index);
            }
        }
        return null;
    }

    public ArrayList getCategories() {
        // Returns the live list, not a copy.
        return categories;
    }

    @Override
    public int getCount() {
        // Depends on the constructor having set categories.
        return categories.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < categories.size()) {
            return categories.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow position, not playlist identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A row is inflated with no parent, so it gets explicit list layout params sized from
            // the scaled width and height.
            convertView = LayoutInflater.from(context).inflate(R.layout.music_category_layout,
                    null);
            convertView.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
            // The holder is stored as the row's tag so that recycled rows skip findViewById.
            holder = new CategoryViewHolder(this);
            holder.title = (ScaleCheckedTextView) convertView.findViewById(R.id.music_category_item);
            holder.title.setPadding(itemPadding, 0, 0, 0);
            holder.animIcon = (ImageView) convertView.findViewById(R.id.anim_icon);
            convertView.setTag(holder);
        } else {
            // A recycled row with no tag gives a null holder, and binding is skipped.
            holder = (CategoryViewHolder) convertView.getTag();
        }

        if (holder != null) {
            try {
                // Text and icon change only for a valid position with a non-null playlist;
                // otherwise a recycled row keeps its old content.
                if (position >= 0 && position < categories.size()) {
                    SongPlaylist playlist = (SongPlaylist) categories.get(position);
                    if (playlist != null) {
                        holder.title.setText(playlist.listName);
                        // Liked rows get the shared drawable on the left with its padding. Others
                        // clear both, so a recycled liked row loses its icon.
                        if (playlist.isLiked()) {
                            holder.title.setCompoundDrawables(loadLikeDrawable(), null, null, null);
                            holder.title.setCompoundDrawablePadding(loadLikeIconPadding());
                        } else {
                            holder.title.setCompoundDrawables(null, null, null, null);
                            holder.title.setCompoundDrawablePadding(0);
                        }
                    }
                }
                // Checked state and marker visibility are set for every bound row, so recycling
                // leaves no stale selection.
                if (selectedIndex == position) {
                    holder.title.setChecked(true);
                    // The icon's drawable is cast to AnimationDrawable and started, so the marker
                    // animates only on the selected row.
                    holder.animIcon.setVisibility(View.VISIBLE);
                    ((AnimationDrawable) holder.animIcon.getDrawable()).start();

                } else {
                    holder.title.setChecked(false);
                    holder.animIcon.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                // Binding errors are printed, and the row is still returned even if only part of
                // it was filled.
                e.printStackTrace();
            }
        }

        return convertView;
    }
}
