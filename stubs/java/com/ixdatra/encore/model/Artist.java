package com.ixdatra.encore.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host app's provider library: an artist, with the refs of its albums once fetched.
 */
public class Artist extends BoundEntity {
    private final List<String> mAlbums = new ArrayList<>();

    public Artist(String ref) {
        super(ref);
    }

    public List<String> getAlbums() {
        return mAlbums;
    }
}
