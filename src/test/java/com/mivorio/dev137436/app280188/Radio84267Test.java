/*
 * Drives the Radio84267 screen against a real AudioService built by Robolectric. An in-process
 * HTTP server, set as the HTTP proxy, answers the stations' status pages. setUp hands the
 * service's binder to any bind for its START action, so the screen and the test share one service
 * instance. tap() forwards each service start the screen records into that instance. trackInfo()
 * waits out the background lookup behind the track-info dialog. The tests cover playback controls,
 * sharing, repeat and shuffle, stream statistics, file tags, and a status page that fails once and
 * is then not fetched again.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The second radio: its stations played through AudioService, share, repeat, and its own track info. */
@RunWith(RobolectricTestRunner.class)
public class Radio84267Test {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Counts requests for the page without statistics, so the last test can show that a second
     * lookup does not fetch it again.
     */
    private final AtomicInteger badPageRequests = new AtomicInteger();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private Radio84267 screen;
    private RecyclerView list;
    /**
     * Each forwarded command gets the next id (1, 2, 3, ...), as Android gives every start a new
     * id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and backlog 0 takes the default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The first test reads this page back as 7 listeners (5 unique), a peak of 25, a maximum
        // of 50 and 192 kbps, with "The Trio - Blue Night" after the station title.
        serve("/live/7.html", "<body>7,1,25,50,5,192,The Trio - Blue Night</body>", new AtomicInteger());
        // This page has no numbers, so the lookup for the row that uses it fails.
        serve("/7.html", "<body>Server status unavailable</body>", badPageRequests);
        server.start();
        // With the proxy set, plain HTTP requests to the example hosts reach this server, which
        // matches them by path alone.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every media source reports a length of 60000 ms and no preparation delay, so the player
        // can prepare any station.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // Makes the screen's bindService for the START action connect to this same service. It
        // must come before the activity is built, or the screen could not bind.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev137436.app280188.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audio.get().onBind(null));
        screen = Robolectric.buildActivity(Radio84267.class).setup().get();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Clears the metadata registered by a test so it does not reach the next one.
        DataSource.reset();
        server.stop(0);
    }

    private void serve(String path, String page, AtomicInteger count) {
        server.createContext(path, exchange -> {
            count.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // Sends the exact byte length of the UTF-8 body, so the client reads the whole page.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    /** Taps a control and runs the player on what the screen started, as Android would. */
    private void tap(int id) {
        // Robolectric only records a startService call. The loop then delivers each recorded
        // intent to the service, and the final idle lets the service's callbacks update the
        // screen.
        screen.findViewById(id).performClick();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            audio.withIntent(intent).startCommand(0, ++startId);
        }
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view) {
        // Hidden views count as empty, and line breaks become spaces, so a multi-line dialog text
        // compares as one line.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString().replace('\n', ' ') : "";
    }

    private String status(int row) {
        return text(list.getChildAt(row).findViewById(R.id.row_status));
    }

    /** Asks for a row's track info from its context menu and lets the lookup work off the main thread. */
    private Dialog trackInfo(int row) throws InterruptedException {
        // The row index travels as the item id, with group 6 as the screen's context menu uses for
        // this action.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        ShadowLooper.idleMainLooper();
        // Polls up to 200 times, 10 ms apart (about two seconds), until the screen clears its
        // task. Each step idles the main looper so the task's result can be posted.
        for (int i = 0; i < 200 && screen.trackInfoTask != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // If the wait ran out, this may still be the progress dialog rather than the answer.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int... ids) {
        StringBuilder texts = new StringBuilder();
        for (int id : ids) {
            // A separator goes only before the second and later texts, so ids whose texts are "A",
            // hidden, "B" give "A||B".
            texts.append(texts.length() > 0 ? "|" : "").append(text(dialog.findViewById(id)));
        }
        return texts.toString();
    }

    @Test
    public void listsTheStationsPlaysThemSharesWhatIsPlayingAndShowsAStreamsStatistics() throws Exception {
        // The station list has four rows.
        assertEquals(4, list.getChildCount());
        tap(R.id.play);
        assertEquals("Playing|Example Jazz|0:00", status(0) + "|" + text(screen.findViewById(R.id.track_title))
                + "|" + text(screen.findViewById(R.id.time_current)));
        tap(R.id.next);
        // After next, row 0's status is hidden and row 1 is playing.
        assertEquals("|Playing", status(0) + "|" + status(1));
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        tap(R.id.prev);
        assertEquals("Example Jazz", text(screen.findViewById(R.id.track_title)));
        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getPlaybackState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Example Jazz http://jazz.example.com/live/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // The repeat button steps on from the playlist's mode: off, one track, all tracks.
        tap(R.id.indicator_repeat);
        // The first tap above moved the mode to one track; this second tap reaches all tracks.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaylist().playbackOrder);

        // Row 0's lookup reads /live/7.html, and the figures come from that page's comma-separated
        // body.
        assertEquals("Example Jazz  The Trio - Blue Night|The stream is online Listeners: 7 (5 unique) Peak listeners: 25 "
                + "Maximum listeners: 50 Bitrate: 192 kbps", dialogText(trackInfo(0), R.id.title_text, R.id.shoutcast_text));
    }

    @Test
    public void aFilesTrackInfoShowsItsTags() throws Exception {
        // Registers tags under row 2's file URL, so the shadow retriever returns them when the
        // screen asks.
        DataSource file = DataSource.toDataSource("http://jazz.example.com/shows/evening.mp3", null);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Quartet");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Live at the Club");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // The statistics view is hidden for a file, which leaves the last field empty.
        assertEquals("The Evening Concert|The Quartet|Live at the Club|2024|Last night's concert|", dialogText(trackInfo(2),
                R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.description_text, R.id.shoutcast_text));
    }

    @Test
    public void aFailedLookupClosesTheProgressAndABadPageIsNotFetchedAgain() throws Exception {
        // Row 1's lookup reads /7.html, which has no statistics, so it fails.
        trackInfo(1);
        // Expects no dialog to be left registered under id 3 after the failure.
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        Dialog dialog = trackInfo(1);
        // The second lookup for row 1 made no new request for the page.
        assertEquals(1, badPageRequests.get());
        assertEquals("Example Blues||Blues and soul, live", dialogText(dialog, R.id.title_text, R.id.shoutcast_text, R.id.description_text));
    }
}
