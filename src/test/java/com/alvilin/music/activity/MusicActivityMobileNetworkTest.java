/*
 * Tests startup on a mobile network. The network type is set in setUp, before the activity starts.
 * startWithWarning checks that only the warning dialog shows, with no labels loaded and nothing
 * playing, and then hands back the dialog. OK loads the labels and plays, while Cancel finishes
 * the activity.
 */
package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;
import com.alvilin.music.widget.MusicGridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** On a mobile network nothing loads until OK in the warning; Cancel closes. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicActivityMobileNetworkTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MusicHarness h;

    @Before
    public void setUp() throws Exception {
        // Two labels, pop and rock, plus the network type that the activity sees when it starts.
        h = new MusicHarness(folder.getRoot()).catalogue("pop:3", "rock:2");
        h.network(ConnectivityManager.TYPE_MOBILE);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Starts on the mobile network, checks that only the warning shows, and returns its dialog. */
    private AlertDialog startWithWarning() {
        h.start("8");
        h.run(2500);
        // The warning is the DialogFragment tagged "MusicActivity".
        DialogFragment warning = (DialogFragment) h.activity.getFragmentManager().findFragmentByTag("MusicActivity");
        assertTrue(warning != null && warning.getDialog().isShowing());
        MusicGridView grid = h.view(R.id.music_categories);
        // A null adapter means the labels have not been loaded.
        assertNull(grid.getAdapter());
        assertFalse(h.video().isPlaying());
        return (AlertDialog) warning.getDialog();
    }

    @Test
    public void okInTheWarningLoadsTheLabelsAndPlays() {
        startWithWarning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(h.waitFor(() -> h.video().isPlaying()));
        MusicGridView grid = h.view(R.id.music_categories);
        // Three labels: pop, rock and the liked label.
        assertEquals(3, grid.getAdapter().getCount());
        assertFalse(h.activity.isFinishing());
    }

    @Test
    public void cancelInTheWarningClosesTheActivity() {
        startWithWarning().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The 100 ms run lets the click's handler finish the activity.
        h.run(100);
        assertTrue(h.activity.isFinishing());
    }
}
