/*
 * Exposes a music provider to bound clients through a Binder interface, forwarding each client
 * call to a shared layer object and relaying the layer's asynchronous events back to the
 * registered client callbacks. Every call into the layer takes one shared lock, whether it comes
 * from a Binder thread, the main-looper handler or a preference change. The layer asks for work
 * through onNotifyEvents, which schedules processEvents on the main looper; the timeout it returns
 * sets the next pass, and a watchdog thread checks that no pass runs over ten seconds. Client
 * notifications go out from a dedicated handler thread, and dead clients are queued for removal
 * instead of being removed mid-iteration. Unbinding queues a stop that a new bind, rebind or start
 * command cancels.
 */
package com.ixdatra.encore.spotifyprovider;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Artist;
import com.ixdatra.encore.model.BoundEntity;
import com.ixdatra.encore.model.Genre;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.SearchResult;
import com.ixdatra.encore.model.Song;
import com.ixdatra.encore.providers.IArtCallback;
import com.ixdatra.encore.providers.IMusicProvider;
import com.ixdatra.encore.providers.IProviderCallback;
import com.ixdatra.encore.providers.ProviderIdentifier;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spotify plugin service
 */
public class PluginService extends Service implements ISpotifyCallbacks, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "PluginService";

    /**
     * Marker set as the source logo on each entity passed through addEntityOrigin; getLogo returns
     * the drawable only for this exact string.
     */
    private static final String LOGO_REF = "SPOTIFY_LOGO";

    /**
     * What-codes for mHandler on the main looper. They reuse the numbers of the MSG_EVENT codes
     * below, which works because each set is only ever sent to its own handler.
     */
    private static final int MSG_MAIN_PROCESSEVENTS = 1;
    private static final int MSG_MAIN_UPDATENETWORK = 2;
    private static final int MSG_MAIN_STOP = 3;

    /**
     * What-codes for mCallbackHandler. Each playback code makes handleMessage start a new thread
     * that notifies every client, so the callback looper itself does not wait on those remote
     * calls.
     */
    private static final int MSG_EVENT_REMOVE_CALLBACKS = 0;
    private static final int MSG_EVENT_PAUSED = 1;
    private static final int MSG_EVENT_PLAYBACK_STARTED = 2;
    private static final int MSG_EVENT_TRACK_ENDED = 3;

    /**
     * The Spotify layer instance
     */
    private SpotifyLayer mLayer;

    /**
     * The handler in the main thread
     */
    private PluginHandler mHandler;

    /**
     * The identifier of this provider
     */
    private ProviderIdentifier mIdentifier;

    /**
     * Lock ensuring only one call at a time reaches the layer
     */
    private final Object mOneCallAtATimeLock = new Object();

    /**
     * Handler running on a dedicated thread, used to perform callbacks
     */
    private Handler mCallbackHandler;

    /**
     * The threads that the constructor starts, stopped in onDestroy
     */
    private WatchDogThread mWatchDog;
    private HandlerThread mCallbackHandlerThread;

    /**
     * Broadcast receiver used when the network state changes
     */
    private final BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received intent: " + intent.getAction());
            // Connectivity broadcasts can come in bursts; dropping any pending update and
            // reposting it 1000 ms later means only the last change within a second runs
            // updateNetworkStatus, and it runs on the main looper.
            mHandler.removeMessages(MSG_MAIN_UPDATENETWORK);
            mHandler.sendEmptyMessageDelayed(MSG_MAIN_UPDATENETWORK, 1000);
        }
    };

    /**
     * The Binder interface
     */
    private IMusicProvider.Stub mBinder = new IMusicProvider.Stub() {
        /**
         * Returns the IMusicProvider interface version implemented by this provider.
         */
        @Override
        public int getVersion() {
            return 1;
        }

        @Override
        public void setIdentifier(ProviderIdentifier identifier) throws RemoteException {
            // Used to tag entities and as the first argument of client callbacks; anything that
            // reads it before this call sees null.
            mIdentifier = identifier;
        }

        @Override
        public void registerCallback(final IProviderCallback cb) throws RemoteException {
            // A null callback is rejected on the Binder thread so the caller gets the exception,
            // while the registration itself is deferred to the callback thread.
            if (cb == null) {
                Log.e(TAG, "Trying to register null callback!");
                throw new IllegalArgumentException("Trying to register null callback!");
            }

            // Posting to the callback looper orders this registration after any runnables already
            // queued there, such as pending update notifications.
            mCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    synchronized (mCallbacks) {
                        try {
                            // getIdentifier is a remote call; if the client is already dead it
                            // throws, and the outer catch logs and skips the add.
                            int cbId = cb.getIdentifier();

                            // Check whether a callback with the same identifier is already present
                            boolean contains = false;
                            // Duplicates are found by identifier, not by object identity, so
                            // registering again with the same identifier keeps a single entry. An
                            // entry whose identifier can't be read is only queued for removal, so
                            // the list is not changed during this loop.
                            for (IProviderCallback callback : mCallbacks) {
                                try {
                                    if (callback.getIdentifier() == cbId) {
                                        contains = true;
                                        break;
                                    }
                                } catch (Exception e) {
                                    // Invalid callback, we can get rid of it
                                    removeCallback(callback);
                                }
                            }

                            // Add at the end
                            if (!contains) {
                                mCallbacks.add(cb);
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "Cannot add callback, object is dead");
                        }
                    }
                }
            });
        }

        @Override
        public void unregisterCallback(IProviderCallback cb) {
            // Runs directly on the Binder thread, unlike registration. The remove inside the
            // for-each is followed by an immediate return, so the iterator is never advanced after
            // the list changes; only the first entry with a matching identifier is removed.
            synchronized (mCallbacks) {
                try {
                    int cbId = cb.getIdentifier();

                    for (IProviderCallback callback : mCallbacks) {
                        if (callback.getIdentifier() == cbId) {
                            Log.e(TAG, "Found callback with identifier " + cbId);
                            mCallbacks.remove(callback);
                            return;
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Remote exception while getting identifier", e);
                }

                // Reached both when no identifier matches and after a RemoteException while
                // reading an identifier.
                Log.e(TAG, "Can't find callback for unregistering!");
            }
        }

        @Override
        public boolean login() throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // A saved session is tried first; only when relogin returns false are the stored
                // login and password read, as empty strings if they were never set. Both paths
                // return true whatever the credentials are; the status code reaches onLoggedIn
                // separately.
                if (!mLayer.relogin()) {
                    // No saved credentials, log in using manual params
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PluginService.this);

                    mLayer.login(prefs.getString("edittext_login", ""),
                            prefs.getString("edittext_password", ""));
                    Log.d(TAG, "Logged in using manual credentials");
                } else {
                    Log.d(TAG, "Logged in using relogin");
                }

                return true;
            }
        }

        @Override
        public boolean isSetup() throws RemoteException {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PluginService.this);
            // Setup only checks that both preferences are non-empty; nothing is checked against
            // the server.
            return !prefs.getString("edittext_login", "").isEmpty()
                    && !prefs.getString("edittext_password", "").isEmpty();
        }

        @Override
        public boolean isAuthenticated() throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // Every nonzero connection state counts as authenticated.
                int connectionState = mLayer.getConnectionState();
                // 0 means logged out
                return (connectionState != 0);
            }
        }

        @Override
        public boolean isInfinite() throws RemoteException {
            // Spotify is an infinite source for music
            return true;
        }

        @Override
        public List<Album> getAlbums() throws RemoteException {
            // No library, only infinite source
            return null;
        }

        @Override
        public List<Artist> getArtists() throws RemoteException {
            // No library, only infinite source
            return null;
        }

        @Override
        public List<Song> getSongs(int offset, int limit) throws RemoteException {
            // No library, only infinite source
            return null;
        }

        @Override
        public List<Playlist> getPlaylists() throws RemoteException {
            Playlist[] playlists;
            synchronized (mOneCallAtATimeLock) {
                // Only the layer call holds the lock; each playlist is tagged with the identifier
                // and logo marker after it is released.
                playlists = mLayer.getPlaylists();
            }

            for (Playlist p : playlists) {
                addEntityOrigin(p);
            }

            // Arrays.asList gives a fixed-size list backed by the array, so no copy is made here.
            return Arrays.asList(playlists);
        }

        @Override
        public List<Genre> getGenres() throws RemoteException {
            // No library, only infinite source
            return null;
        }

        @Override
        public Song getSong(String ref) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // Tagging happens while the lock is still held; addEntityOrigin skips a null
                // result, which is returned as is.
                Song s = mLayer.getSong(ref);
                addEntityOrigin(s);
                return s;
            }
        }

        @Override
        public Artist getArtist(String ref) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                Artist a = mLayer.getArtist(ref);
                addEntityOrigin(a);
                return a;
            }
        }

        @Override
        public Album getAlbum(String ref) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                Album a = mLayer.getAlbum(ref);
                addEntityOrigin(a);
                return a;
            }
        }

        @Override
        public Playlist getPlaylist(String ref) throws RemoteException {
            Log.e(TAG, "Unimplemented method getPlaylist");
            return null;
        }

        @Override
        public boolean getArtistArt(Artist entity, IArtCallback callback) throws RemoteException {
            // Callbacks are kept in a list per entity ref, so several requests for the same artist
            // are all answered by one onImageLoaded call for that ref. Registration comes before
            // the layer request, so a load reported for this ref after the request finds the
            // callback already in the map.
            if (entity != null && entity.getRef() != null) {
                synchronized (mArtCallbacks) {
                    List<IArtCallback> callbacks = mArtCallbacks.get(entity.getRef());
                    if (callbacks == null) {
                        callbacks = new ArrayList<>();

                        callbacks.add(callback);
                        mArtCallbacks.put(entity.getRef(), callbacks);
                    } else {
                        callbacks.add(callback);
                    }
                }

                synchronized (mOneCallAtATimeLock) {
                    // The layer's boolean is returned as is; with a null entity or ref nothing is
                    // registered and the method returns false.
                    return mLayer.getArtistArt(entity.getRef());
                }
            } else {
                Log.e(TAG, "Null entity or entity ref for artist art!");
            }

            return false;
        }

        @Override
        public boolean getAlbumArt(Album entity, IArtCallback callback) throws RemoteException {
            if (entity != null && entity.getRef() != null) {
                synchronized (mArtCallbacks) {
                    List<IArtCallback> callbacks = mArtCallbacks.get(entity.getRef());
                    // Same keying as artist art; put stores the same list again when it already
                    // existed.
                    if (callbacks == null) {
                        callbacks = new ArrayList<>();
                    }
                    callbacks.add(callback);
                    mArtCallbacks.put(entity.getRef(), callbacks);
                }

                synchronized (mOneCallAtATimeLock) {
                    return mLayer.getAlbumArt(entity.getRef());
                }
            } else {
                Log.e(TAG, "Null entity or entity ref for album art!");
            }

            return false;
        }

        @Override
        public boolean getPlaylistArt(Playlist entity, IArtCallback callback) throws RemoteException {
            // Playlist art isn't supported
            return false;
        }

        @Override
        public boolean getSongArt(Song entity, IArtCallback callback) throws RemoteException {
            // Song art is album art: the callback is keyed by the song's album ref, so a song
            // request and an album request for that album share one list and are answered by the
            // same onImageLoaded call.
            if (entity != null && entity.getAlbum() != null && !entity.getAlbum().isEmpty()) {
                synchronized (mArtCallbacks) {
                    List<IArtCallback> callbacks = mArtCallbacks.get(entity.getAlbum());
                    if (callbacks == null) {
                        callbacks = new ArrayList<>();
                    }
                    callbacks.add(callback);
                    mArtCallbacks.put(entity.getAlbum(), callbacks);
                }

                // Song art is the art of its album
                synchronized (mOneCallAtATimeLock) {
                    return mLayer.getAlbumArt(entity.getAlbum());
                }
            } else {
                Log.e(TAG, "Null entity or entity ref for album art!");
            }
            return false;
        }

        @Override
        public boolean fetchArtistAlbums(String artistRef) {
            synchronized (mOneCallAtATimeLock) {
                return mLayer.fetchArtistAlbums(artistRef);
            }
        }

        @Override
        public boolean fetchAlbumTracks(String albumRef) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                return mLayer.fetchAlbumTracks(albumRef);
            }
        }

        @Override
        public void setAudioSocketName(String socketName) {
            mLayer.setAudioSocketName(socketName);
        }

        @Override
        public long getPrefetchDelay() throws RemoteException {
            // Prefetch the song 10 seconds before it starts (= 10000 ms)
            return 10000;
        }

        @Override
        public void prefetchSong(String ref) throws RemoteException {
            Log.d(TAG, "Pre-fetching " + ref + "...");
            synchronized (mOneCallAtATimeLock) {
                mLayer.prefetch(ref);
            }
        }

        @Override
        public boolean playSong(String ref) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // Playback controls take the shared lock, so they never run inside the layer at
                // the same time as a processEvents pass on the main looper.
                return mLayer.play(ref);
            }
        }

        @Override
        public void pause() throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                mLayer.pause();
            }
        }

        @Override
        public void resume() throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                mLayer.resume();
            }
        }

        @Override
        public void seek(long timeMs) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                mLayer.seek(timeMs);
            }
        }

        @Override
        public boolean onUserSwapPlaylistItem(int oldPosition, int newPosition, String playlistRef) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // The layer takes the playlist ref first, then the old and new positions.
                return mLayer.movePlaylistTrack(playlistRef, oldPosition, newPosition);
            }
        }

        @Override
        public boolean deletePlaylist(String playlistRef) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                return mLayer.deletePlaylist(playlistRef);
            }
        }

        @Override
        public boolean renamePlaylist(String playlistRef, String title) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                return mLayer.renamePlaylist(playlistRef, title);
            }
        }

        @Override
        public boolean deleteSongFromPlaylist(int songPosition, String playlistRef) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // The layer again takes the playlist ref before the song position.
                return mLayer.deletePlaylistSong(playlistRef, songPosition);
            }
        }

        @Override
        public boolean addSongToPlaylist(String songRef, String playlistRef, ProviderIdentifier providerIdentifier) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // The layer takes the playlist ref first, then the song ref.
                return mLayer.addPlaylistSong(playlistRef, songRef);
            }
        }

        @Override
        public String addPlaylist(String playlistName) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                return mLayer.addPlaylist(playlistName);
            }
        }

        @Override
        public void startSearch(String query) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                // search returns nothing here; onSearchCompleted is the path that hands a
                // SearchResult to clients.
                mLayer.search(query);
            }
        }

        @Override
        public Bitmap getLogo(String ref) throws RemoteException {
            // Only the marker set by addEntityOrigin yields a bitmap; any other ref, null
            // included, gets null. Calling equals on the constant keeps a null ref from throwing.
            if (LOGO_REF.equals(ref)) {
                return ((BitmapDrawable) getResources().getDrawable(R.drawable.spotify)).getBitmap();
            }

            return null;
        }

        @Override
        public List<String> getSupportedRosettaPrefix() throws RemoteException {
            return Arrays.asList("spotify");
        }

        @Override
        public void setPlaylistOfflineMode(String ref, boolean offline) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                mLayer.setPlaylistOfflineMode(ref, offline);
            }
        }

        @Override
        public void setOfflineMode(boolean offline) throws RemoteException {
            synchronized (mOneCallAtATimeLock) {
                mLayer.setOfflineMode(offline);
            }
        }
    };

    /**
     * List of connected callbacks to notify them of events
     */
    private final List<IProviderCallback> mCallbacks = new ArrayList<>();

    /**
     * List of callbacks that will need to be removed because of errors
     */
    private final List<IProviderCallback> mCallbacksRemoval = new ArrayList<>();

    /**
     * List of callbacks to notify when artwork is loaded, by ref
     */
    private Map<String, List<IArtCallback>> mArtCallbacks = new HashMap<>();


    /**
     * Main-looper handler that holds the service only weakly, so queued messages do not keep a
     * destroyed service reachable; once the service is collected, messages are ignored. It also
     * records when the current processEvents pass began so the watchdog can time it.
     */
    private static class PluginHandler extends Handler {

        private WeakReference<PluginService> mParent;
        /**
         * Uptime in milliseconds at which the running processEvents pass began, or -1 between
         * passes; guarded by this handler's monitor because the watchdog thread reads it.
         */
        private long mLastProcessEventsCall = -1;

        public PluginHandler(Looper looper, WeakReference<PluginService> reference) {
            super(looper);
            mParent = reference;
        }

        /**
         * When no pass is running this returns the current uptime, so the watchdog's difference
         * comes out at zero or just below instead of being measured from -1. With a pass begun at
         * 5000 and a check at 16500, the difference is 11500.
         */
        public long getLastProcessEventsCallTime() {
            synchronized (this) {
                return (mLastProcessEventsCall <= 0 ? SystemClock.uptimeMillis() : mLastProcessEventsCall);
            }
        }

        @Override
        public void handleMessage(Message msg) {
            PluginService service = mParent.get();

            if (service != null) {
                switch (msg.what) {
                    case MSG_MAIN_PROCESSEVENTS:
                        synchronized (this) {
                            // The start is stamped before the layer call, so a call that never
                            // returns shows up to the watchdog as a growing stall.
                            mLastProcessEventsCall = SystemClock.uptimeMillis();
                        }

                        if (service.mLayer != null) {
                            int timeoutMs;
                            synchronized (service.mOneCallAtATimeLock) {
                                // Taking the shared lock means this pass also waits behind any
                                // Binder call currently in the layer, and that wait counts toward
                                // the watchdog's ten seconds.
                                timeoutMs = service.mLayer.processEvents();
                            }

                            // The layer's return value is the delay before the next pass. If
                            // onNotifyEvents has already queued a pass, that one is kept and no
                            // timer is added; otherwise a return of 250 schedules the next pass
                            // 250 ms later.
                            if (!hasMessages(MSG_MAIN_PROCESSEVENTS)) {
                                sendEmptyMessageDelayed(MSG_MAIN_PROCESSEVENTS, timeoutMs);
                            }
                        } else {
                            Log.e(TAG, "ProcessEvents called with a null layer!");
                        }

                        synchronized (this) {
                            // Cleared after every pass, including the null-layer case, so the
                            // watchdog sees no pass in progress between passes.
                            mLastProcessEventsCall = -1;
                        }

                        break;
                    case MSG_MAIN_UPDATENETWORK:
                        service.updateNetworkStatus();
                        break;
                    case MSG_MAIN_STOP:
                        // Queued by onUnbind; onBind, onRebind and onStartCommand remove it if it
                        // has not run yet.
                        service.stopSelf();
                        break;
                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    /**
     * Polls the handler once a second and throws when a processEvents pass has run for more than
     * 10000 ms, ending this thread with an uncaught RuntimeException. An interrupt from onDestroy
     * ends the loop instead.
     */
    private class WatchDogThread extends Thread {

        @Override
        public void run() {
            while (!isInterrupted()) {
                if (mHandler != null) {
                    // This is positive whenever the handler exists, because an idle handler
                    // reports the current time; the stall comparison below is what decides.
                    if (mHandler.getLastProcessEventsCallTime() > 0) {
                        // Sanity check: a #processEvents() call should never stall for long
                        long curTime = SystemClock.uptimeMillis();
                        long stallTime = curTime - mHandler.getLastProcessEventsCallTime();
                        // A pass stamped at 20000 and checked at 30500 gives 10500, which is over
                        // the limit.
                        if (stallTime > 10000) {
                            Log.e(TAG, "Watchdog barks! Spotify thread stalled " + stallTime + "ms");
                            throw new RuntimeException("Watchdog hit for process events!");
                        }
                    }
                }

                try {
                    // With a one-second poll, a stall is caught somewhere between just over 10 and
                    // about 11 seconds after the pass began.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // Sleep cleared the flag: set it again so that the loop ends
                    interrupt();
                }
            }
        }
    }


    /**
     * The watchdog is started before mHandler is assigned, which is why it checks for null. Both
     * threads started here run until onDestroy. mHandler runs on the main looper, so
     * processEvents, network updates and stop all run on the main thread.
     */
    public PluginService() {
        mWatchDog = new WatchDogThread();
        mWatchDog.start();

        mHandler = new PluginHandler(Looper.getMainLooper(), new WeakReference<PluginService>(this));

        // Runnables posted by onLoggedIn, registerCallback and the update and search callbacks run
        // on this looper, so their remote client calls do not run on the thread that raised the
        // event.
        mCallbackHandlerThread = new HandlerThread("ResponseHandler");
        mCallbackHandlerThread.start();

        // Only the what-codes below reach handleMessage; Runnables posted to this handler run
        // directly and bypass it.
        mCallbackHandler = new Handler(mCallbackHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_EVENT_REMOVE_CALLBACKS:
                        // Removal runs on its own thread and takes the removal list's lock before
                        // the callbacks lock, so it waits for any notification loop holding
                        // mCallbacks to finish, then drops every queued entry in one pass.
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (mCallbacksRemoval) {
                                    synchronized (mCallbacks) {
                                        mCallbacks.removeAll(mCallbacksRemoval);
                                        mCallbacksRemoval.clear();
                                    }
                                }
                            }
                        }.start();
                        break;
                    case MSG_EVENT_PAUSED:
                        // Each playback notification gets a fresh thread so the callback looper
                        // returns at once; these threads compete for mCallbacks, so clients may
                        // receive two quickly sent events in either order.
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (mCallbacks) {
                                    for (IProviderCallback callback : mCallbacks) {
                                        try {
                                            callback.onSongPaused(mIdentifier);
                                        } catch (DeadObjectException e) {
                                            // A dead client is only queued here, because removing
                                            // it from mCallbacks inside this for-each would break
                                            // the iteration.
                                            removeCallback(callback);
                                        } catch (RemoteException e) {
                                            Log.e(TAG, "Remote exception when processing onPlaybackPaused", e);
                                        }
                                    }
                                }
                            }
                        }.start();
                        break;
                    case MSG_EVENT_PLAYBACK_STARTED:
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (mCallbacks) {
                                    for (IProviderCallback callback : mCallbacks) {
                                        try {
                                            callback.onSongPlaying(mIdentifier);
                                        } catch (DeadObjectException e) {
                                            removeCallback(callback);
                                        } catch (RemoteException e) {
                                            Log.e(TAG, "Remote exception when processing onPlaybackPaused", e);
                                        }
                                    }
                                }
                            }
                        }.start();
                        break;
                    case MSG_EVENT_TRACK_ENDED:
                        new Thread() {
                            @Override
                            public void run() {
                                synchronized (mCallbacks) {
                                    for (IProviderCallback callback : mCallbacks) {
                                        try {
                                            callback.onTrackEnded(mIdentifier);
                                        } catch (DeadObjectException e) {
                                            removeCallback(callback);
                                        } catch (RemoteException e) {
                                            Log.e(TAG, "Remote exception when processing onPlaybackPaused", e);
                                        }
                                    }
                                }
                            }
                        }.start();
                        break;
                }
            }
        };
    }

    /**
     * Queues a client for removal and merges requests: any pending removal message is replaced by
     * one new message, and that single pass removes everything queued so far. Callers are inside
     * loops over mCallbacks, which is why the list itself is not touched here.
     */
    private void removeCallback(IProviderCallback cb) {
        // Remove on the callback thread, to not interfere
        mCallbacksRemoval.add(cb);
        mCallbackHandler.removeMessages(MSG_EVENT_REMOVE_CALLBACKS);
        mCallbackHandler.sendEmptyMessage(MSG_EVENT_REMOVE_CALLBACKS);
    }

    private void updateNetworkStatus() {
        // Turns the active network into a connectivity state number for the layer: 1 when there is
        // no connected network, 4 for Wi-Fi, 2 for mobile or 3 when roaming, 5 for Ethernet, and 0
        // for any other connected type.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected, so it is already reported by its
        // type.
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

        if (activeNetwork != null) {
            Log.d(TAG, "Network type update: isConnected=" + isConnected + ", netType=" + activeNetwork.getTypeName());
        }

        synchronized (mOneCallAtATimeLock) {
            if (isConnected) {
                // activeNetwork cannot be null here, since isConnected requires it to be non-null.
                int netType = activeNetwork.getType();

                switch (netType) {
                    case ConnectivityManager.TYPE_WIFI:
                        mLayer.setConnectivityState(4);
                        break;
                    case ConnectivityManager.TYPE_MOBILE:
                    case ConnectivityManager.TYPE_MOBILE_DUN:
                    case ConnectivityManager.TYPE_MOBILE_HIPRI:
                        // Roaming is reported as a distinct state
                        if (activeNetwork.isRoaming()) {
                            mLayer.setConnectivityState(3);
                        } else {
                            mLayer.setConnectivityState(2);
                        }
                        break;
                    case ConnectivityManager.TYPE_ETHERNET:
                        mLayer.setConnectivityState(5);
                        break;
                    default:
                        mLayer.setConnectivityState(0);
                }
            } else {
                mLayer.setConnectivityState(1);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Ensure the callbacks list is empty
        synchronized (mCallbacks) {
            mCallbacks.clear();
        }

        // The layer is kept in a static field, so a later service instance in the same process
        // reuses it and only redirects its callbacks to itself; events then reach the current
        // instance.
        if (SpConst.sLayer == null) {
            SpConst.sLayer = new SpotifyLayer(this, this);
        } else {
            SpConst.sLayer.setCallback(this);
        }

        mLayer = SpConst.sLayer;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // From here on, preference changes reach the layer through onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

        // Connectivity broadcasts feed the delayed network update in mNetworkReceiver.
        registerReceiver(mNetworkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onDestroy() {
        // Undoes onCreate's registrations, then stops both threads started by the constructor; the
        // layer in the static field is not touched.
        unregisterReceiver(mNetworkReceiver);
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);

        synchronized (mCallbacks) {
            mCallbacks.clear();
        }

        // The interrupt ends the watchdog loop, either at its loop check or through the sleep's
        // InterruptedException; quit discards any messages still queued on the callback looper.
        mWatchDog.interrupt();
        mCallbackHandlerThread.quit();

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A stop queued by an earlier unbind is cancelled as soon as a client binds again.
        mHandler.removeMessages(MSG_MAIN_STOP);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        mHandler.removeMessages(MSG_MAIN_STOP);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Because the stop is only a queued message on the main looper, a bind or start handled
        // before it removes it. Returning true asks the system to call onRebind rather than onBind
        // for later binds.
        super.onUnbind(intent);

        // Queue service stop
        mHandler.sendEmptyMessage(MSG_MAIN_STOP);

        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mHandler.removeMessages(MSG_MAIN_STOP);
        // A start command also cancels a pending stop; the restart mode comes from the superclass.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Stamps an entity with this provider's identifier and the logo marker that getLogo
     * recognises. Null entities are skipped, so layer lookups that return null pass through
     * unchanged.
     */
    private void addEntityOrigin(BoundEntity ent) {
        if (ent != null) {
            ent.setProvider(mIdentifier);
            ent.setSourceLogo(LOGO_REF);
        }
    }

    @Override
    public void onLoggedIn(int status) {
        Log.d(TAG, "onLoggedIn: " + status);
        final boolean loggedIn;
        switch (status) {
            case 0:
                loggedIn = true;

                // Allow networking now
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (mOneCallAtATimeLock) {
                            mLayer.setConnectivityRules(1);
                        }

                        // Notify all settings changes
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PluginService.this);
                        onSharedPreferenceChanged(prefs, "streaming_bitrate");
                        onSharedPreferenceChanged(prefs, "sync_bitrate");
                        onSharedPreferenceChanged(prefs, "sync_network");
                    }
                }, 500);
                break;
            case 6:
                Log.e(TAG, "onLoggedIn: Bad username or password");
                loggedIn = false;
                break;
            case 7:
                Log.e(TAG, "onLoggedIn: User is banned");
                loggedIn = false;
                break;
            case 8:
                Log.e(TAG, "onLoggedIn: Unable to contact server");
                loggedIn = false;
                break;
            case 9:
                Log.e(TAG, "onLoggedIn: Client too old! libspotify stopped working");
                loggedIn = false;
                break;
            case 10:
                Log.e(TAG, "onLoggedIn: Permanent error. Whoops.");
                loggedIn = false;
                break;
            case 16:
                Log.e(TAG, "onLoggedIn: Transient error. Trying again.");
                loggedIn = false;
                break;
            case 15:
                Log.e(TAG, "onLoggedIn: A premium account is needed");
                loggedIn = false;
                break;
            default:
                // Don't need to handle that
                loggedIn = false;
                break;
        }

        // Store the status of the last login attempt
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("LastAttemptCode", status);
        // apply writes to storage asynchronously, so this does not block the caller.
        editor.apply();

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCallbacks) {
                    for (IProviderCallback callback : mCallbacks) {
                        try {
                            // loggedIn is final so the Runnable can capture it; every client hears
                            // the outcome, failures included.
                            callback.onLoggedIn(mIdentifier, loggedIn);
                        } catch (DeadObjectException e) {
                            removeCallback(callback);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception when processing onLoggedIn", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onNotifyEvents() {
        // Any pending pass, including the delayed one scheduled from the last timeout, is replaced
        // by one immediate pass, so repeated notifications before it runs collapse into a single
        // processEvents call.
        mHandler.removeMessages(MSG_MAIN_PROCESSEVENTS);
        mHandler.sendEmptyMessage(MSG_MAIN_PROCESSEVENTS);
    }

    @Override
    public void onPlaylistUpdate(final Playlist playlist) {
        // Tagged on the calling thread before posting, so every client receives the playlist with
        // the identifier and logo marker already set.
        addEntityOrigin(playlist);

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCallbacks) {
                    for (IProviderCallback callback : mCallbacks) {
                        try {
                            callback.onPlaylistAddedOrUpdated(mIdentifier, playlist);
                        } catch (DeadObjectException e) {
                            removeCallback(callback);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception when processing onPlaylistUpdate", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onArtistUpdate(final Artist artist) {
        addEntityOrigin(artist);

        // artist must not be null here, because its name is read for the log before anything is
        // posted.
        Log.d(TAG, "onArtistUpdate: " + artist.getName());
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCallbacks) {
                    for (IProviderCallback callback : mCallbacks) {
                        try {
                            callback.onArtistUpdate(mIdentifier, artist);
                        } catch (DeadObjectException e) {
                            removeCallback(callback);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception when processing onArtistUpdate", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onAlbumUpdate(final Album album) {
        addEntityOrigin(album);

        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCallbacks) {
                    for (IProviderCallback callback : mCallbacks) {
                        try {
                            callback.onAlbumUpdate(mIdentifier, album);
                        } catch (DeadObjectException e) {
                            removeCallback(callback);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception when processing onAlbumUpdate", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onSongUpdate(final Song song) {
        addEntityOrigin(song);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCallbacks) {
                    for (IProviderCallback callback : mCallbacks) {
                        try {
                            callback.onSongUpdate(mIdentifier, song);
                        } catch (DeadObjectException e) {
                            removeCallback(callback);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception when processing onSongUpdate", e);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPlaybackStarted() {
        // Playback events are sent as what-codes rather than Runnables; handleMessage fans each
        // one out on a new thread.
        mCallbackHandler.sendEmptyMessage(MSG_EVENT_PLAYBACK_STARTED);
    }

    @Override
    public void onPlaybackPaused() {
        mCallbackHandler.sendEmptyMessage(MSG_EVENT_PAUSED);
    }

    @Override
    public void onTrackEnded() {
        mCallbackHandler.sendEmptyMessage(MSG_EVENT_TRACK_ENDED);
    }

    @Override
    public void onSearchCompleted(final SearchResult result) {
        // The result is tagged with the identifier directly rather than through addEntityOrigin,
        // so result must not be null.
        result.setIdentifier(mIdentifier);
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (mCallbacks) {
                    for (IProviderCallback callback : mCallbacks) {
                        try {
                            callback.onSearchResult(result);
                        } catch (DeadObjectException e) {
                            removeCallback(callback);
                        } catch (RemoteException e) {
                            Log.e(TAG, "Remote exception when processing onSearchCompleted", e);
                        }
                    }
                }
            }
        });
    }

    /**
     * Decodes the bytes once and hands the same mutable bitmap to every callback waiting on this
     * ref, then empties the list so each request is answered once. The emptied list stays in the
     * map and is reused by the next request for that ref; nothing is decoded when no callback is
     * waiting.
     */
    @Override
    public void onImageLoaded(String ref, byte[] data) {
        synchronized (mArtCallbacks) {
            List<IArtCallback> callbacks = mArtCallbacks.get(ref);
            if (callbacks != null && callbacks.size() > 0) {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inMutable = true;

                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opts);

                for (IArtCallback callback : callbacks) {
                    try {
                        callback.onArtLoaded(bitmap);
                    } catch (RemoteException e) {
                        // A failure for one callback is logged and the remaining callbacks still
                        // receive the bitmap.
                        Log.e(TAG, "Cannot report ART LOADED callback to main app");
                    }
                }

                callbacks.clear();
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        synchronized (mOneCallAtATimeLock) {
            switch(key) {
                case "streaming_bitrate":
                    int bitrate = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(2)));
                    mLayer.setPreferredBitrate(bitrate);
                    break;
                case "sync_bitrate":
                    int offlineBitrate = Integer.parseInt(sharedPreferences.getString(key, String.valueOf(0)));
                    mLayer.setPreferredOfflineBitrate(offlineBitrate);
                    break;
                case "sync_network":
                    // Syncing over mobile defaults to off when the preference is unset.
                    boolean allow = sharedPreferences.getBoolean(key, false);
                    mLayer.setAllowSyncOnMobile(allow);
                    break;
            }
        }
    }
}
