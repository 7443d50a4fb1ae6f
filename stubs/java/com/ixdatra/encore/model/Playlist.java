package com.ixdatra.encore.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host app's provider library: a playlist, with the refs of its songs in order.
 */
public class Playlist extends BoundEntity {
    private final List<String> mSongs = new ArrayList<>();
    private int mOfflineStatus;

    public Playlist(String ref) {
        super(ref);
    }

    public List<String> getSongs() {
        return mSongs;
    }

    /**
     * @return 0 not offline, 1 synced for offline use, 3 waiting to sync
     */
    public int getOfflineStatus() {
        return mOfflineStatus;
    }

    public void setOfflineStatus(int offlineStatus) {
        mOfflineStatus = offlineStatus;
    }
}
