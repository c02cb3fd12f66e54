/*
 * A titled group of playlists; hasPlaylists reports whether any exist.
 */
package com.alvilin.music.model;

import java.util.ArrayList;

public class SongGroup {
    public String title;
    public ArrayList playlists;

    public boolean hasPlaylists() {
        return playlists != null && !playlists.isEmpty();
    }
}
