package com.ixdatra.encore.model;

/**
 * Stand-in for the host app's provider library: a genre.
 */
public class Genre extends BoundEntity {
    public Genre(String ref) {
        super(ref);
    }
}
