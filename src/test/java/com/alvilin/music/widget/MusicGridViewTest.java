package com.alvilin.music.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The label grid's keys at its edges (two columns; four labels and the liked entry). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicGridViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;

    @Before
    public void setUp() throws Exception {
        h = new MusicHarness(folder.getRoot()).catalogue("a:1", "b:1", "c:1", "d:1");
    }

    @After
    public void tearDown() {
        h.close();
    }

    private boolean press(MusicGridView grid, int position, int keyCode) {
        grid.setSelection(position);
        return h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    @Test
    public void edgeKeysStayInTheGridOrLeaveItAtTheRightPlace() {
        h.startPlaying();
        MusicGridView grid = h.view(R.id.music_categories);
        assertTrue(grid.hasFocus());
        assertEquals(5, grid.getCount());
        assertEquals(2, grid.getNumColumns());

        // right on the last item of the partial last row goes up to the last full row's end
        assertTrue(press(grid, 4, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(3, grid.getSelectedItemPosition());
        // left in column 0: nothing lies to the left, so the key is spent and focus stays
        assertTrue(press(grid, 2, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(2, grid.getSelectedItemPosition());
        assertTrue(grid.hasFocus());
        // right in the last column leaves the grid for the video area on its right
        assertTrue(press(grid, 1, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertFalse(grid.hasFocus());
        assertTrue(h.view(R.id.video_layout).hasFocus());
    }
}
