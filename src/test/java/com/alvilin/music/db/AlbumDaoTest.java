/*
 * Tests AlbumDao against Robolectric's SQLite. Before each test, the static instances of AlbumDao
 * and DatabaseHelper are cleared, so each test builds new ones for its own application. Songs are
 * built with a distinct value in every field and compared field by field after a round trip. Other
 * tests cover refusing duplicates, the favourite check and deleting by song id.
 */
package com.alvilin.music.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.alvilin.music.model.Song;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlbumDaoTest {
    private AlbumDao dao;

    @Before
    public void setUp() throws Exception {
        // The singleton field is private, so reflection clears it; DatabaseHelper's is cleared
        // with Robolectric's helper.
        Field instance = AlbumDao.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        dao = AlbumDao.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A song with a distinct value in every stored field; state (likeState) 1 means faved. */
    private static Song song(String id, int n, int state) {
        // Each value derives from n, so a column read into the wrong field would show as a
        // mismatch.
        Song s = new Song();
        s.labelId = "label" + n;
        s.labelTitle = "Label " + n;
        s.labelAction = "like" + n;
        s.category = 10 + n;
        s.songId = id;
        s.artist = "artist" + n;
        s.definition = 20 + n;
        s.intro = "intro" + n;
        s.poster = "poster" + n;
        s.rating = "rate" + n;
        s.site = "site" + n;
        s.playUrl = "source" + n;
        s.title = "title" + n;
        s.area = "area" + n;
        s.year = "year" + n;
        s.playerType = 30 + n;
        s.likeState = state;
        s.lastPosition = 40 + n;
        s.duration = 50 + n;
        // A larger n gives a later addTime, so song b is newer than song a.
        s.addTime = 1700000000000L + n;
        return s;
    }

    @Test
    public void everyFieldRoundTripsNewestFirst() throws Exception {
        // The unfaved song c is left out; b, added after a and with the later addTime, comes back
        // first.
        assertTrue(dao.insertAlbum(song("a", 1, 1)));
        assertTrue(dao.insertAlbum(song("b", 2, 1)));
        assertTrue(dao.insertAlbum(song("c", 3, 0)));

        List<?> faved = dao.getFavSongs();
        assertEquals(2, faved.size());
        assertSameFields(song("b", 2, 1), (Song) faved.get(0));
        assertSameFields(song("a", 1, 1), (Song) faved.get(1));
    }

    private static void assertSameFields(Song expected, Song actual) throws Exception {
        // Compares every public field by reflection, using the field name as the message.
        for (Field f : Song.class.getFields()) {
            assertEquals(f.getName(), f.get(expected), f.get(actual));
        }
    }

    @Test
    public void duplicateRefusedDeleteAndFavState() {
        assertTrue(dao.insertAlbum(song("a", 1, 1)));
        // The same song id in the same label is refused and returns false.
        assertFalse(dao.insertAlbum(song("a", 1, 1)));
        assertTrue(dao.insertAlbum(song("c", 3, 0)));
        // the same song in another label is another row
        Song other = song("a", 2, 1);
        // Counts as a second favourite row beside a in label1.
        assertTrue(dao.insertAlbum(other));
        assertEquals(2, dao.getFavSongs().size());

        assertTrue(dao.isFavSong("a"));
        assertFalse(dao.isFavSong("c"));
        assertFalse(dao.isFavSong("missing"));
        // An empty id is never a favourite.
        assertFalse(dao.isFavSong(""));

        // deleteBySongId returns rows removed: both rows of a across labels, then 0, and -1 for an
        // empty id.
        assertEquals(2, dao.deleteBySongId("a"));
        assertEquals(0, dao.deleteBySongId("a"));
        assertEquals(-1, dao.deleteBySongId(""));
        assertFalse(dao.isFavSong("a"));
        assertEquals(0, dao.getFavSongs().size());
        // still usable after the refused insert reopened the connection
        assertTrue(dao.insertAlbum(song("a", 1, 1)));
        assertTrue(dao.isFavSong("a"));
        // one helper, so one connection, for every caller
        assertSame(DatabaseHelper.getInstance(null), DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()));
    }
}
