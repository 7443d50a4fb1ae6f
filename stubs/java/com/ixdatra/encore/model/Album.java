package com.ixdatra.encore.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host app's provider library: an album, with the refs of its songs once fetched.
 */
public class Album extends BoundEntity {
    private final List<String> mSongs = new ArrayList<>();

    public Album(String ref) {
        super(ref);
    }

    public List<String> getSongs() {
        return mSongs;
    }
}
