/*
 * Runs the service end to end as a host would: binds PluginService under Robolectric, registers a
 * Host that prints each event, stores the login taken from the user and password system
 * properties, and logs in. It then searches for the query property, prints the playlists and each
 * found song with its album, fetches the first song's album tracks and art, and plays the song
 * into a local server socket, reporting the bytes received. All waiting goes through
 * PluginServiceTest's idle, await and receive helpers, which pump the main looper.
 */
package com.ixdatra.encore.spotifyprovider;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.LocalServerSocket;
import android.os.DeadObjectException;
import android.preference.PreferenceManager;

import com.ixdatra.encore.model.Album;
import com.ixdatra.encore.model.Playlist;
import com.ixdatra.encore.model.SearchResult;
import com.ixdatra.encore.model.Song;
import com.ixdatra.encore.providers.IArtCallback;
import com.ixdatra.encore.providers.IMusicProvider;
import com.ixdatra.encore.providers.ProviderIdentifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The host's part, run by hand (the test run skips it):
 * mvn -q test -Dtest=HostExample -Duser=U -Dpassword=P -Dquery=Q
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLocalSocketImpl.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        IMusicProvider provider = (IMusicProvider) Robolectric.buildService(PluginService.class).create().get()
                .onBind(new Intent());
        provider.setIdentifier(new ProviderIdentifier("spotify"));
        // Uses identifier 1 and prints every event name before recording it, so the run's progress
        // shows step by step.
        PluginServiceTest.Host host = new PluginServiceTest.Host(1) {
            @Override
            void add(String event, Object value) throws DeadObjectException {
                System.out.println("callback: " + event);
                super.add(event, value);
            }
        };
        provider.registerCallback(host);

        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("edittext_login", System.getProperty("user", ""))
                .putString("edittext_password", System.getProperty("password", "")).commit();
        provider.login();
        // Up to 50 idle rounds, about 5 s of looper time, until any event arrives.
        for (int i = 0; i < 50 && host.mEvents.isEmpty(); i++) {
            PluginServiceTest.idle();
        }
        // LastAttemptCode prints as -1 when the service stored none.
        if (!host.mEvents.contains("loggedIn true")) {
            System.out.println("login failed, status " + PreferenceManager.getDefaultSharedPreferences(
                    RuntimeEnvironment.getApplication()).getInt("LastAttemptCode", -1));
            return;
        }

        provider.startSearch(System.getProperty("query", ""));
        // Holds the run until the search event arrives, failing after 200 idle rounds.
        SearchResult result = (SearchResult) host.await("search");
        for (Playlist playlist : provider.getPlaylists()) {
            System.out.println("playlist: " + playlist.getName() + ", " + playlist.getSongs().size() + " songs");
        }
        for (String ref : result.getSongs()) {
            Song song = provider.getSong(ref);
            System.out.println("song: " + song.getName() + ", album " + provider.getAlbum(song.getAlbum()).getName()
                    + ", " + song.getDuration() + " ms");
        }
        // Everything below needs a found song.
        if (result.getSongs().isEmpty()) {
            return;
        }

        Song song = provider.getSong(result.getSongs().get(0));
        // The album, with its track refs, comes back through the album event.
        provider.fetchAlbumTracks(song.getAlbum());
        Album album = (Album) host.await("album");
        System.out.println("album: " + album.getName() + ", tracks " + album.getSongs());
        final AtomicReference<Bitmap> art = new AtomicReference<>();
        provider.getAlbumArt(album, new IArtCallback() {
            @Override
            public void onArtLoaded(Bitmap bitmap) {
                art.set(bitmap);
            }
        });
        // Art arrives through the IArtCallback rather than an event, so the looper is pumped until
        // it is set, up to 50 rounds.
        for (int i = 0; i < 50 && art.get() == null; i++) {
            PluginServiceTest.idle();
        }
        System.out.println("album art: " + art.get().getWidth() + "x" + art.get().getHeight());

        // The server must exist before play, because play connects to the name set two lines
        // below; receive accepts on its own thread and counts the bytes.
        LocalServerSocket server = new LocalServerSocket("host-example-audio");
        AtomicLong received = PluginServiceTest.receive(server);
        provider.setAudioSocketName("host-example-audio");
        provider.playSong(song.getRef());
        host.await("ended");
        // Gives the receiving thread time to count the last buffers written before the end event.
        Thread.sleep(200);
        System.out.println("audio: " + received.get() + " bytes received for " + song.getDuration() + " ms");
        server.close();
    }
}
