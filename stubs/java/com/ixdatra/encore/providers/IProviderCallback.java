/*
 * Unlike an AIDL interface, this extends no IInterface and has no Stub, so the host implements it
 * as a plain Java object.
 */
package com.ixdatra.encore.providers;

import android.os.RemoteException;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Artist;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.SearchResult;
import com.ixdatra.encore.model.Song;

/**
 * Stand-in for the host app's provider library: the host's side of a provider, receiving its
 * results and events.
 */
public interface IProviderCallback {
    int getIdentifier() throws RemoteException;

    void onLoggedIn(ProviderIdentifier provider, boolean success) throws RemoteException;

    void onPlaylistAddedOrUpdated(ProviderIdentifier provider, Playlist playlist) throws RemoteException;

    void onArtistUpdate(ProviderIdentifier provider, Artist artist) throws RemoteException;

    void onAlbumUpdate(ProviderIdentifier provider, Album album) throws RemoteException;

    void onSongUpdate(ProviderIdentifier provider, Song song) throws RemoteException;

    void onSearchResult(SearchResult result) throws RemoteException;

    void onSongPlaying(ProviderIdentifier provider) throws RemoteException;

    void onSongPaused(ProviderIdentifier provider) throws RemoteException;

    void onTrackEnded(ProviderIdentifier provider) throws RemoteException;
}
