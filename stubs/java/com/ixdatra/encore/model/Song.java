package com.ixdatra.encore.model;

/**
 * Stand-in for the host app's provider library: a song, with the refs of its album and artist.
 */
public class Song extends BoundEntity {
    private String mAlbum;
    private String mArtist;
    private int mDuration;

    public Song(String ref) {
        super(ref);
    }

    public String getAlbum() {
        return mAlbum;
    }

    public void setAlbum(String album) {
        mAlbum = album;
    }

    public String getArtist() {
        return mArtist;
    }

    public void setArtist(String artist) {
        mArtist = artist;
    }

    /**
     * @return The duration in milliseconds
     */
    public int getDuration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }
}
