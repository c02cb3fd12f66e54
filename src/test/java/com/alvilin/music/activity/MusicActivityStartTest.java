package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.alvilin.music.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MusicActivityStartTest {

    @Test
    public void startShowsLoadingViewAndGrid() {
        MusicActivity activity = Robolectric.buildActivity(MusicActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_load_layout).getVisibility());
        assertNotNull(activity.findViewById(R.id.music_categories));
    }
}
