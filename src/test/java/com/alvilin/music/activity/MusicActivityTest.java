/*
 * End-to-end tests of the activity as the host starts it, on a catalogue of pop with three songs
 * and rock with two. They cover restoring the last label from Settings.System, falling back when
 * the label list won't parse, paging from a page_size in the online_params preferences, and song
 * info and progress. They also cover media errors injected through ShadowMediaPlayer, choosing
 * labels, favourites through AlbumDao, and the play controls. Usage events are checked through
 * MusicHarness.events(), which count() searches as plain substrings.
 */
package com.alvilin.music.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alvilin.music.MusicHarness;
import com.alvilin.music.R;
import com.alvilin.music.db.AlbumDao;
import com.alvilin.music.model.Song;
import com.alvilin.music.widget.MusicCategoryAdapter;
import com.alvilin.music.widget.MusicGridView;
import com.alvilin.music.widget.MusicMainView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The module as the host starts it: loading labels and songs, playing, choosing a label,
 * favourites, the play controls and the usage events, with the error paths of playing a song.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class MusicActivityTest {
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

    /**
     * Casts to TextView, so it only suits ids of text views.
     */
    private String text(int id) {
        return ((TextView) h.view(id)).getText().toString();
    }

    /**
     * Stays null until the labels have loaded, which lets waitFor use it as a readiness check.
     */
    private MusicCategoryAdapter labels() {
        return (MusicCategoryAdapter) ((MusicGridView) h.view(R.id.music_categories)).getAdapter();
    }

    /**
     * Clicks the item at this position with no view, passing the position as the id too.
     */
    private void clickLabel(int position) {
        ((MusicGridView) h.view(R.id.music_categories)).performItemClick(null, position, position);
    }

    /**
     * Unlike the lifecycle test, this is a plain substring match, so it also finds names and
     * fragments inside the JSON of an event.
     */
    private long count(String event) {
        return MusicHarness.events().stream().filter(e -> e.contains(event)).count();
    }

    @Test
    public void startShowsLoadingThenRestoresLastLabelAndPlaysIt() {
        // Stores rock as the last label before the start, so the checked position 1 and the rock
        // song show it was restored.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "music_last_label", "rock");
        h.start(null);
        // The loading layout shows straight after start, before anything has loaded.
        assertEquals(View.VISIBLE, h.view(R.id.music_load_layout).getVisibility());

        assertTrue(h.waitFor(() -> h.video().isPlaying()));
        assertEquals("Test videos", text(R.id.title));
        // The catalogue's two labels come first, with their names in upper case, and the liked
        // label comes last.
        assertEquals(3, labels().getCount());
        assertEquals("POP", labels().getCategoryAt(0).listName);
        assertEquals("ROCK", labels().getCategoryAt(1).listName);
        assertEquals("Liked", labels().getCategoryAt(2).listName);
        assertEquals(1, ((MusicGridView) h.view(R.id.music_categories)).getCheckedPosition());
        assertTrue(text(R.id.mv_title).startsWith("rock song"));
    }

    @Test
    public void unparsableLabelListFallsBackToBundledAsset() throws Exception {
        // Writes a non-JSON body where the label list is read, so the bundled list is used
        // instead: title "Music", with Liked first and then Pop.
        h.write("api/v2/label/8", "<html>not json</html>");
        h.start("8");
        assertTrue(h.waitFor(() -> labels() != null));
        assertEquals("Music", text(R.id.title));
        assertEquals("Liked", labels().getCategoryAt(0).listName);
        assertEquals("Pop", labels().getCategoryAt(1).listName);
    }

    @Test
    public void songsLoadPageByPageWithoutDuplicatesAndOnlyFirstPageIsCached() throws Exception {
        // commit writes at once, so the activity sees a page size of 2 when it loads.
        RuntimeEnvironment.getApplication().getSharedPreferences("online_params", Context.MODE_PRIVATE)
                .edit().putString("music_config", "{\"page_size\": 2}").commit();
        // Five pop songs at two per page make three pages.
        h.catalogue("pop:5");
        h.startPlaying();
        MusicActivity activity = h.activity;
        // Waits until every page has been fetched.
        assertTrue(h.waitFor(() -> !activity.mCurrentLabel.hasMorePages()));

        // playedSongs is private, so it is read by reflection; pending and played songs together
        // are all the songs the label holds.
        Field played = activity.mCurrentLabel.getClass().getDeclaredField("playedSongs");
        played.setAccessible(true);
        List<Song> songs = new ArrayList<>(activity.mCurrentLabel.pendingSongs);
        songs.addAll((List<Song>) played.get(activity.mCurrentLabel));
        Set<String> ids = new HashSet<>();
        for (Song song : songs) {
            ids.add(song.songId);
        }
        // Five songs with five distinct ids: no page added a song twice.
        assertEquals(5, songs.size());
        assertEquals(5, ids.size());
        // Only the first page (pop-1, pop-2) is written to the file "pop" in the "music"
        // directory, so pop-3 from page two is absent.
        String cached = new String(Files.readAllBytes(
                new File(activity.getDir("music", Context.MODE_PRIVATE), "pop").toPath()));
        assertTrue(cached.contains("pop-2"));
        assertFalse(cached.contains("pop-3"));
    }

    @Test
    public void songPlaysWithItsInfoAndProgressThenTheNextOneAtTheEnd() {
        // Every source reports a 5000 ms length, shown as "00:05", with a 100 ms preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        h.startPlaying();
        String first = text(R.id.mv_title);
        assertTrue(first.startsWith("pop song"));
        // Singer and source follow the title's last digit: "pop song 2" goes with "Singer 2" and
        // media/pop-2.mp4.
        assertEquals("Singer " + first.substring(first.length() - 1), text(R.id.singer_name));
        assertEquals(h.activity.getString(R.string.source_url, "media/pop-" + first.substring(first.length() - 1)
                + ".mp4"), text(R.id.music_source));

        // After 2.5 s the progress bar and the position label have moved.
        h.run(2500);
        assertTrue(((ProgressBar) h.view(R.id.music_processbar)).getProgress() > 0);
        assertEquals("00:05", text(R.id.music_duration));
        assertNotEquals("00:00", text(R.id.music_position));

        ImageView background = h.view(R.id.music_bg);
        assertTrue(h.waitFor(() -> background.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth() == 16));
        // the cover is black on the left and white on the right: blurred, its middle is neither
        assertNotEquals(Color.BLACK, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(7, 4));

        // The second session start comes when the 5 s song ends and the next one plays.
        assertTrue(h.waitFor(() -> count("event_session_start") == 2 && h.video().isPlaying()));
        assertNotEquals(first, text(R.id.mv_title));
    }

    @Test
    public void unresolvableUrlSkipsToTheNextSong() {
        // With all three media files gone, every song fails; more session starts than there are
        // songs show the player keeps moving on, without play_error events and without playing.
        new File(folder.getRoot(), "media/pop-1.mp4").delete();
        new File(folder.getRoot(), "media/pop-2.mp4").delete();
        new File(folder.getRoot(), "media/pop-3.mp4").delete();
        h.start("8");
        assertTrue(h.waitFor(() -> count("event_session_start") >= 4));
        assertFalse(h.video().isPlaying());
        assertEquals(0, count("play_error"));
    }

    @Test
    public void noDisplayErrorReattachesTheDisplayAndKeepsTheSong() {
        // Every song gets a media error 1000 ms in, with extra 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(MusicHarness.DURATION, 100);
            info.scheduleErrorAtOffset(1000, -2004, 0);
            return info;
        });
        h.startPlaying();
        // Two seconds in, the same song is still playing and visible: one session start and no
        // play_error.
        h.run(2000);
        assertTrue(h.video().isPlaying());
        assertEquals(View.VISIBLE, h.video().getVisibility());
        assertEquals(1, count("event_session_start"));
        assertEquals(0, count("play_error"));
    }

    @Test
    public void choosingLabelSwitchesRemembersAndPlaysThenCheckedLabelGoesFullScreen() {
        h.startPlaying();
        // Choosing rock saves it as the last label and plays a rock song, still in the windowed
        // view.
        clickLabel(1);
        assertEquals("rock", Settings.System.getString(h.activity.getContentResolver(), "music_last_label"));
        assertTrue(h.waitFor(() -> text(R.id.mv_title).startsWith("rock song") && h.video().isPlaying()));
        assertFalse(((MusicMainView) h.view(R.id.music_main_view)).isFullScreen());

        // Clicking the label that is already checked enters full screen instead of reloading it.
        clickLabel(1);
        assertTrue(((MusicMainView) h.view(R.id.music_main_view)).isFullScreen());
    }

    @Test
    public void heartAddsAndRemovesFavouritesAndLikedLabelPlaysThem() {
        h.startPlaying();
        String song = text(R.id.mv_title);
        ImageView heart = h.view(R.id.fav_icon);
        // The heart stores the song as a favourite and switches the icon to the faved drawable.
        heart.performClick();
        AlbumDao dao = AlbumDao.getInstance(h.activity);
        assertEquals(1, dao.getFavSongs().size());
        assertEquals(R.drawable.music_faved_src, shadowOf(heart.getDrawable()).getCreatedFromResId());

        // Position 2 is the liked label, which plays the one favourite.
        clickLabel(2);
        assertTrue(h.waitFor(() -> h.video().isPlaying()));
        assertEquals(song, text(R.id.mv_title));

        // Unfaving empties the list, so Next finds no song: the loading layout shows the not-faved
        // message and nothing plays.
        heart.performClick();
        assertTrue(dao.getFavSongs().isEmpty());
        assertEquals(R.drawable.music_fav_selector, shadowOf(heart.getDrawable()).getCreatedFromResId());
        h.view(R.id.next_icon).performClick();
        h.run(200);
        assertEquals(View.VISIBLE, h.view(R.id.music_load_layout).getVisibility());
        assertEquals(h.activity.getString(R.string.music_not_faved), text(R.id.load_info));
        assertFalse(h.video().isPlaying());
    }

    @Test
    public void restoredLikedLabelPlaysFavouritesOneAfterAnother() {
        // Two favourites are stored before the start, so the restored liked label has songs to
        // play.
        AlbumDao dao = AlbumDao.getInstance(RuntimeEnvironment.getApplication());
        for (int n = 1; n <= 2; n++) {
            Song song = new Song();
            song.songId = "pop-" + n;
            song.labelId = "pop";
            song.title = "pop song " + n;
            song.site = "sample";
            song.playUrl = "media/pop-" + n + ".mp4";
            song.likeState = 1;
            dao.insertAlbum(song);
        }
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                "music_last_label", "liked");
        // Five-second songs, so the first ends and the second favourite follows within the wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 100));
        h.startPlaying();
        // The liked label sits at position 2, after pop and rock.
        assertEquals(2, ((MusicGridView) h.view(R.id.music_categories)).getCheckedPosition());
        String first = text(R.id.mv_title);
        assertTrue(h.waitFor(() -> count("event_session_start") == 2 && h.video().isPlaying()));
        assertNotEquals(first, text(R.id.mv_title));
    }

    @Test
    public void playPauseNextAndCentrePlayButton() {
        h.startPlaying();
        // The bottom play button and the centre button each toggle between pause and play.
        h.view(R.id.pause_play_icon).performClick();
        assertTrue(h.waitFor(() -> h.video().isPaused()));
        h.view(R.id.pause_play_icon).performClick();
        assertTrue(h.waitFor(() -> h.video().isPlaying()));

        h.view(R.id.middle_play).performClick();
        assertTrue(h.waitFor(() -> h.video().isPaused()));
        h.view(R.id.middle_play).performClick();
        assertTrue(h.waitFor(() -> h.video().isPlaying()));

        String first = text(R.id.mv_title);
        // Next changes the title at once, before the new song is playing.
        h.view(R.id.next_icon).performClick();
        assertNotEquals(first, text(R.id.mv_title));
        assertTrue(h.waitFor(() -> h.video().isPlaying()));
    }

    @Test
    public void usageEventsReachTheHost() {
        h.startPlaying();
        h.view(R.id.fav_icon).performClick();
        h.view(R.id.pause_play_icon).performClick();
        h.run(1500);
        h.view(R.id.pause_play_icon).performClick();
        h.run(1500);
        clickLabel(1);
        h.run(500);
        for (String event : new String[] {"\"event\":\"module\"", "\"event\":\"label_click\"",
                "event_session_start", "\"event_type\":\"prepared\"", "\"event\":\"like\"",
                "\"event_type\":\"pause\"", "\"event_type\":\"continue\"", "\"event\":\"label_duration\"",
                "event_session_end"}) {
            // The event string is the failure message, so a failure names the missing event.
            assertTrue(event, count(event) > 0);
        }
    }
}
