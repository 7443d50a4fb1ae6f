/*
 * Callbacks through which SpotifyLayer hands the service its session events: login results, the
 * prompt to pump events, entities built from libspotify records, playback changes, search results
 * and raw image bytes.
 */
package com.ixdatra.encore.spotifyprovider;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Artist;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.SearchResult;
import com.ixdatra.encore.model.Song;

/**
 * Events that the Spotify layer reports to the service
 */
public interface ISpotifyCallbacks {
    /**
     * @param status libspotify's error code of the login: 0 when logged in
     */
    void onLoggedIn(int status);

    /**
     * The layer has results waiting: SpotifyLayer#processEvents should be called on the main thread
     */
    void onNotifyEvents();

    void onPlaylistUpdate(Playlist playlist);

    void onArtistUpdate(Artist artist);

    void onAlbumUpdate(Album album);

    void onSongUpdate(Song song);

    void onPlaybackStarted();

    void onPlaybackPaused();

    void onTrackEnded();

    void onSearchCompleted(SearchResult result);

    /**
     * data is the image's bytes as the session delivered them, keyed by the ref passed to
     * SpotifyLayer's getArtistArt or getAlbumArt.
     */
    void onImageLoaded(String ref, byte[] data);
}
