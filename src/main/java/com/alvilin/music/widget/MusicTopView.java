/*
 * Shows the current song's title, artist and source in a bar at the top of the player. Its
 * animations are loaded and its text views found on inflate. setVisibility plays the out animation
 * before hiding a view that is on screen, and the in animation after making it visible.
 * setSongInfo fills both lines from a song.
 */
package com.alvilin.music.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.alvilin.music.R;
import com.alvilin.music.base.widget.ScaledRelativeLayout;
import com.alvilin.music.model.Song;

public class MusicTopView extends ScaledRelativeLayout {

    private TextView nameView;
    private TextView sourceView;
    private Animation inAnimation;
    private Animation outAnimation;

    public MusicTopView(Context context) {
        super(context);
    }

    public MusicTopView(Context context, AttributeSet attrs) {
       super(context, attrs);
    }

    public MusicTopView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Loaded once on inflate and reused on each visibility change.
     */
    private void loadAnimations() {
        inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.top_inwindow);
        outAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.top_outwindow);
    }

    private void playInAnimation() {
        startAnimation(inAnimation);
    }

    private void playOutAnimation() {
        startAnimation(outAnimation);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        loadAnimations();

        nameView = (TextView) findViewById(R.id.music_name);
        sourceView = (TextView) findViewById(R.id.music_source);
    }

    @Override
    public void setVisibility(int visibility) {

        // Only a view that is on screen animates out, so hiding one that is already hidden does
        // nothing visible.
        if (isShown() && (visibility == View.GONE || visibility == View.INVISIBLE)) {
            playOutAnimation();
        }

        // The in animation is started after the view becomes visible, so it has something to run
        // on.
        super.setVisibility(visibility);

        if (visibility == View.VISIBLE) {
            playInAnimation();
        }
    }

    public void setSongInfo(Song song) {
        if (song != null) {                   
            // Title and artist share one line, separated by two spaces.
            String strSong = song.title + "  " + song.artist;
            nameView.setText(strSong);
            // An empty playUrl clears the source text, so the previous song's source is not left.
            if (!TextUtils.isEmpty(song.playUrl)) {
                sourceView.setText(getResources().getString(R.string.source_url, song.playUrl));
            } else {
                sourceView.setText("");
            }
        }
    }
}
