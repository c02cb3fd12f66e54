package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;
import com.alvilin.music.widget.MusicCategoryAdapter;
import com.alvilin.music.widget.MusicGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicActivityStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;

    @Before
    public void setUp() throws Exception {
        h = new MusicHarness(folder.getRoot()).catalogue("pop:3", "rock:2");
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void startShowsLoadingThenRestoresLastLabelAndPlaysIt() {
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "music_last_label", "rock");
        h.start(null);
        assertEquals(View.VISIBLE, h.view(R.id.music_load_layout).getVisibility());

        assertTrue(h.waitFor(() -> h.video().isPlaying()));
        MusicGridView grid = h.view(R.id.music_categories);
        MusicCategoryAdapter labels = (MusicCategoryAdapter) grid.getAdapter();
        assertEquals("Test videos", ((TextView) h.view(R.id.title)).getText().toString());
        assertEquals(3, labels.getCount());
        assertEquals("POP", labels.getCategoryAt(0).listId);
        assertEquals("ROCK", labels.getCategoryAt(1).listId);
        assertEquals("Liked", labels.getCategoryAt(2).listId);
        assertEquals(1, grid.getCheckedPosition());
        assertTrue(((TextView) h.view(R.id.mv_title)).getText().toString().startsWith("rock song"));
    }

    @Test
    public void secondActivityAlsoPlays() {
        h.startPlaying();
        h.run(1500);
        assertTrue(h.video().getCurrentPosition() > 0);
    }
}
