/*
 * Tests the podcast episode screen together with the audio player, the audio cache and the file
 * downloader, all run under Robolectric against a local HTTP server. Setup binds the player and
 * cache services by registering their binders with the shadow application, and caches a
 * two-episode playlist for the screen to show. Services the screen starts are queued by
 * Robolectric, and runServices drains that queue, running each service as Android would, while
 * waitFor polls it for downloads that run on other threads. The server holds back the second half
 * of /2.mp3 until the gate opens, which keeps that episode downloading for as long as a test
 * needs.
 */
package com.mivorio.dev137436.app280188;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The podcast episode screen with the player, the audio cache and the downloader behind it. */
@RunWith(RobolectricTestRunner.class)
public class PodcastEpisodeTest {
    private static final String TWO = "http://podcast.example.com/2.mp3";
    private static final String ONE = "http://podcast.example.com/1.mp3";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened once: by a test to let /2.mp3 finish, and in tearDown to free any server thread still
     * waiting on it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioService> audio;
    private ServiceController<FileDownloader> downloader;
    private AudioCacheService cache;
    private Playlist playlist;
    private ActivityController<Podcast5862_Episode> controller;
    private Podcast5862_Episode screen;
    /**
     * Shared counter for startCommand ids, so each start of the player or the downloader gets a
     * new, rising id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // The episodes' files: /2.mp3 sends its first half, then waits for the gate.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path answers 40000 bytes of audio; only /2.mp3 pauses after the first 20000 until
        // the gate opens, for at most five seconds.
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 40000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[20000]);
                out.flush();
                if (exchange.getRequestURI().getPath().equals("/2.mp3")) gate.await(5, TimeUnit.SECONDS);
                out.write(new byte[20000]);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        // A thread pool, so a request blocked on the gate does not hold up requests for other
        // files.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        // Sends the episodes' HTTP requests through this local server by way of the JVM proxy
        // properties.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every media source reports a duration of 120000 ms, which bounds the seek bar used in
        // the first test.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Binding with these actions now yields these services' own binders, so the screen talks
        // to the instances the tests inspect.
        hand("com.mivorio.dev137436.app280188.audio.action.START", AudioService.class, audio.get().onBind(null));
        hand("com.mivorio.dev137436.app280188.AudioCache.action.START", AudioCacheService.class, cache.onBind(null));

        // Two episodes: "Two" has a date and a duration of 3723 seconds, shown as 1:02:03; "One"
        // has neither.
        playlist = new Playlist("Podcast5862/podcast_playlist", "podcast");
        AudioItem two = new AudioItem(TWO, "Two", "About two rivers", AudioItem.TrackType.FILE);
        two.date = "Tue, 02 Jan 2024 10:00:00 GMT";
        two.duration = 3723;
        playlist.add(two);
        playlist.add(new AudioItem(ONE, "One", "", AudioItem.TrackType.FILE));
        Podcast5862_PlaylistManager.setCachedPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Frees a server thread that may still be waiting for the rest of /2.mp3 before the server
        // stops.
        gate.countDown();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void hand(String action, Class<?> service, IBinder binder) {
        // Robolectric hands the given binder to a bindService call whose intent matches this
        // action and class.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service),
                new ComponentName(app, service), binder);
    }

    private void open(int index) {
        // setup() takes the activity through create, start and resume; runServices then runs what
        // it started.
        controller = Robolectric.buildActivity(Podcast5862_Episode.class,
                new Intent(app, Podcast5862_Episode.class).putExtra("TRACK_INDEX", index)).setup();
        screen = controller.get();
        runServices();
    }

    /** Runs the services started since, as Android would; the downloader on a thread of its own. */
    private void runServices() {
        // Five rounds, because a service run can start further services or post work that starts
        // them; each round first runs posted main-looper work, then drains the queue.
        for (int round = 0; round < 5; round++) {
            ShadowLooper.idleMainLooper();
            Intent intent;
            // getNextStartedService removes the intent from the queue, so each start is handled
            // once.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName())) {
                    audio.withIntent(intent).startCommand(0, ++startId);
                } else if (name.equals(FileDownloader.class.getName())) {
                    // One downloader instance is kept across starts and rebuilt only after it
                    // stopped itself, so its work goes on between rounds.
                    if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                    downloader.withIntent(intent).startCommand(0, ++startId);
                    // A stop id of 0 is read as a plain stopSelf(); any other id counts only if it
                    // matches the last start, as Android ignores stopSelf(id) for an older start.
                    int stopSelfId = shadowOf(downloader.get()).getStopSelfId();
                    // stopSelf(), or stopSelf(id) of this last start, which the worker may have sent already
                    if (shadowOf(downloader.get()).isStoppedBySelf() && (stopSelfId == 0 || stopSelfId == startId)) {
                        downloader.destroy(); // as Android does with a service that stopped itself
                        downloader = null;
                    }
                } else if (name.equals(AudioCacheLoader.class.getName())) {
                    // The loader and saver run onHandleIntent directly, so their work finishes on
                    // the test thread; any other service is left unrun.
                    Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
                } else if (name.equals(AudioCacheSaver.class.getName())) {
                    Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
                }
            }
        }
    }

    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart, about five seconds, running services between tries
        // so results from other threads reach the screen.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
        // On failure the message carries the screen's status text.
        assertTrue("status " + text(R.id.status_text), condition.getAsBoolean());
    }

    private String text(int id) {
        TextView view = screen.findViewById(id);
        // Hidden views read as an empty string, so a test can check that a field is not shown.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The options menu's visible items, as the screen prepares it. */
    private String menu() {
        RoboMenu menu = new RoboMenu(screen);
        // Create then prepare, as Android does, since the prepare step decides which items are
        // visible.
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        StringBuilder visible = new StringBuilder();
        for (int i = 0; i < menu.size(); i++) {
            // Each visible title ends with '|', which is why the expected strings end with one.
            if (menu.getItem(i).isVisible()) visible.append(menu.getItem(i).getTitle()).append('|');
        }
        return visible.toString();
    }

    @Test
    public void showsTheEpisodeAndStreamsPausesAndSeeksIt() {
        open(0);
        assertEquals("Two", text(R.id.title_text));
        // The episode's RFC 1123 date is shown as "Jan 2, 2024".
        assertEquals("Jan 2, 2024", text(R.id.date_text));
        assertEquals("1 of 2", text(R.id.track_text));
        assertEquals("About two rivers", text(R.id.description_text));
        // The total time comes from the item's 3723 seconds before any playback starts.
        assertEquals("1:02:03", text(R.id.time_total));

        screen.findViewById(R.id.play).performClick();
        // The click only starts the player service; runServices delivers that start so the player
        // begins streaming.
        runServices();
        assertTrue(audio.get().isPlaying() && audio.get().isStreaming());
        assertEquals("Playing", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        runServices();
        assertTrue(audio.get().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        SeekBar bar = screen.findViewById(R.id.seekbar);
        bar.setProgress(30000);
        // The listener is called with fromUser true, as a drag by the user would call it, which
        // makes the screen seek the player to 30000 ms, shown as 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        runServices();
        assertEquals(30000, audio.get().getPosition());
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    /** Opened without a track index, the screen shows no episode and lives on as its cache connects. */
    @Test
    public void withoutATrackIndexTheScreenShowsNoEpisode() {
        // No TRACK_INDEX extra, so the title field stays empty or hidden.
        controller = Robolectric.buildActivity(Podcast5862_Episode.class, new Intent(app, Podcast5862_Episode.class)).setup();
        screen = controller.get();
        runServices();
        assertEquals("", text(R.id.title_text));
    }

    /** A screen that comes back from the preferences plays the way they now say: download first. */
    @Test
    public void theChosenPlayModeDownloadsFirstThenPlaysTheFile() throws Exception {
        open(0);
        // The preference is written after the screen opened; the pause, stop, restart, start and
        // resume cycle below brings the screen back so it uses the new value.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        controller.pause().stop().restart().start().resume();
        runServices();

        screen.findViewById(R.id.play).performClick();
        ProgressBar progress = screen.findViewById(R.id.download_progress);
        // Progress counts kilobytes: the first 20000 bytes divided by 1024 truncate to 19, and the
        // gate holds back the rest.
        waitFor(() -> progress.getProgress() == 19); // KB of the half sent so far
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(text(R.id.status_text).startsWith("Downloading"));
        assertFalse(audio.get().isPlaying());

        // Lets the rest of /2.mp3 arrive; the finished download is cached and then played from the
        // local file.
        gate.countDown();
        waitFor(() -> audio.get().isPlaying());
        assertTrue(cache.isCached(TWO));
        assertTrue(audio.get().isLocalPlayback());
    }

    /** A downloaded episode plays from its file, though the play mode says stream. */
    @Test
    public void aDownloadedEpisodePlaysItsFileInStreamMode() throws Exception {
        open(1);
        // /1.mp3 is not held by the gate, so this download completes within waitFor's time.
        cache.startDownload(ONE, false, false);
        waitFor(() -> cache.isCached(ONE));
        screen.findViewById(R.id.play).performClick();
        runServices();
        assertTrue(audio.get().isPlaying() && audio.get().isLocalPlayback());
    }

    /** Download, cancel and delete follow the episode's cache state; go to current, the player. */
    @Test
    public void theMenuOffersWhatTheEpisodesStateAllows() throws Exception {
        // The player is playing track 1, "One", while the screen opens track 0, so the menu offers
        // going to the current track.
        audio.get().setPlaylist(playlist);
        audio.withIntent(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_TRACK_INDEX, 1)).startCommand(0, ++startId);
        open(0);
        assertEquals("Download|Rewind|Stop|Go to current track|Preferences|", menu());

        // The download of /2.mp3 waits on the gate, so it stays DOWNLOADING long enough for the
        // menu to offer a cancel.
        select(R.id.download);
        waitFor(() -> cache.getStatus(TWO) == CacheItem.CacheState.DOWNLOADING);
        assertEquals("Cancel download|Rewind|Stop|Go to current track|Preferences|", menu());
        select(R.id.cancel_download);
        waitFor(() -> text(R.id.status_text).equals("Download cancelled"));
        assertEquals("Download|Rewind|Stop|Go to current track|Preferences|", menu());

        // After moving to the playing episode, the menu no longer offers "Go to current track".
        select(R.id.goto_current_track);
        assertEquals("One", text(R.id.title_text));
        select(R.id.download);
        waitFor(() -> cache.isCached(ONE));
        // A cached episode offers delete in place of download.
        assertEquals("Delete download|Rewind|Stop|Preferences|", menu());
        select(R.id.delete);
        waitFor(() -> text(R.id.status_text).equals("Deleted"));
        assertEquals("Download|Rewind|Stop|Preferences|", menu());
    }

    private void select(int id) {
        // A bare menu item carrying only the id; runServices then runs whatever the choice
        // started.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        runServices();
    }

    /** The cache service names the file of a failed delete in FILE; the screen shows the message. */
    @Test
    public void aCacheErrorForTheEpisodeShowsItsMessage() {
        open(0);
        cache.broadcastError(TWO, "disk full");
        // An error for an episode the screen does not show leaves its status alone, so the message
        // for TWO stays.
        cache.broadcastError(ONE, "not this episode");
        ShadowLooper.idleMainLooper();
        assertEquals("Error: disk full", text(R.id.status_text));
    }
}
