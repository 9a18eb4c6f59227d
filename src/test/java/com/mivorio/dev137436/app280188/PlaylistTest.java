/*
 * Tests the Playlist's next and previous rules under each repeat and load mode, then runs the
 * podcast playlist manager against a local HTTP server serving a fixed RSS feed. Each manager run
 * sends an action intent and collects the broadcasts it sends back through a receiver registered
 * in setup. Expanding turns the feed into playlist items and saves them to a file, and loading
 * reads that file back. The tests check the loaded items' fields, the error sent when the feed
 * answers 404, and the refusal to load a file older than a given maximum age.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The playlist's rules, and the podcast playlist manager expanding, saving and loading it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Three items: the middle one has no enclosure, and the loaded playlist holds two items, so an
     * item without an enclosure is dropped. Durations are given as "1:02:03" and as plain seconds
     * "95".
     */
    static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel><title>Show</title>"
            + "<item><title>Two</title><pubDate>Tue, 02 Jan 2024 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://podcast.example.com/2.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>No enclosure</title></item>"
            + "<item><title>One</title><itunes:duration>95</itunes:duration><enclosure url=\"http://podcast.example.com/1.mp3\"/></item>"
            + "</channel></rss>";
    /**
     * Prefix of the manager's action and broadcast names; run() and the receiver's filter add
     * "action." or "broadcast." and the action name.
     */
    private static final String MANAGER = "com.mivorio.dev137436.app280188.Podcast5862.PlaylistManager.";
    /**
     * Prefix of the extras the manager reads and writes, such as FILENAME, STATUS and
     * MAX_AGE_MILLISECS.
     */
    private static final String EXTRA = "com.mivorio.dev137436.app280188.PlaylistManager.extra.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private HttpServer server;
    /**
     * Read on every request, so a test can switch the feed to 404 before expanding; the body is
     * sent either way.
     */
    private int feedStatus = 200;

    @Before
    public void serveFeed() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for the proxy setting
        // below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(feedStatus, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // With these JVM proxy properties, plain HTTP connections go through this local server, so
        // the feed request reaches the /feed.xml handler and not the network.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        IntentFilter filter = new IntentFilter();
        // Each of these five results is registered under the manager's broadcast prefix.
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + action);
        }
        // Collects delivered broadcasts in order; run() returns the first one and tests read later
        // ones by index.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    /**
     * Three tracks a, b and c, with the current index on the last track, 2.
     */
    static Playlist threeTracks() {
        Playlist playlist = new Playlist("Test/list", "list");
        for (String name : new String[] {"a", "b", "c"}) {
            playlist.add(new AudioItem("http://audio.example.com/" + name + ".mp3", name, "", AudioItem.TrackType.FILE));
        }
        playlist.setCurrentIndex(2);
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeAndTheLoadMode() {
        Playlist playlist = threeTracks();
        // Repeat is off by default here, so next past the last track returns -1 and leaves the
        // index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With all tracks repeating, next wraps from 2 to 0, and previous from 0 wraps back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceCause.MANUAL));
        assertEquals(2, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Repeating one track, a track that ended stays on 2, but previous still moves to 1.
        assertEquals(2, playlist.next(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(1, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.loadMode = Playlist.LoadMode.MANUAL;
        // In manual load mode with repeat off, a track that ended does not advance (-1), while a
        // manual next moves from 1 to 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceCause.TRACK_ENDED));
        assertEquals(2, playlist.next(Playlist.AdvanceCause.MANUAL));
        playlist.setCurrentIndex(0);
        // At index 0 with repeat off, previous returns -1 and keeps the index at 0.
        assertEquals(-1, playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    /** Runs the manager as Android runs an IntentService, then delivers its broadcasts. */
    private Intent run(String action, Intent intent) {
        // Cleared first so broadcasts.get(0) is this run's first broadcast and not one left from
        // an earlier run.
        broadcasts.clear();
        // A fresh manager for each run; onHandleIntent is called directly on the test thread, so
        // the work is finished when it returns.
        Podcast5862_PlaylistManager manager = Robolectric.buildService(Podcast5862_PlaylistManager.class).create().get();
        intent.setAction(MANAGER + "action." + action).putExtra(EXTRA + "FILENAME", "Podcast5862_playlist.json");
        manager.onHandleIntent(intent);
        // Delivers the broadcasts the manager sent; without this the list stays empty and get(0)
        // throws IndexOutOfBoundsException.
        ShadowLooper.idleMainLooper();
        return broadcasts.get(0);
    }

    private Intent expand() {
        Application app = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        // The expansion starts from an empty cached playlist with this id, whose items come from
        // the feed named in the resource arrays below.
        builder.playlistId = "Podcast5862/podcast_playlist";
        Podcast5862_PlaylistManager.setCachedPlaylist(builder.build());
        return run("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast5862_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast5862_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast5862_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast5862_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void aFeedExpandsIntoItsEpisodesWhichAreSavedAndLoadedBack() {
        // With SAVE_AFTER_EXPANDING, one run sends two broadcasts: PLAYLIST_EXPANDED first, then
        // PLAYLIST_SAVED.
        assertEquals(MANAGER + "broadcast.PLAYLIST_EXPANDED", expand().getAction());
        assertEquals(MANAGER + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());

        // LOAD reads the file the expansion saved and replaces the cached playlist with it.
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", run("LOAD", new Intent()).getAction());
        Playlist loaded = Podcast5862_PlaylistManager.getCachedPlaylist();
        assertEquals(2, loaded.size());
        AudioItem first = loaded.getItem(0);
        // The duration "1:02:03" becomes 1·3600 + 2·60 + 3 = 3723 seconds, and the channel title
        // "Show" becomes each item's album.
        assertEquals("Two|http://podcast.example.com/2.mp3|3723|Show", first.title + "|" + first.uri + "|" + first.duration + "|" + first.album);
        assertNotNull(DateUtils2.parse(first.date));
        // A duration given as plain seconds, "95", is kept as 95.
        assertEquals(95, loaded.getItem(1).duration);
        assertEquals("Show", loaded.title);
        assertEquals("Podcast5862", loaded.classHint);
    }

    @Test
    public void aFailedFeedOrAStaleFileIsReported() {
        // The handler still sends the feed body, but with status 404 the manager reports ERROR
        // with status ERROR_EXPANDING.
        feedStatus = 404;
        Intent error = expand();
        assertEquals(MANAGER + "broadcast.ERROR", error.getAction());
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));

        feedStatus = 200;
        expand();
        File file = RuntimeEnvironment.getApplication().getFileStreamPath("Podcast5862_playlist.json");
        // Sets the saved file's time two days back; the load below allows one day (86,400,000 ms),
        // so the file is too old and the manager answers PLAYLIST_NOT_LOADED with status STALE.
        file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent notLoaded = run("LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }
}
