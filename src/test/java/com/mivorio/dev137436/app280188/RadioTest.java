/*
 * Drives the Radio92181 screen against a real AudioService and AudioCacheService built by
 * Robolectric. A local HTTP server, set as the HTTP proxy, serves the stations' status pages and
 * counts the requests for each path in a map. setUp hands each service's binder to any bind for
 * its START action. tap() delivers only the AudioService starts that the screen records. await()
 * polls until the background track-info task clears. The tests cover playback, sharing, repeat and
 * shuffle, track info for a stream, a file and an asset, and a failed status page that is fetched
 * only once.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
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
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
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

/** The first radio: its stations played through AudioService, share, repeat, and track info. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Maps each served path to the number of requests made for it, filled by serve().
     */
    private final Map<String, AtomicInteger> requests = new HashMap<>();
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private Radio92181 screen;
    private RecyclerView list;
    private int startId;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The page comes wrapped in HTML. Its last field, "The Band - A Song, Live", contains a
        // comma and still shows whole in the dialog, so the title is everything after the sixth
        // comma.
        serve("/live/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,30,100,9,128,The Band - A Song, Live</body></html>");
        // This page has no numbers; the lookups for row 1 fail on it.
        serve("/7.html", "<html><body>Server status unavailable</body></html>");
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every media source reports a length of 60000 ms and no preparation delay, so any station
        // can prepare.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        // The cache service is created only so the screen's bind for it has a binder to connect
        // to.
        AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();
        hand("com.mivorio.dev137436.app280188.audio.action.START", AudioService.class, audio.get().onBind(null));
        hand("com.mivorio.dev137436.app280188.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));
        // Both bindings are registered before the activity is built, so its binds connect during
        // setup.
        screen = Robolectric.buildActivity(Radio92181.class).setup().get();
        list = screen.findViewById(R.id.recycler);
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        DataSource.reset();
        server.stop(0);
    }

    private void serve(String path, String page) {
        AtomicInteger count = new AtomicInteger();
        // The counter is stored before the context exists, so a test can read it even when the
        // path is never requested.
        requests.put(path, count);
        server.createContext(path, exchange -> {
            count.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    private void hand(String action, Class<?> service, android.os.IBinder binder) {
        // Any bind for this action on this class gets the given component and binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    /** Taps a control and runs the player on what the screen started, as Android would. */
    private void tap(int id) {
        screen.findViewById(id).performClick();
        // This first idle runs work the click posted, which may be what starts the service.
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Only AudioService starts are delivered. Others, such as a cache service start, are
            // taken off the queue and dropped, so the loop still ends.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            }
        }
        // Lets the service's callbacks reach the screen before the test reads it.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        TextView view = screen.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private String status(int row) {
        TextView view = list.getChildAt(row).findViewById(R.id.row_status);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** Lets the track-info task work until the condition holds (it runs off the main thread). */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Idles once before testing, so a task that finishes at once costs no sleep. Then it polls
        // up to 200 times, 10 ms apart.
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /** Asks for a row's track info from its context menu and returns the dialog that answers. */
    private Dialog trackInfo(int row) throws InterruptedException {
        RoboMenuItem item = new RoboMenuItem(row);
        // The row index travels as the item id, with group 6 as the screen's context menu uses for
        // this action.
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        await(() -> screen.trackInfoTask == null);
        // If the wait ran out, this may still be the progress dialog.
        return ShadowDialog.getLatestDialog();
    }

    private static String dialogText(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Hidden views read as empty, and line breaks become spaces so that multi-line texts
        // compare on one line.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString().replace('\n', ' ') : "";
    }

    @Test
    public void listsTheStationsPlaysThemAndSharesWhatIsPlaying() {
        assertEquals(4, list.getChildCount());
        tap(R.id.play);
        assertEquals("Playing", status(0));
        assertEquals("Example Radio", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        tap(R.id.next);
        // After next, row 0's status is hidden and row 1 shows Playing.
        assertEquals("|Playing", status(0) + "|" + status(1));
        tap(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, audio.get().getPlaybackState());
        tap(R.id.prev);
        assertEquals("Example Radio", text(R.id.track_title));
        tap(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, audio.get().getPlaybackState());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Example Radio http://radio.example.com/live/stream",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tap(R.id.indicator_repeat);
        // The second tap reaches all tracks, the third mode after off and one track.
        tap(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getPlaylist().repeatMode);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        assertEquals(Playlist.PlaybackOrder.SHUFFLE, audio.get().getPlaylist().playbackOrder);
    }

    @Test
    public void trackInfoShowsAStreamsStatisticsAndAFilesTags() throws Exception {
        Dialog dialog = trackInfo(0);
        // Row 0 reads /live/7.html, and the title view shows the station name followed by the
        // stream's current title.
        assertEquals("Example Radio  The Band - A Song, Live", dialogText(dialog, R.id.title_text));
        assertEquals("The stream is online Listeners: 12 (9 unique) Peak listeners: 30 Maximum listeners: 100 Bitrate: 128 kbps",
                dialogText(dialog, R.id.shoutcast_text));

        // Registers tags under row 2's file URL for the shadow retriever.
        DataSource file = DataSource.toDataSource("http://radio.example.com/shows/morning.mp3", null);
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Shows");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        dialog = trackInfo(2);
        // The statistics view is hidden for a file, so the last field is empty.
        assertEquals("The Morning Show|The Hosts|Morning Shows|2023|Last week's morning show|",
                dialogText(dialog, R.id.title_text) + "|" + dialogText(dialog, R.id.artist_text) + "|"
                        + dialogText(dialog, R.id.album_text) + "|" + dialogText(dialog, R.id.year_text) + "|"
                        + dialogText(dialog, R.id.description_text) + "|" + dialogText(dialog, R.id.shoutcast_text));

        // The asset is read through its file descriptor, which the retriever's shadow names so.
        DataSource.setFileDescriptorTransform((fd, offset) -> "the asset");
        // Tags registered under the transform's name are what row 3's lookup reads, so its dialog
        // shows the artist Example Radio.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("the asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Example Radio");
        dialog = trackInfo(3);
        assertEquals("Station Id|Example Radio", dialogText(dialog, R.id.title_text) + "|" + dialogText(dialog, R.id.artist_text));
    }

    @Test
    public void aBadStatisticsPageIsReportedOnceAndNotFetchedAgain() throws Exception {
        // Row 1's lookup reads /7.html, which has no statistics, so it reports the failure.
        trackInfo(1);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());

        Dialog dialog = trackInfo(1);
        // The second lookup made no new request for /7.html.
        assertEquals(1, requests.get("/7.html").get());
        // The dialog still opens with the title and description, and the statistics view is
        // hidden.
        assertEquals("Example Talk||News and talk, live", dialogText(dialog, R.id.title_text) + "|"
                + dialogText(dialog, R.id.shoutcast_text) + "|" + dialogText(dialog, R.id.description_text));
    }
}
