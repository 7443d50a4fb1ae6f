/*
 * Stand-in for libspotify, Spotify's client library, and for Spotify's service behind it, which
 * can't be had. It works on a catalog of users, artists, albums, tracks and playlists read from
 * stubs/spotify/catalog.json (or the file that the system property spotify.catalog names), with
 * the art files beside it. Error codes and numbers are libspotify's.
 */
package libspotify;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A Spotify session. Results are queued and the listener's notifyMainThread is called; the owner
 * then calls processEvents on its main thread, which hands them to the listener. Audio is handed
 * to the listener from the player's own thread, in real time.
 */
public class Session {
    private static final String TAG = "Session";

    public static final int ERROR_OK = 0;
    public static final int ERROR_BAD_USERNAME_OR_PASSWORD = 6;
    public static final int ERROR_UNABLE_TO_CONTACT_SERVER = 8;

    private static final int CONNECTION_TYPE_NONE = 1;
    private static final int CONNECTION_TYPE_MOBILE = 2;
    private static final int CONNECTION_TYPE_MOBILE_ROAMING = 3;
    private static final int CONNECTION_RULE_ALLOW_SYNC_OVER_MOBILE = 4;

    private static final int PLAYLIST_OFFLINE_STATUS_NO = 0;
    private static final int PLAYLIST_OFFLINE_STATUS_YES = 1;
    private static final int PLAYLIST_OFFLINE_STATUS_WAITING = 3;

    /**
     * Milliseconds of audio the player delivers at a time
     */
    private static final int STEP_MS = 100;

    /**
     * The kinds of records in the catalog, each a list under its own key
     */
    private static final String[] KINDS = {"artists", "albums", "tracks", "playlists"};

    /**
     * What the session reports to its owner
     */
    public interface Listener {
        void notifyMainThread();

        void loggedIn(int error);

        /**
         * @param found The refs of the tracks, albums and artists found, by kind
         */
        void searchComplete(String query, Map<String, List<String>> found);

        void imageLoaded(String ref, byte[] data);

        void browseComplete(String kind, String ref);

        void playlistUpdated(String ref);

        /**
         * @param pcm 16-bit little-endian stereo PCM at 44100 Hz
         */
        void musicDelivery(byte[] pcm);

        void endOfTrack();
    }

    private final Listener mListener;
    private final File mCredentials;
    private final File mCatalogDir;
    private final JSONObject mUsers;
    private final Map<String, Map<String, JSONObject>> mRecords = new HashMap<>();
    private final Queue<Runnable> mEvents = new ConcurrentLinkedQueue<>();

    private String mUser;
    private int mConnectionType;
    private int mConnectionRules;
    private boolean mOffline;
    private int mPreferredBitrate;
    private int mPreferredOfflineBitrate;

    private Thread mPlayer;
    private boolean mPlaying;
    private int mDuration;
    private int mPosition;

    /**
     * @param settingsDir Where the last login is remembered
     */
    public Session(File settingsDir, Listener listener) {
        mListener = listener;
        mCredentials = new File(settingsDir, "credentials");
        File catalog = new File(System.getProperty("spotify.catalog", "stubs/spotify/catalog.json"));
        mCatalogDir = catalog.getParentFile();
        try {
            JSONObject root = new JSONObject(new String(Files.readAllBytes(catalog.toPath()), StandardCharsets.UTF_8));
            mUsers = root.getJSONObject("users");
            for (String kind : KINDS) {
                Map<String, JSONObject> records = new LinkedHashMap<>();
                JSONArray list = root.getJSONArray(kind);
                for (int i = 0; i < list.length(); i++) {
                    records.put(list.getJSONObject(i).getString("ref"), list.getJSONObject(i));
                }
                mRecords.put(kind, records);
            }
            // Browsing an artist gives its albums, and browsing an album its tracks
            for (JSONObject album : mRecords.get("albums").values()) {
                link(record("artists", album.getString("artist")), "albums", album);
            }
            for (JSONObject track : mRecords.get("tracks").values()) {
                link(record("albums", track.getString("album")), "tracks", track);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the catalog " + catalog, e);
        }
    }

    private static void link(JSONObject parent, String key, JSONObject child) throws JSONException {
        if (!parent.has(key)) {
            parent.put(key, new JSONArray());
        }
        parent.getJSONArray(key).put(child.getString("ref"));
    }

    /**
     * @return The refs listed under key in a record
     */
    public static List<String> refs(JSONObject record, String key) {
        List<String> refs = new ArrayList<>();
        JSONArray list = record.optJSONArray(key);
        for (int i = 0; list != null && i < list.length(); i++) {
            refs.add(list.optString(i));
        }
        return refs;
    }

    /**
     * @param kind One of artists, albums, tracks, playlists
     * @return The record with that ref, or null
     */
    public synchronized JSONObject record(String kind, String ref) {
        return mRecords.get(kind).get(ref);
    }

    /**
     * Hands the listener what a call produced, on the owner's next processEvents
     */
    private void post(Runnable event) {
        mEvents.add(event);
        mListener.notifyMainThread();
    }

    /**
     * Delivers the queued results
     *
     * @return The time in ms until processEvents should be called again
     */
    public int processEvents() {
        Runnable event;
        while ((event = mEvents.poll()) != null) {
            event.run();
        }
        // Always 1000 in this stub, whatever is queued. libspotify's sp_session_process_events
        // instead reports the time until its own next scheduled work.
        return 1000;
    }

    private boolean unreachable() {
        return mOffline || mConnectionType == CONNECTION_TYPE_NONE;
    }

    public synchronized void login(String user, String password) {
        logIn(user, password.equals(mUsers.optString(user, null)));
    }

    /**
     * Logs in again as the user of the last good login
     *
     * @return false when no login is remembered
     */
    public synchronized boolean relogin() {
        try {
            String user = new String(Files.readAllBytes(mCredentials.toPath()), StandardCharsets.UTF_8);
            logIn(user, mUsers.has(user));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void logIn(String user, boolean valid) {
        final int error = unreachable() ? ERROR_UNABLE_TO_CONTACT_SERVER
                : valid ? ERROR_OK : ERROR_BAD_USERNAME_OR_PASSWORD;
        mUser = (error == ERROR_OK ? user : null);
        if (mUser != null) {
            try {
                // Every good login is remembered here. libspotify stores credentials only when the
                // login asks it to remember them.
                Files.write(mCredentials.toPath(), user.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                Log.e(TAG, "Cannot remember the login", e);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.loggedIn(error);
            }
        });
    }

    /**
     * @return 0 logged out, 1 logged in
     */
    public synchronized int getConnectionState() {
        // Only logged out or logged in here, even in offline mode or with no connection.
        // libspotify also reports disconnected, undefined and offline states.
        return mUser == null ? 0 : 1;
    }

    public synchronized void setConnectionType(int type) {
        mConnectionType = type;
    }

    public synchronized void setConnectionRules(int rules) {
        mConnectionRules = rules;
    }

    public synchronized void setOfflineMode(boolean offline) {
        mOffline = offline;
    }

    /**
     * The audio delivered is PCM whatever the bitrate: only Spotify's streams would differ.
     */
    public synchronized void setPreferredBitrate(int bitrate) {
        mPreferredBitrate = bitrate;
    }

    public synchronized void setPreferredOfflineBitrate(int bitrate) {
        mPreferredOfflineBitrate = bitrate;
    }

    /**
     * Finds the tracks, albums and artists whose name holds the query, in any case. Nothing is
     * found while the service can't be reached.
     */
    public synchronized void search(final String query) {
        final Map<String, List<String>> found = new HashMap<>();
        for (String kind : new String[]{"tracks", "albums", "artists"}) {
            List<String> refs = new ArrayList<>();
            for (JSONObject record : mRecords.get(kind).values()) {
                if (!unreachable() && record.optString("name").toLowerCase(Locale.ROOT)
                        .contains(query.toLowerCase(Locale.ROOT))) {
                    refs.add(record.optString("ref"));
                }
            }
            found.put(kind, refs);
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.searchComplete(query, found);
            }
        });
    }

    /**
     * @return false when the album or artist has no image, or it can't be loaded
     */
    public synchronized boolean loadImage(final String ref) {
        JSONObject record = mRecords.get("albums").containsKey(ref) ? record("albums", ref) : record("artists", ref);
        if (record == null || !record.has("image") || unreachable()) {
            return false;
        }
        try {
            final byte[] data = Files.readAllBytes(new File(mCatalogDir, record.optString("image")).toPath());
            post(new Runnable() {
                @Override
                public void run() {
                    mListener.imageLoaded(ref, data);
                }
            });
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot read the image of " + ref, e);
            return false;
        }
    }

    /**
     * Loads an album with its tracks or an artist with its albums
     *
     * @param kind albums or artists
     */
    public synchronized boolean browse(final String kind, final String ref) {
        if (record(kind, ref) == null || unreachable()) {
            return false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.browseComplete(kind, ref);
            }
        });
        return true;
    }

    /**
     * @return The playlists of the logged in user
     */
    public synchronized List<JSONObject> playlists() {
        List<JSONObject> playlists = new ArrayList<>();
        for (JSONObject playlist : mRecords.get("playlists").values()) {
            if (playlist.optString("owner").equals(mUser)) {
                playlists.add(playlist);
            }
        }
        return playlists;
    }

    /**
     * @return One of the logged in user's playlists, or null when the ref names none
     */
    private JSONObject playlist(String ref) {
        JSONObject playlist = record("playlists", ref);
        return playlist != null && playlist.optString("owner").equals(mUser) ? playlist : null;
    }

    private void updated(final String ref) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.playlistUpdated(ref);
            }
        });
    }

    /**
     * @return The new playlist's ref, or null when logged out
     */
    public synchronized String createPlaylist(String name) {
        if (mUser == null) {
            return null;
        }
        String ref = "spotify:user:" + mUser + ":playlist:" + UUID.randomUUID();
        Map<String, Object> fields = new HashMap<>();
        fields.put("ref", ref);
        fields.put("name", name);
        fields.put("owner", mUser);
        mRecords.get("playlists").put(ref, new JSONObject(fields));
        updated(ref);
        return ref;
    }

    public synchronized boolean renamePlaylist(String ref, String name) {
        return edit(ref, "name", name);
    }

    public synchronized boolean setPlaylistOffline(String ref, boolean offline) {
        return edit(ref, "offline", offline);
    }

    private boolean edit(String ref, String key, Object value) {
        JSONObject playlist = playlist(ref);
        if (playlist == null) {
            return false;
        }
        try {
            playlist.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        updated(ref);
        return true;
    }

    public synchronized boolean removePlaylist(String ref) {
        // Nothing is queued for the listener here, unlike creating or editing a playlist.
        // libspotify notifies its playlist container callbacks of a removal.
        return playlist(ref) != null && mRecords.get("playlists").remove(ref) != null;
    }

    public synchronized boolean addTrack(String ref, String trackRef) {
        JSONObject playlist = playlist(ref);
        if (playlist == null || record("tracks", trackRef) == null) {
            return false;
        }
        List<String> tracks = refs(playlist, "tracks");
        tracks.add(trackRef);
        return edit(ref, "tracks", new JSONArray(tracks));
    }

    public synchronized boolean removeTrack(String ref, int position) {
        return moveTrack(ref, position, -1);
    }

    /**
     * Moves the track at from to the position to, or removes it when to is -1
     */
    public synchronized boolean moveTrack(String ref, int from, int to) {
        JSONObject playlist = playlist(ref);
        if (playlist == null) {
            return false;
        }
        List<String> tracks = refs(playlist, "tracks");
        if (from < 0 || from >= tracks.size() || to < -1 || to >= tracks.size()) {
            return false;
        }
        String track = tracks.remove(from);
        if (to >= 0) {
            tracks.add(to, track);
        }
        return edit(ref, "tracks", new JSONArray(tracks));
    }

    /**
     * @return 0 no, 1 yes, 3 waiting: over a mobile network a playlist syncs only when the
     * connection rules allow sync over mobile
     */
    public synchronized int getOfflineStatus(String ref) {
        JSONObject playlist = record("playlists", ref);
        if (playlist == null || !playlist.optBoolean("offline")) {
            return PLAYLIST_OFFLINE_STATUS_NO;
        }
        boolean mobile = mConnectionType == CONNECTION_TYPE_MOBILE || mConnectionType == CONNECTION_TYPE_MOBILE_ROAMING;
        // This stub never reports downloading: it goes straight from waiting to synced, where
        // libspotify also has a downloading status while a playlist syncs.
        return unreachable() || mobile && (mConnectionRules & CONNECTION_RULE_ALLOW_SYNC_OVER_MOBILE) == 0
                ? PLAYLIST_OFFLINE_STATUS_WAITING : PLAYLIST_OFFLINE_STATUS_YES;
    }

    /**
     * @return false when the track is unknown or can't be reached
     */
    public synchronized boolean prefetch(String ref) {
        return record("tracks", ref) != null && !unreachable();
    }

    /**
     * Starts a track from its beginning
     *
     * @return false when the track is unknown or can't be reached
     */
    public synchronized boolean play(String ref) {
        JSONObject track = record("tracks", ref);
        if (track == null || unreachable()) {
            return false;
        }
        mDuration = track.optInt("duration");
        mPosition = 0;
        mPlaying = true;
        if (mPlayer == null) {
            mPlayer = new Thread("Player") {
                @Override
                public void run() {
                    deliverAudio();
                }
            };
            mPlayer.setDaemon(true);
            mPlayer.start();
        }
        return true;
    }

    public synchronized void pause() {
        mPlaying = false;
    }

    public synchronized void resume() {
        mPlaying = mPosition < mDuration;
    }

    public synchronized void seek(int positionMs) {
        mPosition = Math.max(0, Math.min(positionMs, mDuration));
    }

    /**
     * Runs on the player's thread: every STEP_MS, while playing, delivers the next STEP_MS of the
     * track, and at its end queues endOfTrack.
     */
    private void deliverAudio() {
        while (true) {
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                return;
            }
            byte[] pcm;
            boolean ended;
            synchronized (this) {
                if (!mPlaying) {
                    continue;
                }
                int length = Math.min(STEP_MS, mDuration - mPosition);
                pcm = tone(mPosition, length);
                mPosition += length;
                ended = mPosition >= mDuration;
                mPlaying = !ended;
            }
            mListener.musicDelivery(pcm);
            if (ended) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.endOfTrack();
                    }
                });
            }
        }
    }

    /**
     * Spotify's audio can't be had: a 440 Hz tone stands in for it.
     *
     * @return lengthMs of 16-bit little-endian stereo PCM at 44100 Hz, from fromMs on
     */
    private static byte[] tone(int fromMs, int lengthMs) {
        int first = fromMs * 441 / 10;
        byte[] pcm = new byte[lengthMs * 441 / 10 * 4];
        for (int i = 0; i < pcm.length; i += 2) {
            short sample = (short) (8000 * Math.sin(2 * Math.PI * 440 * (first + i / 4) / 44100.0));
            pcm[i] = (byte) sample;
            pcm[i + 1] = (byte) (sample >> 8);
        }
        return pcm;
    }
}
