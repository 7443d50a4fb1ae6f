/*
 * Unlike an AIDL-generated interface, this extends no IInterface, and its Stub has no asInterface
 * or onTransact, so no call crosses a process boundary; a host can use the binder only when it
 * shares the provider's process.
 */
package com.ixdatra.encore.providers;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.RemoteException;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Artist;
import com.ixdatra.encore.model.Genre;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.Song;

import java.util.List;

/**
 * Stand-in for the host app's provider library: the interface a provider service hands the host
 * when it binds. A plain interface, with no AIDL marshalling: the host casts the binder.
 */
public interface IMusicProvider {
    /**
     * The binder a provider service returns from onBind.
     */
    abstract class Stub extends Binder implements IMusicProvider {
    }

    int getVersion() throws RemoteException;

    void setIdentifier(ProviderIdentifier identifier) throws RemoteException;

    void registerCallback(IProviderCallback cb) throws RemoteException;

    void unregisterCallback(IProviderCallback cb) throws RemoteException;

    boolean login() throws RemoteException;

    boolean isSetup() throws RemoteException;

    boolean isAuthenticated() throws RemoteException;

    boolean isInfinite() throws RemoteException;

    List<Album> getAlbums() throws RemoteException;

    List<Artist> getArtists() throws RemoteException;

    List<Song> getSongs(int offset, int limit) throws RemoteException;

    List<Playlist> getPlaylists() throws RemoteException;

    List<Genre> getGenres() throws RemoteException;

    Song getSong(String ref) throws RemoteException;

    Artist getArtist(String ref) throws RemoteException;

    Album getAlbum(String ref) throws RemoteException;

    Playlist getPlaylist(String ref) throws RemoteException;

    boolean getArtistArt(Artist entity, IArtCallback callback) throws RemoteException;

    boolean getAlbumArt(Album entity, IArtCallback callback) throws RemoteException;

    boolean getPlaylistArt(Playlist entity, IArtCallback callback) throws RemoteException;

    boolean getSongArt(Song entity, IArtCallback callback) throws RemoteException;

    boolean fetchArtistAlbums(String artistRef) throws RemoteException;

    boolean fetchAlbumTracks(String albumRef) throws RemoteException;

    void setAudioSocketName(String socketName) throws RemoteException;

    long getPrefetchDelay() throws RemoteException;

    void prefetchSong(String ref) throws RemoteException;

    boolean playSong(String ref) throws RemoteException;

    void pause() throws RemoteException;

    void resume() throws RemoteException;

    void seek(long timeMs) throws RemoteException;

    boolean onUserSwapPlaylistItem(int oldPosition, int newPosition, String playlistRef) throws RemoteException;

    boolean deletePlaylist(String playlistRef) throws RemoteException;

    boolean renamePlaylist(String playlistRef, String title) throws RemoteException;

    boolean deleteSongFromPlaylist(int songPosition, String playlistRef) throws RemoteException;

    boolean addSongToPlaylist(String songRef, String playlistRef, ProviderIdentifier providerIdentifier) throws RemoteException;

    String addPlaylist(String playlistName) throws RemoteException;

    void startSearch(String query) throws RemoteException;

    Bitmap getLogo(String ref) throws RemoteException;

    List<String> getSupportedRosettaPrefix() throws RemoteException;

    void setPlaylistOfflineMode(String ref, boolean offline) throws RemoteException;

    void setOfflineMode(boolean offline) throws RemoteException;
}
