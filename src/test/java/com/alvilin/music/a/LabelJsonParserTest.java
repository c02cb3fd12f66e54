/*
 * Checks LabelJsonParser on hand-written bodies. parseAlbumPage should keep only playable songs
 * and copy the label onto them, and parseCategory should keep valid labels sorted by num. Both
 * should return null for the rejected inputs listed at the end of each test.
 */
package com.alvilin.music.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alvilin.music.model.Song;
import com.alvilin.music.model.SongGroup;
import com.alvilin.music.model.SongPlaylist;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LabelJsonParserTest {

    private static String song(String id, String extra) {
        // The extra text is pasted in raw, so it must start with a comma when it adds fields.
        return "{\"_id\": \"" + id + "\", \"source\": \"media/" + id + ".mp4\", \"site\": \"s\"" + extra + "}";
    }

    @Test
    public void albumPageKeepsPlayableSongsJoinsNamesAndLendsTheLabel() {
        SongPlaylist label = new SongPlaylist();
        label.listId = "pop";
        label.listName = "Pop";
        label.category = 8;
        // Of the seven entries, only a and b have _id, source and site. The others lack one of
        // these fields, are a bare number, or are null, which is why two songs remain.
        String body = "{\"total\": 7, \"items\": ["
                + song("a", ", \"title\": \"Song A\", \"artist\": [\"X\", \"Y\", \"\"], \"area\": [\"\", \"EU\", \"US\"]")
                + ", {\"_id\": \"no-source\", \"site\": \"s\"}"
                + ", {\"source\": \"media/x.mp4\", \"site\": \"s\"}"
                + ", {\"_id\": \"no-site\", \"source\": \"media/y.mp4\"}"
                + ", 5, null, " + song("b", "") + "]}";

        SongPlaylist page = LabelJsonParser.parseAlbumPage(body, label);

        // totalCount comes from the "total" field, not from the number of items kept.
        assertEquals(7, page.totalCount);
        assertEquals(2, page.pendingSongs.size());
        Song a = (Song) page.pendingSongs.get(0);
        assertEquals("a", a.songId);
        assertEquals("Song A", a.title);
        // artist and area names: the non-empty ones joined with "/"
        assertEquals("X/Y", a.artist);
        assertEquals("EU/US", a.area);
        assertEquals("pop", a.labelId);
        assertEquals("Pop", a.labelTitle);
        assertEquals(8, a.category);
        // Song b has no title, and its title is the empty string rather than null.
        assertEquals("", ((Song) page.pendingSongs.get(1)).title);

        // Null comes back for a total of 0 even when the items include a playable song, for no
        // playable item, for an empty list, and for text that is not JSON, including the empty
        // string.
        assertNull(LabelJsonParser.parseAlbumPage("{\"total\": 0, \"items\": [" + song("a", "") + "]}", label));
        assertNull(LabelJsonParser.parseAlbumPage("{\"total\": 3, \"items\": [{\"_id\": \"a\"}]}", label));
        assertNull(LabelJsonParser.parseAlbumPage("{\"total\": 3, \"items\": []}", label));
        assertNull(LabelJsonParser.parseAlbumPage("not json", label));
        assertNull(LabelJsonParser.parseAlbumPage("", label));
    }

    @Test
    public void categoryDropsInvalidLabelsAndSortsByPriority() {
        // Three labels are valid: rock with num 3, liked with num 9, and pop with num 1. Liked
        // counts as valid with an action in place of a url. The ones without url, _id or title are
        // dropped, and sorting by num gives pop, rock, liked.
        String body = "{\"category_name\": \"Music\", \"items\": ["
                + "{\"_id\": \"rock\", \"title\": \"Rock\", \"num\": 3, \"url\": \"api/v2/songs/rock\"},"
                + "{\"_id\": \"liked\", \"title\": \"Liked\", \"num\": 9, \"action\": \"like\"},"
                + "{\"_id\": \"no-url\", \"title\": \"No url\", \"num\": 0},"
                + "{\"title\": \"No id\", \"num\": 0, \"url\": \"u\"},"
                + "{\"_id\": \"no-title\", \"num\": 0, \"url\": \"u\"},"
                + "{\"_id\": \"pop\", \"title\": \"Pop\", \"num\": 1, \"url\": \"api/v2/songs/pop\"}]}";

        SongGroup group = LabelJsonParser.parseCategory(body);

        assertEquals("Music", group.title);
        assertEquals(3, group.playlists.size());
        assertEquals("pop", ((SongPlaylist) group.playlists.get(0)).listId);
        assertEquals("rock", ((SongPlaylist) group.playlists.get(1)).listId);
        SongPlaylist liked = (SongPlaylist) group.playlists.get(2);
        assertEquals("Liked", liked.listName);
        assertTrue(liked.isLiked());
        assertEquals("api/v2/songs/rock", ((SongPlaylist) group.playlists.get(1)).url);

        // Null comes back when no label survives, for an empty list, for cut-off JSON, and for a
        // null body.
        assertNull(LabelJsonParser.parseCategory("{\"items\": [{\"_id\": \"no-url\", \"title\": \"T\"}]}"));
        assertNull(LabelJsonParser.parseCategory("{\"items\": []}"));
        assertNull(LabelJsonParser.parseCategory("{\"items\": "));
        assertNull(LabelJsonParser.parseCategory(null));
    }
}
