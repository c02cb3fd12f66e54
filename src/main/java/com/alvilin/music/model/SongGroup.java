package com.alvilin.music.model;

import java.util.ArrayList;

public class SongGroup {
    public String title;
    public ArrayList songs;

    /**
     * True only for a non-null, non-empty list.
     */
    public boolean hasSongs() {
        return songs != null && !songs.isEmpty();
    }
}
