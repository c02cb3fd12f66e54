/*
 * Tests SongPlaylist. Random picks play each song once per pass, and merging pages adds only songs
 * not yet held, keyed by id and label. Page counts follow totalCount and a page size from the
 * online_params preferences.
 */
package com.alvilin.music.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.alvilin.base.setting.ApplicationInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SongPlaylistTest {

    @Before
    public void setUp() {
        // The page-size test writes to this application's shared preferences, so the static
        // context points at it.
        ApplicationInfo.sContext = RuntimeEnvironment.getApplication();
    }

    private static Song song(String id) {
        Song s = new Song();
        s.songId = id;
        // All songs share the label pop, so equal ids here are duplicates.
        s.labelId = "pop";
        return s;
    }

    /**
     * Builds one fetched page: a total count and its songs.
     */
    private static SongPlaylist page(int total, String... ids) {
        SongPlaylist p = new SongPlaylist();
        p.totalCount = total;
        p.pendingSongs = new ArrayList();
        for (String id : ids) {
            p.pendingSongs.add(song(id));
        }
        return p;
    }

    @Test
    public void eachSongPlaysOncePerPassBeforeAnyRepeats() {
        SongPlaylist label = new SongPlaylist();
        ArrayList songs = new ArrayList();
        for (int i = 0; i < 5; i++) {
            songs.add(song("s" + i));
        }
        label.setSongs(songs);
        // Four passes of five picks each; every pass must return five distinct songs.
        for (int pass = 0; pass < 4; pass++) {
            Set<String> seen = new HashSet<>();
            for (int i = 0; i < 5; i++) {
                assertTrue("pass " + pass, seen.add(label.pickRandomSong().songId));
            }
        }
        // Once the list is emptied, a pick returns null.
        label.setSongs(new ArrayList());
        assertNull(label.pickRandomSong());
    }

    @Test
    public void noSongsOnAPlaylistThatNeverHadAnyLeaveItEmpty() {
        SongPlaylist p = new SongPlaylist();
        // A null list leaves the count at 0 and a pick null.
        p.setSongs(null);
        assertEquals(0, p.totalCount);
        assertNull(p.pickRandomSong());
    }

    @Test
    public void mergeAddsOnlyNewSongsAndAdvancesThePage() {
        SongPlaylist label = new SongPlaylist();
        assertTrue(label.isFirstPage());
        // After a, b then b, c, d, an empty page and a null, the playlist holds a, b, c, d, takes
        // the latest total of 5 and reports page 3.
        label.merge(page(4, "a", "b"));
        label.merge(page(5, "b", "c", "d"));
        label.merge(page(5));
        label.merge(null);
        assertEquals(3, label.getCurrentPage());
        assertEquals(5, label.totalCount);
        assertEquals(4, label.pendingSongs.size());
        // the same id from another label is another song
        SongPlaylist rock = page(5);
        // Same id a but label rock, so it is added as a fifth song.
        Song a = song("a");
        a.labelId = "rock";
        rock.pendingSongs.add(a);
        label.merge(rock);
        assertEquals(5, label.pendingSongs.size());
    }

    @Test
    public void pageCountFollowsTotalAndPageSize() {
        // default page size 500: 1001 songs are 3 pages, page 4 is past the end
        SongPlaylist label = new SongPlaylist();
        assertEquals(500, label.getPageSize());
        assertTrue(label.hasMorePages());
        // Two pages of 1001 still leave one to fetch; after the third, none remain.
        label.merge(page(1001, "a"));
        label.merge(page(1001, "b"));
        assertTrue(label.hasMorePages());
        label.merge(page(1001, "c"));
        assertFalse(label.hasMorePages());

        // With a page size of 2, a total of 4 is two pages.
        RuntimeEnvironment.getApplication().getSharedPreferences("online_params", Context.MODE_PRIVATE).edit()
                .putString("music_config", "{\"page_size\": 2}").commit();
        SongPlaylist small = new SongPlaylist();
        assertEquals(2, small.getPageSize());
        small.merge(page(4, "a", "b"));
        assertTrue(small.hasMorePages());
        small.merge(page(4, "c", "d"));
        assertFalse(small.hasMorePages());
    }
}
