/*
 * Adapts a libspotify Session to the service: requests pass straight through to the session, and
 * getters turn its JSON records into Song, Album, Artist and Playlist objects, with missing fields
 * left empty or zero. The session reports back through the Session.Listener overrides, which
 * rebuild entities and forward them to the current ISpotifyCallbacks. Playback opens a local
 * socket to the name set by setAudioSocketName before starting, and musicDelivery writes each PCM
 * buffer to it under the object's lock, which setAudioSocketName and the open and close helpers
 * share. Connection rules are kept in a field so one rule bit can be toggled without asking the
 * session.
 */
package com.ixdatra.encore.spotifyprovider;

import android.content.Context;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Artist;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.SearchResult;
import com.ixdatra.encore.model.Song;

import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import libspotify.Session;

/**
 * Layer over the libspotify session: hands the service's calls on to it, turns its records into
 * model entities and its events into ISpotifyCallbacks calls, and writes the audio it delivers to
 * the host's audio socket.
 */
public class SpotifyLayer implements Session.Listener {
    private static final String TAG = "SpotifyLayer";

    /**
     * libspotify's connection rule letting offline playlists sync over a mobile network
     */
    private static final int CONNECTION_RULE_ALLOW_SYNC_OVER_MOBILE = 4;

    private final Session mSession;
    /**
     * Receiver of every forwarded event; setCallback replaces it, so events after the swap go to
     * the new receiver only.
     */
    private ISpotifyCallbacks mCallback;
    /**
     * Last rules passed to setConnectivityRules, 0 until the first call; setAllowSyncOnMobile
     * flips one bit of it and resends the whole set.
     */
    private int mConnectionRules;

    /**
     * The name of the host's local socket in the abstract namespace, and the connection to it
     */
    private String mAudioSocketName;
    /**
     * Null while not connected; set only after a successful connect and cleared on close or on a
     * failed write, always under the object's lock.
     */
    private LocalSocket mAudioSocket;

    public SpotifyLayer(Context context, ISpotifyCallbacks callback) {
        mCallback = callback;
        // The session gets the app's files directory and this layer as its listener, so the
        // overrides below receive its events from construction on.
        mSession = new Session(context.getFilesDir(), this);
    }

    /**
     * Lets a later service instance take over the events of the layer kept in SpConst.sLayer.
     */
    public void setCallback(ISpotifyCallbacks callback) {
        mCallback = callback;
    }

    /**
     * @return false when no login is remembered
     */
    public boolean relogin() {
        return mSession.relogin();
    }

    public void login(String user, String password) {
        mSession.login(user, password);
    }

    /**
     * @return 0 logged out, 1 logged in
     */
    public int getConnectionState() {
        return mSession.getConnectionState();
    }

    /**
     * @return The time in ms until the next call
     */
    public int processEvents() {
        return mSession.processEvents();
    }

    public Song getSong(String ref) {
        // Null when the session has no track record for the ref; missing fields come out as empty
        // strings and a duration of 0, the optString and optInt defaults.
        JSONObject record = mSession.record("tracks", ref);
        if (record == null) {
            return null;
        }
        Song song = new Song(ref);
        song.setName(record.optString("name"));
        song.setAlbum(record.optString("album"));
        song.setArtist(record.optString("artist"));
        song.setDuration(record.optInt("duration"));
        return song;
    }

    /**
     * @return The album without its songs: fetchAlbumTracks delivers those
     */
    public Album getAlbum(String ref) {
        JSONObject record = mSession.record("albums", ref);
        if (record == null) {
            return null;
        }
        Album album = new Album(ref);
        album.setName(record.optString("name"));
        return album;
    }

    /**
     * @return The artist without its albums: fetchArtistAlbums delivers those
     */
    public Artist getArtist(String ref) {
        JSONObject record = mSession.record("artists", ref);
        if (record == null) {
            return null;
        }
        Artist artist = new Artist(ref);
        artist.setName(record.optString("name"));
        return artist;
    }

    public Playlist[] getPlaylists() {
        List<JSONObject> records = mSession.playlists();
        // One entry per session record, in the session's order; an empty list gives an empty
        // array.
        Playlist[] playlists = new Playlist[records.size()];
        for (int i = 0; i < playlists.length; i++) {
            playlists[i] = toPlaylist(records.get(i));
        }
        return playlists;
    }

    private Playlist toPlaylist(JSONObject record) {
        Playlist playlist = new Playlist(record.optString("ref"));
        playlist.setName(record.optString("name"));
        // Track refs are copied from the record's tracks field in order; the offline status is
        // asked of the session separately for each playlist.
        playlist.getSongs().addAll(Session.refs(record, "tracks"));
        playlist.setOfflineStatus(mSession.getOfflineStatus(playlist.getRef()));
        return playlist;
    }

    /**
     * Returns what Session.loadImage returns; the image itself comes back later through
     * imageLoaded and onImageLoaded.
     */
    public boolean getArtistArt(String ref) {
        return mSession.loadImage(ref);
    }

    public boolean getAlbumArt(String ref) {
        return mSession.loadImage(ref);
    }

    /**
     * browseComplete later receives the kind given here, and that kind decides how the record is
     * read.
     */
    public boolean fetchArtistAlbums(String ref) {
        return mSession.browse("artists", ref);
    }

    public boolean fetchAlbumTracks(String ref) {
        return mSession.browse("albums", ref);
    }

    public void search(String query) {
        mSession.search(query);
    }

    /**
     * @return The new playlist's ref, or null when logged out
     */
    public String addPlaylist(String name) {
        return mSession.createPlaylist(name);
    }

    public boolean renamePlaylist(String ref, String title) {
        return mSession.renamePlaylist(ref, title);
    }

    public boolean deletePlaylist(String ref) {
        return mSession.removePlaylist(ref);
    }

    public boolean addPlaylistSong(String ref, String songRef) {
        return mSession.addTrack(ref, songRef);
    }

    public boolean deletePlaylistSong(String ref, int position) {
        return mSession.removeTrack(ref, position);
    }

    public boolean movePlaylistTrack(String ref, int oldPosition, int newPosition) {
        return mSession.moveTrack(ref, oldPosition, newPosition);
    }

    public void setPlaylistOfflineMode(String ref, boolean offline) {
        mSession.setPlaylistOffline(ref, offline);
    }

    public void setOfflineMode(boolean offline) {
        mSession.setOfflineMode(offline);
    }

    /**
     * @param type 0 unknown, 1 none, 2 mobile, 3 roaming, 4 wifi, 5 wired
     */
    public void setConnectivityState(int type) {
        mSession.setConnectionType(type);
    }

    /**
     * @param rules libspotify's connection rules: 1 network allowed
     */
    public void setConnectivityRules(int rules) {
        mConnectionRules = rules;
        mSession.setConnectionRules(rules);
    }

    public void setAllowSyncOnMobile(boolean allow) {
        // Builds on the last rules set: with rules 1, allowing gives 1 | 4 = 5, and disallowing
        // then gives 5 & ~4 = 1. Before any setConnectivityRules call the base is 0, so allowing
        // sends just 4.
        setConnectivityRules(allow ? mConnectionRules | CONNECTION_RULE_ALLOW_SYNC_OVER_MOBILE
                : mConnectionRules & ~CONNECTION_RULE_ALLOW_SYNC_OVER_MOBILE);
    }

    /**
     * @param bitrate 0 160k, 1 320k, 2 96k
     */
    public void setPreferredBitrate(int bitrate) {
        mSession.setPreferredBitrate(bitrate);
    }

    public void setPreferredOfflineBitrate(int bitrate) {
        mSession.setPreferredOfflineBitrate(bitrate);
    }

    public void prefetch(String ref) {
        // A refused prefetch is only logged; the caller gets no result.
        if (!mSession.prefetch(ref)) {
            Log.e(TAG, "Cannot prefetch " + ref);
        }
    }

    public boolean play(String ref) {
        // The socket is opened before the session starts so the first delivered audio already has
        // somewhere to go; a failed connect is logged and playback goes ahead with the audio
        // dropped.
        openAudioSocket();
        if (!mSession.play(ref)) {
            return false;
        }
        // Reached only when the session accepted the ref, so an unknown track gives false and no
        // playback event.
        mCallback.onPlaybackStarted();
        return true;
    }

    public void pause() {
        // Pause and resume report to the callback unconditionally, once the session call returns.
        mSession.pause();
        mCallback.onPlaybackPaused();
    }

    public void resume() {
        mSession.resume();
        mCallback.onPlaybackStarted();
    }

    public void seek(long timeMs) {
        // The millisecond value is narrowed to int for the session.
        mSession.seek((int) timeMs);
    }

    public synchronized void setAudioSocketName(String socketName) {
        // Closing first means the next play connects to the new name; the lock keeps musicDelivery
        // from writing to a socket that is being replaced.
        closeAudioSocket();
        mAudioSocketName = socketName;
    }

    /**
     * Connects to the host's audio socket unless connected already. Without it the audio is dropped.
     */
    private synchronized void openAudioSocket() {
        // An open connection is kept across plays; with no name set, nothing is attempted.
        if (mAudioSocket != null || mAudioSocketName == null) {
            return;
        }
        LocalSocket socket = new LocalSocket();
        try {
            socket.connect(new LocalSocketAddress(mAudioSocketName));
            // Assigned only after connect succeeds, so a failed attempt leaves null and the next
            // play tries again.
            mAudioSocket = socket;
        } catch (IOException e) {
            Log.e(TAG, "Cannot connect to the audio socket " + mAudioSocketName, e);
        }
    }

    private synchronized void closeAudioSocket() {
        if (mAudioSocket != null) {
            try {
                mAudioSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Cannot close the audio socket", e);
            }
            // Cleared even when close throws, so openAudioSocket reconnects next time.
            mAudioSocket = null;
        }
    }

    /**
     * Writes each buffer whole while holding the lock shared with setAudioSocketName. With no
     * socket the buffer is discarded; a write error closes the socket, so audio is dropped until
     * the next play reopens it.
     */
    @Override
    public synchronized void musicDelivery(byte[] pcm) {
        if (mAudioSocket != null) {
            try {
                mAudioSocket.getOutputStream().write(pcm);
            } catch (IOException e) {
                Log.e(TAG, "Cannot write to the audio socket", e);
                closeAudioSocket();
            }
        }
    }

    @Override
    public void notifyMainThread() {
        mCallback.onNotifyEvents();
    }

    @Override
    public void loggedIn(int error) {
        mCallback.onLoggedIn(error);
    }

    @Override
    public void searchComplete(String query, Map<String, List<String>> found) {
        // found must hold lists under tracks, albums and artists; each list is copied into the
        // result in the session's order.
        SearchResult result = new SearchResult(query);
        result.getSongs().addAll(found.get("tracks"));
        result.getAlbums().addAll(found.get("albums"));
        result.getArtists().addAll(found.get("artists"));
        mCallback.onSearchCompleted(result);
    }

    @Override
    public void imageLoaded(String ref, byte[] data) {
        mCallback.onImageLoaded(ref, data);
    }

    /**
     * An album comes with its songs, each sent first, and an artist with its albums
     */
    @Override
    public void browseComplete(String kind, String ref) {
        // Any kind other than albums is read as an artist record. For an album each track ref is
        // added and announced through onSongUpdate before onAlbumUpdate, so the host already has
        // the songs when the album arrives.
        if ("albums".equals(kind)) {
            Album album = getAlbum(ref);
            for (String songRef : Session.refs(mSession.record(kind, ref), "tracks")) {
                album.getSongs().add(songRef);
                mCallback.onSongUpdate(getSong(songRef));
            }
            mCallback.onAlbumUpdate(album);
        } else {
            Artist artist = getArtist(ref);
            artist.getAlbums().addAll(Session.refs(mSession.record(kind, ref), "albums"));
            mCallback.onArtistUpdate(artist);
        }
    }

    @Override
    public void playlistUpdated(String ref) {
        JSONObject record = mSession.record("playlists", ref);
        // When the session has no record for the ref, no update is sent.
        if (record != null) {
            mCallback.onPlaylistUpdate(toPlaylist(record));
        }
    }

    @Override
    public void endOfTrack() {
        mCallback.onTrackEnded();
    }
}
