/*
 * Exercises PluginService through the IMusicProvider binder it returns, with a Host callback that
 * records events so each test can await them. Before each test the shared SpConst.sLayer is
 * cleared and a fresh service is created, bound, given its identifier and the Host. Asynchronous
 * results are waited for by pumping the main looper in 100 ms steps through idle, while receive
 * and meanwhile start threads acting as the host's audio server and as a second host thread.
 * Logins go through the default shared preferences that the settings screen writes, and outcomes
 * are checked through events, return values and the stored LastAttemptCode.
 */
package com.ixdatra.encore.spotifyprovider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.NetworkInfo;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Artist;
import com.ixdatra.encore.model.BoundEntity;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.SearchResult;
import com.ixdatra.encore.model.Song;
import com.ixdatra.encore.providers.IArtCallback;
import com.ixdatra.encore.providers.IMusicProvider;
import com.ixdatra.encore.providers.IProviderCallback;
import com.ixdatra.encore.providers.ProviderIdentifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Drives PluginService through its binder as the host does, over the stand-in's catalog.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginServiceTest {
    /**
     * Every entity, result and event the service emits must carry this very instance, which the
     * tests check with assertSame.
     */
    private final ProviderIdentifier mIdentifier = new ProviderIdentifier("spotify");
    /**
     * Identifier 1; registered in bind before every test.
     */
    private final Host mHost = new Host(1);
    private ServiceController<PluginService> mController;
    private IMusicProvider mProvider;

    /**
     * The host's callback: keeps each event and the last value that came with it
     */
    static class Host implements IProviderCallback {
        /**
         * Returned by getIdentifier; keepsOneCallbackPerIdentifierAndDropsDeadOnes shows that
         * hosts sharing an id are treated as one callback.
         */
        private final int mId;
        final List<String> mEvents = Collections.synchronizedList(new ArrayList<String>());
        private final Map<String, Object> mValues = Collections.synchronizedMap(new HashMap<String, Object>());
        /**
         * When true, each delivery is recorded as dead and fails with DeadObjectException, as a
         * call into a vanished host process does.
         */
        boolean mDead;

        Host(int id) {
            mId = id;
        }

        void add(String event, Object value) throws DeadObjectException {
            if (mDead) {
                mEvents.add("dead");
                throw new DeadObjectException();
            }
            // The value is stored before the event, so await, which looks for the event first,
            // never finds an event without its value.
            mValues.put(event, value);
            mEvents.add(event);
        }

        /**
         * Runs the main looper until the event has arrived, and takes it
         */
        Object await(String event) throws InterruptedException {
            // 200 idle rounds give 20 s of looper time and at least 4 s of real sleep before the
            // assertion fails. Removing the event lets the same name be awaited again for a later
            // delivery, though the value returned is whichever was stored last under that name.
            for (int i = 0; i < 200; i++) {
                idle();
                if (mEvents.remove(event)) {
                    return mValues.get(event);
                }
            }
            throw new AssertionError("No " + event + " in " + mEvents);
        }

        @Override
        public int getIdentifier() {
            return mId;
        }

        @Override
        public void onLoggedIn(ProviderIdentifier provider, boolean success) throws DeadObjectException {
            // The success flag is part of the event name, so tests await loggedIn true or loggedIn
            // false.
            add("loggedIn " + success, provider);
        }

        @Override
        public void onPlaylistAddedOrUpdated(ProviderIdentifier provider, Playlist playlist) throws DeadObjectException {
            add("playlist", playlist);
        }

        @Override
        public void onArtistUpdate(ProviderIdentifier provider, Artist artist) throws DeadObjectException {
            add("artist", artist);
        }

        @Override
        public void onAlbumUpdate(ProviderIdentifier provider, Album album) throws DeadObjectException {
            add("album", album);
        }

        @Override
        public void onSongUpdate(ProviderIdentifier provider, Song song) throws DeadObjectException {
            // Keyed by ref so a test can await one song among several.
            add("song " + song.getRef(), song);
        }

        @Override
        public void onSearchResult(SearchResult result) throws DeadObjectException {
            add("search", result);
        }

        @Override
        public void onSongPlaying(ProviderIdentifier provider) throws DeadObjectException {
            add("playing", provider);
        }

        @Override
        public void onSongPaused(ProviderIdentifier provider) throws DeadObjectException {
            add("paused", provider);
        }

        @Override
        public void onTrackEnded(ProviderIdentifier provider) throws DeadObjectException {
            add("ended", provider);
        }
    }

    static void idle() throws InterruptedException {
        // Runs the main looper's tasks due within 100 ms of simulated time, then sleeps 20 ms of
        // real time so threads outside the looper can progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(20);
    }

    /**
     * Counts the bytes that the first connection to the host's socket brings, on a thread of its own
     */
    static AtomicLong receive(final LocalServerSocket server) {
        final AtomicLong received = new AtomicLong();
        new Thread() {
            @Override
            public void run() {
                // Only the first accepted connection is read, and the loop stops at end of stream.
                try (InputStream in = server.accept().getInputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        received.addAndGet(n);
                    }
                } catch (IOException e) {
                    // The run has ended while the layer keeps its connection open
                }
            }
        }.start();
        return received;
    }

    /**
     * Has another thread of the host make the call, and gives it 300 ms while this one is busy
     */
    static void meanwhile(final Callable<?> call) {
        // The call runs on a new thread, where an exception becomes an AssertionError on that
        // thread alone; the 300 ms sleep gives it time to run while the caller is still inside its
        // callback.
        new Thread() {
            @Override
            public void run() {
                try {
                    call.call();
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }.start();
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void bind() throws Exception {
        // Clears the process-wide layer before each service is built, so no layer from an earlier
        // test is left in SpConst.
        SpConst.sLayer = null;
        mController = Robolectric.buildService(PluginService.class).create();
        mProvider = (IMusicProvider) mController.get().onBind(new Intent());
        mProvider.setIdentifier(mIdentifier);
        mProvider.registerCallback(mHost);
    }

    private void setLogin(String user, String password) {
        // commit writes synchronously, so the service sees the values at the next login.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("edittext_login", user).putString("edittext_password", password).commit();
    }

    /**
     * -1 when the service has stored no attempt code.
     */
    private int lastAttemptCode() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt("LastAttemptCode", -1);
    }

    private void logIn() throws Exception {
        setLogin("alice", "wonderland");
        mProvider.login();
        mHost.await("loggedIn true");
    }

    /**
     * Sets the active network, or none, and lets the debounced broadcast reach the service
     */
    private void setNetwork(Integer type) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // 12 idle rounds advance the looper 1200 ms to get past the debounce.
        for (int i = 0; i < 12; i++) {
            idle();
        }
    }

    @Test
    public void identifiesItselfOnEveryEntity() throws Exception {
        // The logo is looked up by the key SPOTIFY_LOGO, the same key every entity reports as its
        // source logo; any other key gives null.
        assertEquals(1, mProvider.getVersion());
        Bitmap logo = mProvider.getLogo("SPOTIFY_LOGO");
        assertTrue(logo.getWidth() > 0);
        assertNull(mProvider.getLogo("other"));

        Song song = mProvider.getSong("spotify:track:1");
        assertEquals("Square Dance", song.getName());
        assertEquals("spotify:album:1", song.getAlbum());
        assertEquals(2000, song.getDuration());
        Album album = mProvider.getAlbum("spotify:album:1");
        Artist artist = mProvider.getArtist("spotify:artist:2");
        assertEquals("Blue Lines", artist.getName());
        // getAlbum leaves the songs empty until fetchAlbumTracks fills them.
        assertTrue(album.getSongs().isEmpty());
        for (BoundEntity entity : Arrays.asList(song, album, artist)) {
            assertSame(mIdentifier, entity.getProvider());
            assertEquals("SPOTIFY_LOGO", entity.getSourceLogo());
        }
        // Unknown refs, and a track ref passed to getAlbum, give null.
        assertNull(mProvider.getSong("spotify:track:99"));
        assertNull(mProvider.getAlbum("spotify:track:1"));
    }

    @Test
    public void keepsOneCallbackPerIdentifierAndDropsDeadOnes() throws Exception {
        try {
            // A null callback is refused with IllegalArgumentException.
            mProvider.registerCallback(null);
            fail();
        } catch (IllegalArgumentException expected) {
        }
        // twin shares id 1 with mHost and must get nothing, so only the first callback for an id
        // is kept.
        Host twin = new Host(1);
        Host dead = new Host(2);
        dead.mDead = true;
        mProvider.registerCallback(twin);
        mProvider.registerCallback(dead);

        logIn();
        mProvider.login();
        mHost.await("loggedIn true");
        // A single dead entry over two logins shows the dead host was dropped after its first
        // failed delivery.
        assertEquals(Collections.singletonList("dead"), dead.mEvents);
        assertTrue(twin.mEvents.isEmpty());

        // Once unregistered, mHost gets nothing from a further login within 10 rounds.
        mProvider.unregisterCallback(mHost);
        mProvider.login();
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertTrue(mHost.mEvents.isEmpty());
    }

    @Test
    public void deliversEveryEventWhileTheHostRegistersOrUnregisters() throws Exception {
        final Host other = new Host(3);
        Host last = new Host(4);
        // Each delivery to busy starts a thread that registers other, or unregisters it on the
        // search event, while the service is still delivering; last, registered after both, must
        // still get every event.
        Host busy = new Host(2) {
            @Override
            void add(final String event, Object value) throws DeadObjectException {
                super.add(event, value);
                meanwhile(new Callable<Void>() {
                    @Override
                    public Void call() throws RemoteException {
                        if (event.equals("search")) {
                            mProvider.unregisterCallback(other);
                        } else {
                            mProvider.registerCallback(other);
                        }
                        return null;
                    }
                });
            }
        };
        for (Host host : Arrays.asList(busy, other, last)) {
            mProvider.registerCallback(host);
        }
        mProvider.startSearch("square");
        last.await("search");
        assertTrue(mProvider.playSong("spotify:track:4"));
        last.await("playing");
        mProvider.pause();
    }

    @Test
    public void logsInWithTheSettingsThenWithTheRememberedLogin() throws Exception {
        // isSetup turns true as soon as login settings exist, whether or not they are right.
        assertFalse(mProvider.isSetup());
        setLogin("alice", "wrong");
        assertTrue(mProvider.isSetup());
        mProvider.login();
        assertSame(mIdentifier, mHost.await("loggedIn false"));
        // A failed login stores its status, here 6, and a successful one stores 0.
        assertEquals(6, lastAttemptCode());
        assertFalse(mProvider.isAuthenticated());

        logIn();
        assertEquals(0, lastAttemptCode());
        assertTrue(mProvider.isAuthenticated());

        setLogin("alice", "wrong");
        // A new service with wrong settings saved starts unauthenticated yet logs in, so the
        // remembered login is used ahead of the settings.
        bind();
        assertFalse(mProvider.isAuthenticated());
        mProvider.login();
        mHost.await("loggedIn true");
    }

    @Test
    public void cannotReachSpotifyWithoutNetworkOrOffline() throws Exception {
        setLogin("alice", "wonderland");
        // With no active network the login fails with status 8.
        setNetwork(null);
        mProvider.login();
        mHost.await("loggedIn false");
        assertEquals(8, lastAttemptCode());

        setNetwork(ConnectivityManager.TYPE_WIFI);
        logIn();
        // In offline mode the search still completes but finds no songs.
        mProvider.setOfflineMode(true);
        mProvider.startSearch("square");
        assertTrue(((SearchResult) mHost.await("search")).getSongs().isEmpty());
    }

    @Test
    public void syncOverMobileSettingReachesTheLayer() throws Exception {
        logIn();
        // On a mobile network the playlist set offline reports status 3 until sync_network is
        // stored, after which it reports 1, with no further login in between.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        mProvider.setPlaylistOfflineMode("spotify:user:alice:playlist:1", true);
        assertEquals(3, ((Playlist) mHost.await("playlist")).getOfflineStatus());

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sync_network", true).commit();
        mProvider.setPlaylistOfflineMode("spotify:user:alice:playlist:1", true);
        assertEquals(1, ((Playlist) mHost.await("playlist")).getOfflineStatus());
    }

    @Test
    public void searchesNamesOfSongsAlbumsAndArtists() throws Exception {
        // The upper-case query still finds track 1, named Square Dance, plus exactly one album and
        // one artist.
        mProvider.startSearch("SQUARE");
        SearchResult result = (SearchResult) mHost.await("search");
        assertSame(mIdentifier, result.getIdentifier());
        assertEquals(Arrays.asList("spotify:track:1"), result.getSongs());
        assertEquals(Arrays.asList("spotify:album:1"), result.getAlbums());
        assertEquals(Arrays.asList("spotify:artist:1"), result.getArtists());
    }

    @Test
    public void fetchesAlbumTracksAndArtistAlbums() throws Exception {
        // The second track's song event is awaited before the album, matching the layer's
        // songs-first order; the album lists its tracks in order.
        assertTrue(mProvider.fetchAlbumTracks("spotify:album:1"));
        assertEquals("Red Morning", ((Song) mHost.await("song spotify:track:2")).getName());
        Album album = (Album) mHost.await("album");
        assertSame(mIdentifier, album.getProvider());
        assertEquals(Arrays.asList("spotify:track:1", "spotify:track:2"), album.getSongs());

        assertTrue(mProvider.fetchArtistAlbums("spotify:artist:1"));
        Artist artist = (Artist) mHost.await("artist");
        assertEquals(Arrays.asList("spotify:album:1", "spotify:album:2"), artist.getAlbums());
        // An unknown album is refused at once with false.
        assertFalse(mProvider.fetchAlbumTracks("spotify:album:99"));
    }

    @Test
    public void answersEachArtRequestOnce() throws Exception {
        final List<Bitmap> art = Collections.synchronizedList(new ArrayList<Bitmap>());
        IArtCallback callback = new IArtCallback() {
            @Override
            public void onArtLoaded(Bitmap bitmap) {
                art.add(bitmap);
            }
        };
        // Album, song and artist art each produce exactly one bitmap within 10 rounds; a null
        // playlist gets false.
        assertTrue(mProvider.getAlbumArt(mProvider.getAlbum("spotify:album:2"), callback));
        assertTrue(mProvider.getSongArt(mProvider.getSong("spotify:track:3"), callback));
        assertTrue(mProvider.getArtistArt(mProvider.getArtist("spotify:artist:1"), callback));
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertEquals(3, art.size());
        assertEquals(64, art.get(0).getWidth());
        assertFalse(mProvider.getPlaylistArt(null, callback));
    }

    @Test
    public void answersArtAskedWhileTheSameArtIsDelivered() throws Exception {
        final Album album = mProvider.getAlbum("spotify:album:1");
        final List<Bitmap> art = Collections.synchronizedList(new ArrayList<Bitmap>());
        final IArtCallback later = new IArtCallback() {
            @Override
            public void onArtLoaded(Bitmap bitmap) {
                art.add(bitmap);
            }
        };
        // The first callback asks again for the same art from another thread while it is still
        // running; both callbacks must be answered, giving 2 bitmaps.
        assertTrue(mProvider.getAlbumArt(album, new IArtCallback() {
            @Override
            public void onArtLoaded(Bitmap bitmap) {
                art.add(bitmap);
                meanwhile(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws RemoteException {
                        return mProvider.getAlbumArt(album, later);
                    }
                });
            }
        }));
        for (int i = 0; i < 10; i++) {
            idle();
        }
        assertEquals(2, art.size());
    }

    @Test
    public void editsPlaylists() throws Exception {
        logIn();
        // The logged-in user starts with 2 playlists, the count that deleting the new one
        // restores.
        assertEquals(2, mProvider.getPlaylists().size());
        String ref = mProvider.addPlaylist("Road");
        assertEquals("Road", ((Playlist) mHost.await("playlist")).getName());
        assertTrue(mProvider.renamePlaylist(ref, "Trip"));
        assertEquals("Trip", ((Playlist) mHost.await("playlist")).getName());
        assertTrue(mProvider.addSongToPlaylist("spotify:track:1", ref, mIdentifier));
        mHost.await("playlist");
        assertTrue(mProvider.addSongToPlaylist("spotify:track:2", ref, mIdentifier));
        mHost.await("playlist");
        // Swapping positions 0 and 1 reverses the two tracks.
        assertTrue(mProvider.onUserSwapPlaylistItem(0, 1, ref));
        Playlist playlist = (Playlist) mHost.await("playlist");
        assertEquals(Arrays.asList("spotify:track:2", "spotify:track:1"), playlist.getSongs());
        assertSame(mIdentifier, playlist.getProvider());
        assertTrue(mProvider.deleteSongFromPlaylist(0, ref));
        assertEquals(Arrays.asList("spotify:track:1"), ((Playlist) mHost.await("playlist")).getSongs());
        // With one track left, index 1 is out of range for both delete and swap, which give false.
        assertFalse(mProvider.deleteSongFromPlaylist(1, ref));
        assertFalse(mProvider.onUserSwapPlaylistItem(0, 1, ref));
        mProvider.setPlaylistOfflineMode(ref, true);
        assertEquals(1, ((Playlist) mHost.await("playlist")).getOfflineStatus());

        assertTrue(mProvider.deletePlaylist(ref));
        assertEquals(2, mProvider.getPlaylists().size());
        // A playlist under user bob cannot be renamed while logged in as alice.
        assertFalse(mProvider.renamePlaylist("spotify:user:bob:playlist:1", "Mine"));
    }

    @Test
    public void playsPausesAndEndsWithoutAudioSocket() throws Exception {
        // An unknown track gives false.
        assertFalse(mProvider.playSong("spotify:track:99"));
        assertTrue(mProvider.playSong("spotify:track:4"));
        mHost.await("playing");
        mProvider.pause();
        mHost.await("paused");
        // After seeking to 2800 ms, the end must follow less than 1500 ms after resuming.
        mProvider.seek(2800);
        mProvider.resume();
        mHost.await("playing");
        long resumed = System.currentTimeMillis();
        mHost.await("ended");
        assertTrue(System.currentTimeMillis() - resumed < 1500);
    }

    @Test
    @Config(shadows = ShadowLocalSocketImpl.class)
    public void writesTheSongsAudioToTheHostsSocket() throws Exception {
        // The server is listening before setAudioSocketName so that play can connect to it.
        LocalServerSocket server = new LocalServerSocket("host-audio");
        AtomicLong received = receive(server);
        mProvider.setAudioSocketName("host-audio");
        assertTrue(mProvider.playSong("spotify:track:2"));
        mHost.await("playing");
        mProvider.pause();
        mHost.await("paused");
        long paused = received.get();
        Thread.sleep(300);
        // While paused, the byte count may grow by less than 17640 over 300 ms.
        assertEquals(paused, received.get(), 17640);
        mProvider.resume();
        mHost.await("ended");
        Thread.sleep(200);
        // The whole song must come to 176400 bytes, give or take 17640, a tenth of it.
        assertEquals(1000 * 176400 / 1000, received.get(), 17640);
        server.close();
    }

    @Test
    public void lastUnbindStopsTheServiceUnlessRebound() throws Exception {
        PluginService service = mController.get();
        // Rebinding before the looper runs keeps the service alive; only an unbind left standing
        // stops it.
        service.onUnbind(new Intent());
        service.onRebind(new Intent());
        idle();
        assertFalse(shadowOf(service).isStoppedBySelf());
        service.onUnbind(new Intent());
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
